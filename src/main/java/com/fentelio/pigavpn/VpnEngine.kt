/*
 * Runs the app's one WireGuard tunnel for MainActivity's channel calls, on the tunnel library. up
 * parses a wg-quick config, sets the tunnel UP through the backend, keeps that config for a later
 * up that brings none, shows VpnNotification and resumes FreeSessionAlarm's watcher; down sets it
 * DOWN and hides the notification. The backend is GoBackend, made on first use unless one was set
 * before.
 */
package com.fentelio.pigavpn

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair

/** The tunnel behind the channel. */
object VpnEngine {

    private const val PREFS = "pigavpn_tunnel"

    /** Message of the last failed background call; stats hands it back to Flutter. */
    @Volatile var lastError: String? = null

    /** Set before first use to run on another backend than GoBackend. */
    @Volatile var backend: Backend? = null

    private val tunnel = object : Tunnel {
        override fun getName() = "pigavpn"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    /** A fresh pair as base64 under "private" and "public". */
    fun newKeyPair(): Map<String, String> {
        val pair = KeyPair()
        return mapOf("private" to pair.privateKey.toBase64(), "public" to pair.publicKey.toBase64())
    }

    /** Throws KeyFormatException when [privateKey] is not a base64 key. */
    fun publicKeyOf(privateKey: String): String =
        KeyPair(Key.fromBase64(privateKey)).publicKey.toBase64()

    /** A blank [config] reconnects with the one saved by the last successful up. */
    fun up(context: Context, config: String): String {
        val p = prefs(context)
        val text = config.ifBlank {
            p.getString("config", null) ?: throw IllegalStateException("No saved config to connect with")
        }
        val parsed = try {
            Config.parse(text.byteInputStream())
        } catch (e: BadConfigException) {
            throw IllegalArgumentException(
                "Bad config: ${e.reason} (${e.section.getName()} ${e.location.getName()})", e)
        }
        val state = backendOf(context).setState(tunnel, Tunnel.State.UP, parsed)
        p.edit().putString("config", text).apply()
        VpnNotification.show(context)
        FreeSessionAlarm.resume(context)
        return state.name
    }

    fun down(context: Context): String {
        val state = backendOf(context).setState(tunnel, Tunnel.State.DOWN, null)
        VpnNotification.hide(context)
        return state.name
    }

    /** Erases the saved config. */
    fun forget(context: Context) {
        prefs(context).edit().remove("config").apply()
    }

    fun currentState(context: Context): String = backendOf(context).getState(tunnel).name

    fun stats(context: Context): Map<String, Any?> {
        val s = backendOf(context).getStatistics(tunnel)
        return mapOf("rx" to s.totalRx(), "tx" to s.totalTx(), "lastError" to lastError)
    }

    @Synchronized
    private fun backendOf(context: Context): Backend =
        backend ?: GoBackend(context.applicationContext).also { backend = it }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
