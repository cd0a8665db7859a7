/*
 * Builds the ongoing tunnel status notification from texts kept in the pigavpn_tunnel preferences,
 * the same file FreeSessionAlarm uses. saveTexts stores those texts, show reads them with built-in
 * defaults and posts under one fixed id, and hide cancels that id. Tapping opens MainActivity, and
 * the action button sends ACTION_DISCONNECT to DisconnectReceiver.
 */
package com.fentelio.pigavpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** The status notification for the live tunnel. */
object VpnNotification {

    private const val PREFS = "pigavpn_tunnel"
    private const val CHANNEL = "pigavpn_status"
    private const val ID = 5182
    const val ACTION_DISCONNECT = "com.fentelio.pigavpn.DISCONNECT"

    /** Stores the notification texts; null or blank values keep the stored ones. */
    fun saveTexts(context: Context, title: String?, text: String?, action: String?, channel: String?) {
        // All puts share one editor and one apply; e.g. title "A" with a blank text updates
        // n_title and keeps the stored n_text.
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (!title.isNullOrBlank()) p.putString("n_title", title)
        if (!text.isNullOrBlank()) p.putString("n_text", text)
        if (!action.isNullOrBlank()) p.putString("n_action", action)
        if (!channel.isNullOrBlank()) p.putString("n_channel", channel)
        p.apply()
    }

    fun show(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name comes from n_channel; creating a channel that already exists
            // updates its name.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, p.getString("n_channel", "VPN status"), NotificationManager.IMPORTANCE_LOW)
            )
        }

        val openApp = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val disconnect = PendingIntent.getBroadcast(
            context, 1,
            Intent(context, DisconnectReceiver::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(context, CHANNEL)
        else
            @Suppress("DEPRECATION") Notification.Builder(context)

        // Each show resets when to now, so the chronometer counts from the latest call, and
        // reposting under ID replaces the earlier notification.
        val notification = builder
            .setSmallIcon(R.drawable.ic_tile)
            .setContentTitle(p.getString("n_title", "Lumenet"))
            .setContentText(p.getString("n_text", "Protected"))
            .setContentIntent(openApp)
            .setOngoing(true)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setUsesChronometer(true)
            .setColor(0xFF2ECC71.toInt()) // green
            .addAction(
                Notification.Action.Builder(
                    null, p.getString("n_action", "Disconnect"), disconnect
                ).build()
            )
            .build()

        try {
            nm.notify(ID, notification)
        } catch (_: SecurityException) {
            // Posting is not allowed; go on without the notification.
        }
    }

    /**
     * Only the notification is removed; the stored texts stay for the next show.
     */
    fun hide(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(ID)
    }
}
