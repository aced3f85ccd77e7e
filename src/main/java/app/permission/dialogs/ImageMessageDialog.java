/*
 * Shows a centered 300 dp dialog with a caller-given icon, title and message, plus a close image
 * button. An empty or null message is replaced by text from a string resource. Tapping the message
 * runs the caller's click listener, if there is one, and then dismisses. The close button only
 * dismisses.
 */
package app.permission.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import xmg.mobilebase.rom_utils.ScreenUtil;

public class ImageMessageDialog extends Dialog {

    public ImageMessageDialog(Context context, @DrawableRes int icon, String title, String content, View.OnClickListener clickListener, boolean cancelable) {
        super(context);
        initViews(context, icon, title, content, clickListener, cancelable);
    }

    private void initViews(Context context, @DrawableRes int icon, String title, String content, View.OnClickListener clickListener, boolean cancelable) {
        View view = LayoutInflater.from(context).inflate(2131492936, null);
        setContentView(view);

        final ImageView cancelButton = view.findViewById(2131296707);
        final ImageView ivIcon = view.findViewById(2131296710);
        final TextView tvTitle = view.findViewById(2131296709);
        final TextView tvContent = view.findViewById(2131296708);

        // TextUtils.isEmpty treats both null and "" as empty, so either value shows the fallback
        // text.
        String realContent = TextUtils.isEmpty(content) ? context.getString(2131820624) : content;

        ivIcon.setBackgroundResource(icon);
        tvTitle.setText(title);
        tvContent.setText(realContent);

        cancelButton.setOnClickListener(v -> onCloseClick(v));

        tvContent.setOnClickListener(v -> onTextClick(clickListener, v));

        final Window window = getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = ScreenUtil.dpToPx(300.0F);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // One flag controls both back-button cancel and cancel on an outside touch. The dialog is
        // therefore either closable both ways or only through its own controls.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    /**
     * The listener runs before dismiss, so whatever it starts begins while this dialog is still
     * showing.
     */
    private void onTextClick(View.OnClickListener clickListener, View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
        dismiss();
    }

    private void onCloseClick(View v) {
        dismiss();
    }

}
