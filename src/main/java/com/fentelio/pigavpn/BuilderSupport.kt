/*
 * Called before a notification builder is created; there is nothing to prepare.
 */
package com.fentelio.pigavpn

object BuilderSupport {
    fun prepare() {}
}
