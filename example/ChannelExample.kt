/*
 * Plays Flutter's Dart side against the app. It launches MainActivity under Robolectric (the
 * Android host), whose FlutterActivity stand-in creates the engine and so registers the
 * "pigavpn/vpn" handler, and hands VpnEngine the tunnel stand-in from stubs/. Then it sends each
 * call of the file named by -Dcalls (a method name, then its arguments as a JSON object), waits
 * for the reply, also one posted from MainActivity's worker thread or one that waits on a system
 * dialog, which it answers with OK as the user would, and prints it:
 *
 *   mvn -q test -Dtest=ChannelExample -Dcalls=example/calls.txt
 */
package com.fentelio.pigavpn

import android.app.Activity
import android.os.Looper
import com.wireguard.android.backend.StandInBackend
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        VpnEngine.backend = StandInBackend()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty()) continue
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "")
            val arguments = if (json.isBlank()) null else plain(JSONObject(json))
            var reply: String? = null
            messenger.send("pigavpn/vpn", MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "$result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = "error $errorCode: $errorMessage"
                }
                override fun notImplemented() { reply = "not implemented" }
            })
            val deadline = System.currentTimeMillis() + 30_000
            while (reply == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                // The user answers a system dialog, such as VPN consent, with OK.
                shadowOf(activity).nextStartedActivityForResult?.let {
                    shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
                }
                Thread.sleep(10)
            }
            println("$method -> ${reply ?: "no reply"}")
        }
    }

    /** JSON objects and arrays as the maps and lists that Flutter's codec hands over. */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}
