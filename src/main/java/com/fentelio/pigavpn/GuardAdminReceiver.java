/*
 * Returns the warning shown when someone asks to deactivate this device admin, read from AppGuard
 * under "admin_warning" with an English fallback.
 */
package com.fentelio.pigavpn;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public final class GuardAdminReceiver extends DeviceAdminReceiver {
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return AppGuard.INSTANCE.text(context, "admin_warning", "Turning this off removes the parental protection. Ask your parent first.");
    }
}
