/*
 * Builds a title bar in code as a FrameLayout with three children placed by gravity: the back
 * button at the start, a vertical title column in the centre, and a horizontal row of menu buttons
 * at the end. The constructor reads the PTitleBar attributes once. It uses them to choose the back
 * icon and text, to either inflate a custom title layout or create the title and subtitle views,
 * and to optionally set a divider background. setTitle and setSubtitle act only on the built-in
 * views; addTextButton appends to the end row at any time after construction.
 */
package com.melvetor.bg.uikit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.melvetor.bg.R;

/**
 * Title bar of the native screens: a back button at the start, the title (and subtitle, or a
 * custom titleLayout) in the middle, and text buttons added at the end.
 */
public class PTitleBar extends FrameLayout {
    private final TextView backButton;
    private final LinearLayout titleContainer;
    private final LinearLayout menuContainer;
    /**
     * titleView and subtitleView stay null when a titleLayout is given, which turns setTitle and
     * setSubtitle into no-ops.
     */
    private TextView titleView;
    private TextView subtitleView;

    public PTitleBar(Context context) {
        this(context, null);
    }

    public PTitleBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PTitleBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Horizontal padding of the back button, converted from dp to pixels for this screen's
        // density.
        int padding = dp(12);

        backButton = new TextView(context);
        backButton.setGravity(Gravity.CENTER_VERTICAL);
        backButton.setPadding(padding, 0, padding, 0);
        backButton.setCompoundDrawablePadding(dp(4));
        addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));

        titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(LinearLayout.VERTICAL);
        titleContainer.setGravity(Gravity.CENTER);
        addView(titleContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        menuContainer = new LinearLayout(context);
        menuContainer.setOrientation(LinearLayout.HORIZONTAL);
        menuContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        addView(menuContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));

        // A TypedArray must be recycled after reading, which the finally block does even if a
        // lookup throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PTitleBar, defStyleAttr, 0);
        try {
            Drawable navDrawable = a.getDrawable(R.styleable.PTitleBar_navButtonDrawable);
            // Without a navButtonDrawable attribute the default back icon is used.
            if (navDrawable == null) {
                navDrawable = ContextCompat.getDrawable(context, R.drawable.ui_ic_back_normal);
            }
            backButton.setCompoundDrawablesRelativeWithIntrinsicBounds(navDrawable, null, null, null);
            backButton.setText(a.getText(R.styleable.PTitleBar_navButtonText));

            int titleLayout = a.getResourceId(R.styleable.PTitleBar_titleLayout, 0);
            if (titleLayout != 0) {
                // The custom layout is attached inside the title column, and the bar keeps no
                // reference to its views.
                LayoutInflater.from(context).inflate(titleLayout, titleContainer, true);
            } else {
                titleView = new TextView(context);
                // The 17sp size is set before the text appearance, so an appearance that defines a
                // size overrides it; titleTextColor is applied after the appearance, so it
                // overrides the appearance's colour.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                titleView.setSingleLine(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                int titleAppearance = a.getResourceId(R.styleable.PTitleBar_titleTextAppearance, 0);
                if (titleAppearance != 0) {
                    titleView.setTextAppearance(titleAppearance);
                }
                if (a.hasValue(R.styleable.PTitleBar_titleTextColor)) {
                    titleView.setTextColor(a.getColorStateList(R.styleable.PTitleBar_titleTextColor));
                }
                titleView.setText(a.getText(R.styleable.PTitleBar_title));
                titleContainer.addView(titleView);

                subtitleView = new TextView(context);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                subtitleView.setSingleLine(true);
                int subtitleAppearance = a.getResourceId(R.styleable.PTitleBar_subtitleTextAppearance, 0);
                if (subtitleAppearance != 0) {
                    subtitleView.setTextAppearance(subtitleAppearance);
                }
                if (a.hasValue(R.styleable.PTitleBar_subtitleTextColor)) {
                    subtitleView.setTextColor(a.getColorStateList(R.styleable.PTitleBar_subtitleTextColor));
                }
                // Going through setSubtitle hides the subtitle when the attribute is missing or
                // empty, leaving the title alone in the centred column.
                setSubtitle(a.getText(R.styleable.PTitleBar_subtitle));
                titleContainer.addView(subtitleView);
            }
            if (a.getBoolean(R.styleable.PTitleBar_showBottomDivider, false)) {
                // The divider drawable replaces any background set through the view's own
                // background attribute, because the super constructor has already applied that.
                setBackgroundResource(R.drawable.ui_bg_title_bar_with_bottom_divider);
            }
        } finally {
            a.recycle();
        }
    }

    private int dp(float value) {
        // Rounds rather than truncates: 12dp at density 2.75 is 33px, and 4dp at density 1.5 is
        // 6px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public View getBackButton() {
        return backButton;
    }

    /**
     * Returns the same view as getBackButton.
     */
    public View getBackView() {
        return backButton;
    }

    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
            // GONE takes an empty subtitle out of the layout, so the title stays vertically
            // centred instead of sitting above a blank line.
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        }
    }

    /**
     * Adds a text button at the end of the bar and returns it, for the caller's click listener.
     */
    public TextView addTextButton(CharSequence text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), 0, dp(12), 0);
        // Each button fills the bar's height and is placed after the earlier ones in the end row.
        menuContainer.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return button;
    }
}
