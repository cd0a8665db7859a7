/*
 * Keeps a foreground service running that repeatedly reads usage events since its last check to
 * learn which app is in front. A protected screen of that app, or a rule reason from AppGuard,
 * launches BlockActivity with extras describing the block; with no reason, a limit with 1 to 5
 * left triggers a one-time warning instead. Today's usage is cached for 20 seconds, and lastBlock
 * with lastBlockedPkg keep launches at least 1.5 seconds apart. The service stops itself once
 * usage access is gone or AppGuard no longer needs it.
 */
package com.fentelio.pigavpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that watches which app is in front and opens
 * [BlockActivity] when [AppGuard] says it has to be blocked.
 *
 * Polls UsageStats every 800ms.
 */
class GuardService : Service() {

    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Start of the next usage-event query window, in epoch milliseconds.
     */
    private var since = 0L
    /**
     * Last package seen moving to the front; it persists between ticks because each event is read
     * only once.
     */
    private var front: String? = null
    private var frontClass: String? = null
    /**
     * Time of the last BlockActivity launch, shared by both block paths for their 1 500 ms
     * throttle.
     */
    private var lastBlock = 0L
    private var lastBlockedPkg: String? = null

    // Usage today, refreshed at most every 20 seconds.
    private var used: Map<String, Long> = emptyMap()
    private var usedAt = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotice()
        since = System.currentTimeMillis() - 10_000 // pick up recent apps immediately
        // Removing first keeps repeated start commands from stacking several tick loops.
        handler.removeCallbacks(tick)
        handler.post(tick)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private val tick = object : Runnable {
        override fun run() {
            // Exceptions inside check are swallowed so the loop keeps rescheduling itself;
            // onDestroy removes the pending tick once stopSelf takes effect.
            runCatching { check() }
            handler.postDelayed(this, 800)
        }
    }

    private fun check() {
        if (!AppGuard.hasUsageAccess(this) || !AppGuard.needed(this)) {
            stopSelf(); return
        }
        val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val nowTs = System.currentTimeMillis()
        val events = usm.queryEvents(since, nowTs)
        val ev = UsageEvents.Event()
        // Only the latest foreground move in the window counts, since each one overwrites front.
        while (events.hasNextEvent()) {
            events.getNextEvent(ev)
            val moved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ev.eventType == UsageEvents.Event.ACTIVITY_RESUMED
            else @Suppress("DEPRECATION") ev.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
            if (moved) {
                front = ev.packageName
                frontClass = ev.className
            }
        }
        // The next window overlaps this one by 1 ms; an event read twice only sets front again.
        since = nowTs - 1

        val pkg = front ?: return
        // The own package is never blocked, which is also the marker left after a launch.
        if (pkg == packageName) return

        val intent: Intent
        if (AppGuard.isProtectedScreen(this, pkg, frontClass)) {
            // Protected screens are throttled across all packages: 1 000 ms after a launch this
            // returns, at 1 500 ms it launches again.
            if (nowTs - lastBlock < 1500) return
            lastBlock = nowTs
            intent = Intent(this, BlockActivity::class.java)
                .putExtra("package", pkg)
                .putExtra("kind", "protect")
        } else {
            // Usage is refreshed only when older than 20 000 ms, e.g. usedAt 0 and a check at 20
            // 001 refreshes.
            if (nowTs - usedAt > 20_000) { used = AppGuard.usedToday(this); usedAt = nowTs }
            val reason = AppGuard.reason(this, pkg, used)
            if (reason == null) {
                val left = AppGuard.limitLeft(this, pkg, used)
                // A remaining value of 0, or above 5, gives no warning; the label lookup falls
                // back to the package name.
                if (left != null && left.second in 1..5) {
                    val name = runCatching {
                        packageManager.getApplicationLabel(
                            packageManager.getApplicationInfo(pkg, 0)
                        ).toString()
                    }.getOrDefault(pkg)
                    AppGuard.warnOnce(this, left.first, name, left.second)
                }
                return
            }
            // Rule blocks are throttled per package, so switching to a different blocked app
            // launches at once.
            if (pkg == lastBlockedPkg && nowTs - lastBlock < 1500) return
            lastBlock = nowTs
            lastBlockedPkg = pkg
            intent = Intent(this, BlockActivity::class.java)
                .putExtra("package", pkg)
                .putExtra("kind", reason.kind)
                .putExtra("name", reason.name)
                .putExtra("until", reason.until)
                .putExtra("used", reason.usedMin)
                .putExtra("limit", reason.limitMin)
        }
        // NEW_TASK is needed because a service has no activity task to start from.
        startActivity(intent
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_NO_ANIMATION))
        front = packageName // don't block twice for the same entry
    }

    private fun startForegroundNotice() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, AppGuard.text(this, "channel", "Parental control"),
                    NotificationManager.IMPORTANCE_MIN)
            )
        }
        val open = android.app.PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            android.app.PendingIntent.FLAG_IMMUTABLE)
        val notice = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL)
        } else @Suppress("DEPRECATION") Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_tile)
            .setContentTitle(AppGuard.hasRules(this).let { managed ->
                AppGuard.text(this,
                    if (managed) "notice" else "focus_notice",
                    if (managed) "Managed by a parent" else "Focus mode is on")
            })
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // From Android 14 the special-use foreground type is passed along.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else startForeground(NOTE, notice)
    }

    companion object {
        private const val CHANNEL = "pigavpn_guard"
        private const val NOTE = 5190
    }
}
