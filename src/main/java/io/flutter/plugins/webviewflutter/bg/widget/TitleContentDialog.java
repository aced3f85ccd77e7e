/*
 * Shows a centred dialog with an optional title, scrollable content, a confirm button and an
 * optional cancel button. Each button runs the caller's listener and then dismisses the dialog.
 * The constructor hands everything to init, which inflates the layout, fills in the texts, wires
 * the clicks, sizes the window and hides the parts whose text is empty. The static helpers convert
 * dp to pixels, read the app's label, and build a ready-made dialog whose confirm button opens
 * this app's system settings page.
 */
package io.flutter.plugins.webviewflutter.bg.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.melvetor.bg.mbasic.logger.Log;

import com.melvetor.bg.R;

public class TitleContentDialog extends Dialog {
    private static final String TAG = "TitleContentDialog";

    public TitleContentDialog(Context context, String title, String content, String confirmText, String cancelText, View.OnClickListener confirmListener, View.OnClickListener cancelListener, boolean cancelable) {
        super(context);
        init(context, title, content, confirmText, cancelText, confirmListener, cancelListener, cancelable);
    }

    /**
     * Multiplies by screen density and adds 0.5 before the int cast, so positive values round to
     * the nearest pixel; for example, 300dp at density 2.75 gives 825.0 + 0.5, which truncates to
     * 825.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) ((dpValue * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Resolves the label resource id from this package's own PackageInfo. Any exception, including
     * a label that is not a resource, is logged and turns into a null return, so callers must
     * handle null.
     */
    public static synchronized String getAppName(Context context) {
        try {
            return context.getResources().getString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes);
        } catch (Exception e) {
            Log.e(TAG, "getAppName", e);
            return null;
        }
    }

    private void init(Context context, String title, String content, String confirmText, String cancelText, final View.OnClickListener confirmListener, final View.OnClickListener cancelListener, boolean cancelable) {
        // The view is inflated with no parent and must be set as the content view before the
        // findViewById calls below can find its children.
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_common_dialog_permission, null);
        setContentView(contentView);
        final TextView confirmView = contentView.findViewById(R.id.dialog_commom_permission_confirm);
        final TextView cancelView = contentView.findViewById(R.id.dialog_commom_permission_cancel);
        final View gapView = contentView.findViewById(R.id.dialog_commom_permission_gap_view);
        TextView titleView = contentView.findViewById(R.id.dialog_commom_permission_title);
        TextView descriptionView = contentView.findViewById(R.id.dialog_commom_permission_description);
        // Only the confirm text falls back to a default string resource; an empty cancel text has
        // no fallback and hides that button instead.
        if (TextUtils.isEmpty(confirmText)) {
            confirmText = context.getString(R.string.confirm);
        }
        titleView.setText(title);
        // Lets text too long for the description view scroll inside it rather than stretch the
        // dialog.
        descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());
        descriptionView.setText(content);
        confirmView.setText(confirmText);
        cancelView.setText(cancelText);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller's listener runs first, while the dialog is still showing, and the
                // dialog is dismissed even when no listener was given.
                if (confirmListener != null) {
                    confirmListener.onClick(confirmView);
                }
                TitleContentDialog.this.dismiss();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) {
                    cancelListener.onClick(cancelView);
                }
                TitleContentDialog.this.dismiss();
            }
        });
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Centres the dialog, and the width is fixed at 300dp converted to pixels.
        attributes.gravity = Gravity.CENTER;
        attributes.width = dip2px(context, 300.0f);
        window.setAttributes(attributes);
        // Replaces the default dialog window background so it does not draw behind the inflated
        // layout.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // A single flag controls both the back key and taps outside the dialog.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        // Each view is hidden when its text is null or empty.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        descriptionView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
        cancelView.setVisibility(TextUtils.isEmpty(cancelText) ? View.GONE : View.VISIBLE);
        // The gap view follows the cancel text, so it disappears along with the cancel button.
        gapView.setVisibility(TextUtils.isEmpty(cancelText) ? View.GONE : View.VISIBLE);
    }

    public static void showPermissionDeniedDialog(final Context context, String permissionName) {
        String appName = getAppName(context);
        new TitleContentDialog(context,
                "\u65e0\u6743\u9650",
                String.format(
                        "\u60a8\u5df2\u7ecf\u62d2\u7edd%s\u4f7f\u7528%s\u6743\u9650\uff0c\u8bf7\u5728\u3010\u8bbe\u7f6e-\u5e94\u7528-%s-\u6743\u9650\u3011\u4e2d\u5f00\u542f\uff0c\u4ee5\u786e\u4fdd\u8f6f\u4ef6\u6b63\u5e38\u8fd0\u884c", appName, permissionName, appName),
                "\u8bbe\u7f6e", "\u53d6\u6d88", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens this package's application details screen through a "package:"
                        // URI. NEW_TASK allows the call from a non-Activity context, and the other
                        // two flags keep that screen out of the back stack and the recents list.
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    }
                }, null, true).show();
    }
}
