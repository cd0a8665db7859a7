/*
 * Called before a notification channel is created; there is nothing to prepare.
 */
package com.fentelio.pigavpn

object NotificationChannels {
    fun prepare() {}
}
