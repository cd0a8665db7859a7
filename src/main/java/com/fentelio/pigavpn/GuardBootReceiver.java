/*
 * Re-runs AppGuard.INSTANCE.update after the device finishes booting or after this app is
 * replaced; every other action is ignored.
 */
package com.fentelio.pigavpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class GuardBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) || Intrinsics.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Any exception from update is swallowed, so the receiver always returns normally.
            try {
                AppGuard.INSTANCE.update(context);
            } catch (Throwable e) {
                // Failures while restoring the guard are ignored
            }
        }
    }
}
