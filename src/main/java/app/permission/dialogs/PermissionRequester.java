/*
 * Runs a permission request for phoneStatePermissions through the PermissionApi module and reports
 * the outcome to the callback given at construction. showBlockingDialog shows a non-cancelable
 * NoticeDialog whose button closes it and then starts the request. showConfirmDialog shows a
 * non-cancelable alert: its positive button finishes the activity, and its negative button opens
 * the app settings screen and then calls the ResultCallback. hasPermission checks the same array
 * that requestPermission asks for.
 */
package app.permission.dialogs;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.activity.ActivityResultDispatcher;

import com.melvetor.bg.base.util.AppSettingUtil;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.permission.PermissionApi;
import com.melvetor.bg.mbasic.permission.PermissionResultCallback;

public class PermissionRequester {
    private FragmentActivity activity;
    private NoticeDialog dialog;
    private PermissionResultCallback request;
    private PermissionApi permissionApi;

    public PermissionRequester(FragmentActivity activity, PermissionResultCallback request){
        this.request = request;
        this.activity = activity;
        permissionApi = ModuleApi.get(PermissionApi.class);
    }

    /**
     * The dialog is built once and reused while the field holds it, and dismissDialog clears the
     * field. A finishing activity gets no dialog shown, and the isShowing check keeps repeated
     * calls from showing it twice.
     */
    public void showBlockingDialog(final FragmentActivity context) {
        if (dialog == null) {
            dialog = new NoticeDialog(context, 2131886314);
            dialog.setListener(() -> dismissDialog());
            dialog.setCancelable(false);
        }
        if (context.isFinishing()) {
            return;
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void showConfirmDialog(FragmentActivity activity, ResultCallback resultCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(2131820821);
        builder.setMessage(2131820820);
        builder.setPositiveButton(2131820819, (dialog, which) -> onPositiveClick(activity, dialog, which));
        builder.setNegativeButton(2131820818, (dialog, which) -> onNegativeClick(activity, resultCallback, dialog, which));
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private static void onNegativeClick(FragmentActivity activity, ResultCallback resultCallback, DialogInterface dialog, int which) {
        AppSettingUtil.openAppSettings(activity);
        if (resultCallback != null) {
            resultCallback.onResult();
        }
    }

    private static void onPositiveClick(FragmentActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    /**
     * Clearing the field before requesting means a later showBlockingDialog builds a new dialog
     * instead of reusing the dismissed one.
     */
    private void dismissDialog() {
        dialog.dismiss();
        dialog = null;
        requestPermission();
    }

    public boolean hasPermission(FragmentActivity activity) {
        return permissionApi.checkPermission(activity, PermissionLists.phoneStatePermissions);
    }

    public void requestPermission() {
        // Each request takes a random request code from ActivityResultDispatcher. It runs against
        // the activity given at construction, not the one passed to showBlockingDialog.
        permissionApi.requestPermission(activity, ActivityResultDispatcher.randomRequestCode(), request, PermissionLists.phoneStatePermissions);
    }

    public interface ResultCallback {
        void onResult();
    }
}
