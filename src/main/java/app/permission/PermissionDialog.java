/*
 * Builds dialogs that offer to open the app's system settings page or cancel. createDialog sets
 * the message and replaces the positive listener on one shared builder, so settings carry over
 * between calls and each call creates a new dialog.
 */
package app.permission;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.melvetor.bg.base.util.AppSettingUtil;
import com.melvetor.bg.R;

public class PermissionDialog {

  private AlertDialog.Builder builder;

    /**
     * 使用Builder构造一个AlertDialog
     */
    public PermissionDialog(Context context) {
        builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.uikit_set_permission, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the context is used; the dialog and button index are passed along unused.
                openPermissionSettings(context, dialogInterface, i);
            }
        }).setNegativeButton(R.string.uikit_cancel_permission, null);
    }

    /**
     * 设置AlertDialog显示具体内容
     *
     * @param messageId messageId {@link AlertDialog.Builder#setMessage(int)}
     * @return AlertDialog
     */
    public AlertDialog createDialog(DialogInterface.OnClickListener listener, @StringRes int messageId) {
        // Replaces the settings-opening listener set in the constructor, so the caller's listener
        // must do that work itself.
        return builder.setPositiveButton(R.string.uikit_set_permission, listener).setMessage(messageId) .create();
    }

    /**
     * 打开系统权限设置页面
     */
    private static void openPermissionSettings(Context context, DialogInterface dialogInterface, int i) {
        AppSettingUtil.openAppSettings(context);
    }
}
