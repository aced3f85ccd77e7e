package app.permission;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.R;

/**
 * The app's toast: the message in the ui_toast_layout frame, with an optional icon. Builder sets
 * the defaults every later toast uses (offsets, whether the icon shows); create takes the gravity
 * of each toast.
 */
public class CustomToast {

    private static volatile int defaultGravity = Gravity.CENTER;
    private static volatile int defaultXOffset = 0;
    private static volatile int defaultYOffset = 0;
    private static volatile boolean iconVisible = true;

    private CustomToast() {
    }

    /**
     * @param icon      icon drawable, or null for iconRes
     * @param textColor text colour, or null for the layout's colour
     * @param iconRes   icon resource id, or -1 for none
     * @param duration  Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     * @param gravity   Gravity flags of the toast; 0 takes the default
     */
    @NonNull
    public static Toast create(@NonNull Context context, @Nullable CharSequence message, @Nullable Drawable icon,
                               @Nullable Integer textColor, int iconRes, int duration, int gravity) {
        View view = LayoutInflater.from(context).inflate(R.layout.ui_toast_layout, null);
        TextView content = view.findViewById(R.id.tv_toast_content);
        content.setText(message);
        if (textColor != null) {
            content.setTextColor(textColor);
        }
        ImageView iconView = view.findViewById(R.id.iv_toast_icon);
        if (iconVisible && icon != null) {
            iconView.setImageDrawable(icon);
            iconView.setVisibility(View.VISIBLE);
        } else if (iconVisible && iconRes != -1) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(gravity != 0 ? gravity : defaultGravity, defaultXOffset, defaultYOffset);
        return toast;
    }

    /**
     * Each setter changes the default of every toast created afterwards.
     */
    public static class Builder {

        @NonNull
        public Builder setGravity(int gravity) {
            defaultGravity = gravity;
            return this;
        }

        @NonNull
        public Builder setXOffset(int xOffset) {
            defaultXOffset = xOffset;
            return this;
        }

        @NonNull
        public Builder setYOffset(int yOffset) {
            defaultYOffset = yOffset;
            return this;
        }

        @NonNull
        public Builder setIconVisible(boolean visible) {
            iconVisible = visible;
            return this;
        }
    }
}
