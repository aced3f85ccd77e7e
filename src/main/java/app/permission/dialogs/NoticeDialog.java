/*
 * Builds a centered, fixed-width dialog from an inflated layout, fills its title, icon, scrollable
 * text and single button from resources, and passes button taps to an optional listener.
 */
package app.permission.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import xmg.mobilebase.rom_utils.ScreenUtil;
import com.melvetor.bg.R;

public class NoticeDialog extends Dialog {

    private ClickListener listener;

    public NoticeDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Views are set up in the constructor, so content and window size are fixed before the
        // dialog is shown.
        initViews(context);
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(
                2131492935, null);
        setContentView(view);
        final TextView button = view.findViewById(2131296480);
        TextView tvTitle = view.findViewById(2131296482);
        TextView tvContent = view.findViewById(2131296481);
        ImageView icon = view.findViewById(R.id.icon);
        tvTitle.setText(2131820821);
        button.setText(2131820818);
        icon.setImageResource(2131230903);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        // Lets long content scroll inside the text view instead of being cut off.
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvContent.setText(2131820817);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setListener is called, or after it is given null, do nothing;
                // nothing here dismisses the dialog.
                if (listener != null) {
                    listener.onClick();
                }
            }
        });

        final Window window = getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // Width is 290 dp converted to pixels for the current screen; height stays as the window
        // already had it.
        layoutParams.width = ScreenUtil.dpToPx(290.0F);
        window.setAttributes(layoutParams);
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public interface ClickListener {
        void onClick();
    }
}
