/*
 * Shows centered custom toasts from any thread. Each public method goes through showCustomToast,
 * which drops the message when the app is not in the foreground or the text is empty, and
 * otherwise builds and shows a CustomToast on the main thread.
 */
package app.toast;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.config6.AppContext;
import app.permission.CustomToast;

import xmg.mobilebase.putils.AppUtils;
import com.melvetor.bg.base.util.ResourceUtil;
import com.melvetor.bg.mbasic.logger.Log;

import app.thread.ThreadUtil2;

public class ToastUtil {
    /**
     * The string resource is resolved on the calling thread, before the foreground check.
     */
    public static void showToastRes(@StringRes int i) {
        showCustomToast(ResourceUtil.getStringById(i), Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    public static void showCustomToast(CharSequence message, int gravity, int duration) {
        // Both checks run on the calling thread and only creation and show are posted, so the
        // foreground state can change before the toast appears.
        if (!AppUtils.isForeground(AppContext.getContext())) {
            Log.debug("ToastUtil", "showCustomToast foreground ignore");
            return;
        }
        if (TextUtils.isEmpty(message)) {
            Log.debug("ToastUtil", "showCustomToast empty ignore");
            return;
        }
        ThreadUtil2.runOnMainThread(() -> showToastNow(message, duration, gravity));
    }

    private static void showToastNow(CharSequence message, int duration, int gravity) {
        CustomToast.create(
                AppContext.getContext(), message,
                null,
                null,
                -1, duration, gravity
        ).show();
    }

    public static void showToast(@NonNull CharSequence sequence) {
        showCustomToast(sequence, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(@NonNull CharSequence message) {
        ToastUtil.showCustomToast(message, Gravity.CENTER, Toast.LENGTH_LONG);
    }

    static {
        new CustomToast.Builder()
                .setGravity(Gravity.CENTER)
                .setXOffset(0)
                .setYOffset(0)
                .setIconVisible(false);
    }
}
