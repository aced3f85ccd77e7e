package com.melvetor.bg.base.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

/**
 * Checks a permission at the app-ops level, which some ROMs deny even when the runtime permission
 * is granted.
 */
public class ActivityUtils {

    public static boolean checkOpPermission(Context context, String permission) {
        String op = AppOpsManager.permissionToOp(permission);
        if (op == null) {
            return true;
        }
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (ops == null) {
            return true;
        }
        int mode = ops.unsafeCheckOpNoThrow(op, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_FOREGROUND;
    }
}
