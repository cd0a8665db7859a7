package com.fentelio.pigavpn

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.StandInBackend
import com.wireguard.android.backend.Tunnel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder
import org.robolectric.shadows.ShadowVpnService

/** Each job, started as a user starts it: from MainActivity over the channel, or by the host. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private lateinit var activity: MainActivity
    private lateinit var app: Application
    private val zone = TimeZone.getDefault()
    private val now get() = System.currentTimeMillis()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    companion object {
        val CONFIG = """
            [Interface]
            PrivateKey = Qw01M1za/buRMhMJWBSKdlPO/XmnlPoXK0XUo6BbB+I=
            Address = 10.8.0.2/32

            [Peer]
            PublicKey = TUa1XEStikQ/fHJLcC6/Tkujv8ewr8W0gq3nAD/lSsg=
            AllowedIPs = 0.0.0.0/0
            Endpoint = vpn.example.com:51820
        """.trimIndent()
    }

    @Before
    fun launch() {
        // Local noon, so that the usage of the last hours lies within today.
        TimeZone.setDefault(SimpleTimeZone((12 * 3_600_000 - now % 86_400_000).toInt(), "noon"))
        VpnEngine.backend = StandInBackend()
        VpnEngine.lastError = null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app = activity.application
        installApp("com.game", "Game")
    }

    @After
    fun restore() {
        FreeSessionAlarm.cancel(app)
        TimeZone.setDefault(zone)
    }

    private class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            done = true; value = "error $errorCode: $errorMessage"
        }
        override fun notImplemented() { done = true; value = "not implemented" }
    }

    private fun send(method: String, vararg args: Pair<String, Any?>) = Reply().also {
        activity.flutterEngine.dartExecutor.binaryMessenger
            .send("pigavpn/vpn", MethodCall(method, mapOf(*args)), it)
    }

    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        val reply = send(method, *args)
        val deadline = now + 10_000
        while (!reply.done && now < deadline) idle()
        assertTrue("$method answered", reply.done)
        return reply.value
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }

    private fun installApp(pkg: String, label: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    private fun usage(pkg: String, at: Long, type: Int, cls: String = "$pkg.Main") =
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            EventBuilder.buildEvent().setPackage(pkg).setClass(cls).setTimeStamp(at).setEventType(type).build())

    private var guardIntent: Intent? = null

    /** Runs GuardService from the last intent that started it, for one check; returns what it opened. */
    private fun guard(): Intent? {
        while (true) guardIntent = shadowOf(app).nextStartedService ?: break
        assertEquals(GuardService::class.java.name, guardIntent!!.component!!.className)
        shadowOf(app).clearNextStartedActivities()
        Robolectric.buildService(GuardService::class.java, guardIntent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }


    @Test
    fun vpnConsent() {
        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, call("prepare"))
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val first = send("prepare")
        val second = send("prepare")
        assertEquals(false, first.value)
        assertFalse(second.done)
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, null)
        assertEquals(true, second.value)
        val third = send("prepare")
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null)
        assertEquals(false, third.value)
    }

    @Test
    fun keys() {
        val pair = call("keyPair") as Map<*, *>
        assertNotEquals(pair, call("keyPair"))
        assertEquals(pair["public"], call("publicKey", "private" to pair["private"]))
        assertTrue((call("publicKey", "private" to "not a key") as String).startsWith("error key: "))
    }

    @Test
    fun connectShowsNotification() {
        val up = call("connect", "config" to CONFIG, "notifyTitle" to "Piga", "notifyText" to "Safe",
            "notifyAction" to "Stop", "notifyChannel" to "Tunnel")
        assertEquals("UP", up)
        val n = notifications.getNotification(5182)
        assertEquals("Piga", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Safe", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Stop", n.actions[0].title)
        assertEquals("Tunnel", app.getSystemService(NotificationManager::class.java).getNotificationChannel("pigavpn_status").name)
        val bad = call("connect", "config" to "[Interface]\nAddress = 10.8.0.2/32")
        assertEquals("error vpn: Bad config: MISSING_ATTRIBUTE (Interface PrivateKey)", bad)
        assertEquals("Bad config: MISSING_ATTRIBUTE (Interface PrivateKey)", (call("stats") as Map<*, *>)["lastError"])
    }

    @Test
    fun disconnectAndForget() {
        call("connect", "config" to CONFIG)
        assertEquals("DOWN", call("disconnect"))
        assertNull(notifications.getNotification(5182))
        assertEquals("UP", call("connect"))
        notifications.getNotification(5182).actions[0].actionIntent.send()
        idle()
        assertEquals("DOWN", call("state"))
        assertEquals("DOWN", call("forget"))
        assertEquals("error vpn: No saved config to connect with", call("connect"))
    }

    @Test
    fun stateAndStats() {
        assertEquals("DOWN", call("state"))
        call("connect", "config" to CONFIG)
        assertEquals("UP", call("state"))
        assertEquals(mapOf("rx" to 0L, "tx" to 0L, "lastError" to null), call("stats"))

        // The worker's thread ends with the activity, as on a rotation.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        val device = StandInBackend()
        var worker: Thread? = null
        VpnEngine.backend = object : Backend by device {
            override fun getState(tunnel: Tunnel) = device.getState(tunnel).also { worker = Thread.currentThread() }
        }
        call("state")
        controller.destroy()
        worker!!.join(5_000)
        assertFalse(worker!!.isAlive)
    }

    @Test
    fun vpnSettings() {
        assertEquals(true, call("openVpnSettings"))
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(app).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        assertEquals(false, call("openVpnSettings"))
    }

    @Test
    fun appAndDevice() {
        assertEquals("1.0.0", call("appVersion"))
        ShadowBuild.setManufacturer("")
        ShadowBuild.setModel("Pixel")
        assertEquals(mapOf("name" to "Pixel", "os" to "Android 15"), call("device"))
        Settings.Global.putString(app.contentResolver, "device_name", "Kid's phone")
        assertEquals("Kid's phone", (call("device") as Map<*, *>)["name"])
    }

    @Test
    fun launcherApps() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for ((pkg, label) in listOf("com.b" to "Beta", "com.a" to "alpha", "com.a" to "alpha two", app.packageName to "Me"))
            shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.${label.length}" }
                nonLocalizedLabel = label
            })
        assertEquals(listOf(mapOf("package" to "com.a", "name" to "alpha"), mapOf("package" to "com.b", "name" to "Beta")),
            call("apps"))
    }

    @Test
    fun focusSession() {
        assertEquals(true, call("focusStart", "minutes" to 30, "apps" to listOf("com.game")))
        val status = call("focusStatus") as Map<*, *>
        assertEquals(listOf("com.game"), status["apps"])
        assertTrue(status["until"] as Long - now in 29 * 60_000L..30 * 60_000L)
        usage("com.game", now - 1000, 1)
        val block = guard()!!
        assertEquals(BlockActivity::class.java.name, block.component!!.className)
        assertEquals("focus", block.getStringExtra("kind"))
        call("focusStop")
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun parentalRulesAndBlockPage() {
        val status = call("guardSet", "rules" to """{"always":["com.game"]}""", "texts" to mapOf("title" to "No {app} now"))
        assertEquals(mapOf("usageAccess" to true, "overlay" to false, "running" to true, "admin" to false), status)
        usage("com.game", now - 1000, 1)
        val intent = guard()!!
        assertEquals("always", intent.getStringExtra("kind"))
        val service = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1).get()
        assertEquals("Managed by a parent",
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        // The block page: its title from the saved text, and the ask for more time.
        val page = Robolectric.buildActivity(BlockActivity::class.java, intent).setup().get()
        val texts = BlockPageTest.texts(page.window.decorView)
        assertTrue(texts.contains("No Game now"))
        BlockPageTest.button(page, "Ask my parent for more time").performClick()
        assertEquals(app.packageName, shadowOf(app).nextStartedActivity.component!!.packageName)
        assertTrue(page.isFinishing)
        assertEquals(mapOf("package" to "com.game", "name" to "Game"), call("guardTakeAsk"))
        assertNull(call("guardTakeAsk"))

        // Without usage access the service is stopped.
        app.getSystemService(android.app.AppOpsManager::class.java)
            .setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName,
                android.app.AppOpsManager.MODE_IGNORED)
        assertEquals(false, (call("guardStatus") as Map<*, *>)["running"])
        call("guardSet", "rules" to """{"always":["com.game"]}""")
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun limitWarningOncePerDay() {
        call("guardSet", "rules" to """{"limits":[{"apps":["com.game","com.chat"],"minutes":12}]}""")
        usage("com.chat", now - 601_000, 1)
        usage("com.game", now - 1000, 1)
        assertNull(guard())
        val n = notifications.getNotification(5191)
        assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("2 minutes left for Game today.", n.extras.getString(Notification.EXTRA_TEXT))
        app.getSystemService(NotificationManager::class.java).cancel(5191)
        usage("com.game", now - 500, 1)
        guard()
        assertNull(notifications.getNotification(5191))
    }

    @Test
    fun dailyUsage() {
        usage("com.game", now - 3 * 3_600_000, 1)
        usage("com.game", now - 2 * 3_600_000, 2)
        usage(app.packageName, now - 60 * 60_000, 1)
        val days = call("guardUsage", "days" to 2) as List<*>
        assertEquals(2, days.size)
        assertEquals(mapOf("com.game" to 60), (days[0] as Map<*, *>)["apps"])
        assertEquals(emptyMap<String, Int>(), (days[1] as Map<*, *>)["apps"])
        assertEquals(String.format("%tF", now), (days[0] as Map<*, *>)["day"])
    }

    @Test
    fun settingsProtection() {
        ShadowSettings.setCanDrawOverlays(true)
        call("guardSet", "rules" to """{"always":["com.game"]}""")
        usage("com.android.settings", now - 1000, 1, "com.android.settings.UsageAccessSettingsActivity")
        assertEquals("protect", guard()!!.getStringExtra("kind"))
        call("guardUnlock", "minutes" to 10)
        usage("com.android.settings", now - 500, 1, "com.android.settings.UsageAccessSettingsActivity")
        assertNull(guard())
    }

    @Test
    fun permissionScreens() {
        call("guardOpenUsage")
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        call("guardOpenOverlay")
        val overlay = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:${app.packageName}", overlay.dataString)
    }

    @Test
    fun deviceAdmin() {
        call("guardRequestAdmin", "explanation" to "Keeps the rules")
        val add = shadowOf(app).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.action)
        assertEquals("Keeps the rules", add.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
        val admin = ComponentName(app, GuardAdminReceiver::class.java)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setActiveAdmin(admin)
        assertEquals(true, (call("guardStatus") as Map<*, *>)["admin"])
        call("guardRemoveAdmin")
        assertFalse(dpm.isAdminActive(admin))
        call("guardSet", "rules" to "{}", "texts" to mapOf("admin_warning" to "Ask first"))
        assertEquals("Ask first", GuardAdminReceiver().onDisableRequested(app, Intent()))
    }

    @Test
    fun freeSessionAlarms() {
        call("connect", "config" to CONFIG)
        val endsAt = now + 5 * 60_000 + 30_000
        call("scheduleEnd", "endsAt" to endsAt, "warnText" to "Soon over", "endText" to "Over")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(listOf(endsAt - 5 * 60_000, endsAt), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())
        val (warn, end) = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
        warn.operation!!.send()
        idle()
        assertEquals("Soon over", notifications.getNotification(5184).extras.getString(Notification.EXTRA_TEXT))
        end.operation!!.send()
        idle()
        assertEquals("Over", notifications.getNotification(5184).extras.getString(Notification.EXTRA_TEXT))
        assertEquals("DOWN", call("state"))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        call("scheduleEnd", "endsAt" to endsAt, "warnText" to "Soon over", "endText" to "Over")
        call("cancelEnd")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(notifications.getNotification(5184))
    }

    @Test
    fun restoreAfterBoot() {
        call("guardSet", "rules" to """{"always":["com.game"]}""")
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle()
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
