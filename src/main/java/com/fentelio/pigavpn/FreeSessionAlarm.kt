/*
 * Times a limited session from one end time kept in shared preferences under free_ends_at.
 * schedule stores the warning and end texts with that time, sets alarms aimed at
 * DisconnectReceiver, and starts an executor that repeats the same checks in process. cancel
 * undoes all of it: both alarms, the stored end time, the executor and the posted warning. notify
 * shows whichever stored text it is given, and the free_warned flag limits the watcher to one
 * warning per schedule.
 */
package com.fentelio.pigavpn

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Free-tier session timer: alarms for the warning and for the end, plus an
 * in-process watcher that checks the stored end time every 15 seconds.
 */
object FreeSessionAlarm {

    const val ACTION_WARN = "com.fentelio.pigavpn.FREE_WARN"
    const val ACTION_END  = "com.fentelio.pigavpn.FREE_END"

    private const val PREFS      = "pigavpn_tunnel"
    private const val WARN_ID    = 5184
    /**
     * Also the start of the watcher's warning window: endsAt 1 000 000 gives a warning at 700 000.
     */
    private const val WARN_BEFORE = 5 * 60 * 1000L   // warn 5 min before end

    /** Returns true when no end time is stored or the stored one is more than six minutes ahead. */
    fun isStale(context: Context): Boolean {
        val endsAt = prefs(context).getLong("free_ends_at", 0L)
        // With now at 0, an end at 400 000 ms is stale because it is above 360 000, while one at
        // 300 000 is not.
        return endsAt == 0L || (endsAt - System.currentTimeMillis()) > 6 * 60 * 1000L
    }

    fun schedule(context: Context, endsAt: Long, warnTitle: String?, endTitle: String?) {
        // free_warned is reset so each new schedule can warn again; apply updates the in-memory
        // values at once, so the watcher started below already sees the new end time.
        prefs(context).edit()
            .putString("free_warn", warnTitle)
            .putString("free_end",  endTitle)
            .putLong("free_ends_at", endsAt)
            .putBoolean("free_warned", false)
            .apply()
        val am      = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val warnAt  = endsAt - WARN_BEFORE
        // Exact alarms are used only below Android 12; from then on the inexact allow-while-idle
        // call is used.
        val exact   = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        // A warning time already past sets no warning alarm, but the end alarm is always set.
        if (warnAt > System.currentTimeMillis())
            setExact(exact, am, context, warnAt, ACTION_WARN)
        setExact(exact, am, context, endsAt, ACTION_END)
        // The watcher keeps this context for as long as it runs, so the application context is
        // handed over rather than the caller's.
        startWatcher(context.applicationContext)
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending(context, ACTION_WARN))
        am.cancel(pending(context, ACTION_END))
        // Removing only the end time makes endsAt 0, which also stops any running watcher task and
        // makes resume do nothing.
        prefs(context).edit().remove("free_ends_at").apply()
        watcher?.shutdownNow(); watcher = null
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(WARN_ID)
    }

    /** Restarts the watcher when an end time is stored. */
    fun resume(context: Context) {
        if (endsAt(context) > 0) startWatcher(context.applicationContext)
    }

    /** Shows the text stored under [key]; also called by the in-process watcher. */
    fun notify(context: Context, key: String) {
        // A missing text returns before any channel or notification work is done.
        val text  = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null) ?: return
        val nm    = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel("pigavpn_free", "Lumenet Free", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val content = PendingIntent.getActivity(
            context, 4, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, "pigavpn_free")
        else
            @Suppress("DEPRECATION") Notification.Builder(context)
        try {
            // Warning and end share WARN_ID, so the end text replaces a warning still shown; a
            // SecurityException from posting is swallowed.
            nm.notify(WARN_ID, builder
                .setSmallIcon(R.drawable.ic_tile)
                .setContentTitle("Lumenet")
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(content)
                .setAutoCancel(true)
                .build())
        } catch (_: SecurityException) {}
    }

    // ── internals ────────────────────────────────────────────────────────────

    @Volatile private var watcher: ScheduledExecutorService? = null

    private fun startWatcher(context: Context) {
        // Only one watcher runs at a time: any earlier one is stopped before a new executor is
        // made.
        watcher?.shutdownNow()
        // A daemon thread does not keep the process's JVM from exiting.
        val exec = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "free-session").apply { isDaemon = true }
        }
        watcher = exec
        exec.scheduleWithFixedDelay({
            val endsAt = endsAt(context)
            // A cleared end time makes the task shut down its own executor.
            if (endsAt == 0L) { exec.shutdown(); return@scheduleWithFixedDelay }
            val now = System.currentTimeMillis()
            when {
                now >= endsAt -> {
                    // cancel clears the end time, stops this watcher and removes the warning; the
                    // end text is then posted under the same id and the tunnel brought down,
                    // ignoring any exception from VpnEngine.down.
                    cancel(context)
                    notify(context, "free_end")
                    try { VpnEngine.down(context) } catch (_: Exception) {}
                }
                // With endsAt 1 000 000, any check from 700 000 up to 999 999 warns once; checks
                // run about 15 s apart, so a warning can arrive up to that much late.
                now >= endsAt - WARN_BEFORE && !prefs(context).getBoolean("free_warned", false) -> {
                    prefs(context).edit().putBoolean("free_warned", true).apply()
                    notify(context, "free_warn")
                }
            }
        }, 15, 15, TimeUnit.SECONDS)
    }

    private fun endsAt(context: Context) = prefs(context).getLong("free_ends_at", 0L)

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Request codes 2 and 3 plus the action keep the two alarms apart, and cancel rebuilds the
     * same PendingIntents to match them.
     */
    private fun pending(context: Context, action: String) = PendingIntent.getBroadcast(
        context,
        if (action == ACTION_WARN) 2 else 3,
        Intent(context, DisconnectReceiver::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun setExact(exact: Boolean, am: AlarmManager, context: Context, at: Long, action: String) {
        if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context, action))
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context, action))
    }
}
