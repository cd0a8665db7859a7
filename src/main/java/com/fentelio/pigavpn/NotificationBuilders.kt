/*
 * Creates notification builders on a channel, for the callers' API 26 and later branch.
 */
package com.fentelio.pigavpn

import android.app.Notification
import android.content.Context

object NotificationBuilders {
    fun create(context: Context, channelId: String): Notification.Builder =
        Notification.Builder(context, channelId)
}
