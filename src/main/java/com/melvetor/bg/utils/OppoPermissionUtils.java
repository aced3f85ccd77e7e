/*
 * Reads ColorOS per-app permission state from a system content provider and offers helpers for
 * OPPO devices. For a given permission, getPermissionStatus fetches this package's row, then tests
 * that permission's bit in the accept, reject and prompt bitmasks, with a trust column that can
 * override them. A permission's bit is its index in OPPO_PERMISSIONS. Any missing data or
 * exception yields Accept. The other methods open the vendor permission screen, check whether a
 * package is installed, and check for API levels 21 to 23.
 */
package com.melvetor.bg.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.Arrays;

/**
 * ColorOS 权限管理工具类
 * 针对 OPPO 设备的一些后台特殊权限进行判断。
 */
public class OppoPermissionUtils {

    public enum PermissionStatus {
        Accept,     // 允许
        Reject,     // 拒绝
        Prompt,     // 弹出提示，询问用户允许或拒绝
    }

    /**
     * The order matters: each entry's index is its bit position in the provider's masks, so
     * reordering or inserting entries changes which bit is tested. The 18 entries use bits 0 to
     * 17.
     */
    public static final String[] OPPO_PERMISSIONS =
            {
                    "android.permission.CALL_PHONE",                 // 拨打电话
                    "android.permission.READ_CALL_LOG",              // 读取通话记录
                    "android.permission.READ_CONTACTS",              // 读取联系人
                    "android.permission.READ_SMS",                   // 读取短信
                    "android.permission.SEND_SMS",                   // 发送短信
                    "android.permission.SEND_MMS",                   // 发送彩信
                    "android.permission.CHANGE_NETWORK_STATE",       // 更改网络状态
                    "android.permission.CHANGE_WIFI_STATE",          // 变更WiFi状态
                    "android.permission.BLUETOOTH_ADMIN",            // 蓝牙管理
                    "android.permission.ACCESS_FINE_LOCATION",       // 精准定位
                    "android.permission.CAMERA",                     // 相机
                    "android.permission.RECORD_AUDIO",               // 录音
                    "android.permission.NFC",                        // NFC
                    "android.permission.WRITE_CALL_LOG",             // 写入通话记录
                    "android.permission.WRITE_CONTACTS",             // 写入联系人
                    "android.permission.WRITE_SMS",                  // 写入短信
                    "android.permission.WRITE_MMS",                  // 写入彩信
                    "android.permission.READ_MMS",                   // 读取彩信
            };

    // 获取权限状态：按 1<<权限序号 判断各状态值中对应的位
    public static PermissionStatus getPermissionStatus(Context context, String permission) {
        // Accept is returned when there is no row, a column is missing, trust is non-zero, or the
        // query throws.
        PermissionStatus permissionStatus = PermissionStatus.Accept;
        Cursor cursor = null;
        try {
            String cn = context.getPackageName();
            String path = "content://com.color.provider.SafeProvider";
            String table = "pp_permission";
            Uri uri = Uri.withAppendedPath(Uri.parse(path), table);
            // The query is filtered by this app's package name, and only the first matching row is
            // read.
            cursor = context.getContentResolver().query(uri, null, "pkg_name= ?", new String[]{cn}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 for an absent column, so -1 acts as the "not found"
                // value for these indexes.
                int permissionAcceptCol = -1, permissionRejectCol = -1;
                int permissionPromptCol = -1, vDefault = -1, valueAccept = 0, valuePrompt = 0, valueReject = 0, valueTrust = 0;
                permissionAcceptCol = cursor.getColumnIndex("accept");
                permissionRejectCol = cursor.getColumnIndex("reject");
                permissionPromptCol = cursor.getColumnIndex("prompt");
                vDefault = cursor.getColumnIndex("trust");
                Log.info("OppoPermissionUtils", "permissionAcceptCol:" + permissionAcceptCol + "permissionRejectCol:" + permissionRejectCol + ",permissionPromptCol:" + permissionPromptCol + ",valuePrompt:" + vDefault + "," + vDefault);

                String acceptFly = "";
                // All four columns must be present; otherwise the default Accept stands.
                if (permissionAcceptCol >= 0 && permissionRejectCol >= 0 && permissionPromptCol >= 0 && vDefault >= 0) {
                    valueAccept = cursor.getInt(permissionAcceptCol);
                    valueReject = cursor.getInt(permissionRejectCol);
                    valuePrompt = cursor.getInt(permissionPromptCol);
                    valueTrust = cursor.getInt(vDefault);
                    if (valueTrust != 1) {
                        acceptFly = (valueAccept & getPermissionBit(permission)) != 0 ? "true" : "false";
                    }

                    // Reject and Prompt apply only when trust is exactly 0. Prompt is tested
                    // second, so it wins when both bits are set. For example, CAMERA has index 10
                    // and bit 1024, so reject=1024, prompt=1024 and trust=0 give Prompt.
                    if (valueTrust == 0 && (valueReject & getPermissionBit(permission)) != 0) {
                        permissionStatus = PermissionStatus.Reject;
                    }

                    if (valueTrust == 0 && (valuePrompt & getPermissionBit(permission)) != 0) {
                        permissionStatus = PermissionStatus.Prompt;
                    }
                    Log.info("OppoPermissionUtils", "valueTrust:" + valueTrust + "valueAccept:" + valueAccept + ",valueReject:" + valueReject + ",valuePrompt:" + valuePrompt + "," + permissionStatus);
                }
            }
        } catch (Exception e) {
            // Failures are treated as permitted rather than surfaced to the caller.
            permissionStatus = PermissionStatus.Accept;
            Log.error("OppoPermissionUtils", e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return permissionStatus;
    }

    /**
     * Nothing is opened when the security center package is absent. If starting the permission
     * manager throws, the code falls back to that package's main screen, but that second start is
     * outside the try block, so its own failure propagates. NEW_TASK lets the start work from a
     * non-activity context.
     */
    public static void openPermissionManager(Context context) {
        try {
            if (isPackageInstalled(context, "com.coloros.safecenter")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.error("OppoPermissionUtils", e.toString());
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.MainActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // 判断依赖包是否已安装
    public static boolean isPackageInstalled(Context context, String pkgName) {
        // getPackageInfo throws when the package is not found. Any exception counts as not
        // installed.
        boolean isInstalled = false;
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            isInstalled = true;
        } catch (Exception e) {
        }

        return isInstalled;
    }

    // 获取权限 bit 值
    public static int getPermissionBit(String permission) {
        // READ_SMS has index 3, giving 8. An unlisted permission gives indexOf -1, and Java uses
        // only the low five bits of the shift distance, so the result is 1 << 31, which is
        // Integer.MIN_VALUE.
        return 1 << Arrays.asList(OPPO_PERMISSIONS).indexOf(permission);
    }

    // 手机版本是否是 Android 5.0 ~ 6.0 版本
    public static boolean isLegacyAndroidVersion() {
        // True only for API 21, 22 and 23.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

}
