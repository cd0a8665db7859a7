/*
 * Takes the status notification's Disconnect action and the free session's alarms. Disconnect
 * brings the tunnel down; the warning and end alarms, unless FreeSessionAlarm finds them stale,
 * post the warning once or end the session as the in-process watcher does.
 */
package com.fentelio.pigavpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class DisconnectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (VpnNotification.ACTION_DISCONNECT.equals(action)) {
            VpnEngine.INSTANCE.down(context);
            return;
        }
        if (FreeSessionAlarm.INSTANCE.isStale(context)) return;
        if (FreeSessionAlarm.ACTION_WARN.equals(action)) {
            // The same flag as the watcher's, so whichever comes first warns.
            SharedPreferences prefs = context.getSharedPreferences("pigavpn_tunnel", Context.MODE_PRIVATE);
            if (prefs.getBoolean("free_warned", false)) return;
            prefs.edit().putBoolean("free_warned", true).apply();
            FreeSessionAlarm.INSTANCE.notify(context, "free_warn");
        } else if (FreeSessionAlarm.ACTION_END.equals(action)) {
            FreeSessionAlarm.INSTANCE.cancel(context);
            FreeSessionAlarm.INSTANCE.notify(context, "free_end");
            try {
                VpnEngine.INSTANCE.down(context);
            } catch (Exception e) {
                // The session is over whether or not the tunnel answers
            }
        }
    }
}
