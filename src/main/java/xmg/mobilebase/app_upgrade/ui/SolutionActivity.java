/*
 * Builds a help screen entirely in code, with no layout resource, and styles the status bar to
 * match it. onCreate installs the view tree from createRootView, which stacks a fixed-height title
 * bar above a white content column. The column is assembled from three small factories:
 * createTextView for every block of text and the button, createDivider for separators, and
 * createStrokedBackground for the button outline. The status bar is made white with dark icons.
 * For that, the visibility reset in onCreate must run before setStatusBarDarkMode, which then adds
 * the light-status-bar flag through a brand-specific, MIUI or generic path.
 */
package xmg.mobilebase.app_upgrade.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.R;
import xmg.mobilebase.putils.OsBrandChecker;
import xmg.mobilebase.rom_utils.MiuiStatusBarUtil;
import xmg.mobilebase.rom_utils.ScreenUtil;

public class SolutionActivity extends Activity {
    /**
     * Pixel sizes computed once per instance through ScreenUtil.dpToPx, then reused as paddings
     * and margins across all the builders below.
     */
    private final int borderWidth = ScreenUtil.dpToPx(1.0f);
    private final int horizontalPadding = ScreenUtil.dpToPx(10.0f);
    private final int verticalPadding = ScreenUtil.dpToPx(12.0f);
    private final int sideMargin = ScreenUtil.dpToPx(16.0f);
    private final int largeMargin = ScreenUtil.dpToPx(20.0f);
    private final int titleBarHeight = ScreenUtil.dpToPx(44.0f);

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(createRootView());
        // The window calls are skipped when getWindow returns null, and the content view is still
        // shown.
        if (getWindow() != null) {
            Window window = getWindow();
            // Cleared so the status bar no longer overlays the content and the color set below can
            // show.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // setStatusBarColor needs this flag in order to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Opaque white, matching the white title bar.
            window.setStatusBarColor(Color.WHITE);
            // Resetting to 0 drops every earlier system UI flag. setStatusBarDarkMode then ORs the
            // light flag back in, so swapping these two lines would erase the dark-icon setting.
            window.getDecorView().setSystemUiVisibility(0);
            setStatusBarDarkMode(true);
        }
    }

    @NonNull
    private View createRootView() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.parseColor("#fff4f4f4"));
        // Together with the cleared translucent flag, this keeps the tree laid out below the
        // status bar rather than under it.
        linearLayout.setFitsSystemWindows(false);
        linearLayout.addView(createTitleBar());
        linearLayout.addView(createContentView());
        return linearLayout;
    }

    @NonNull
    private View createTitleBar() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        // LinearLayout params because the parent is the vertical root; the bar spans the width at
        // titleBarHeight.
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.titleBarHeight));
        relativeLayout.setBackgroundColor(Color.parseColor("#ffffffff"));
        ImageView imageView = new ImageView(this);
        // A square hit area of titleBarHeight on each side.
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(this.titleBarHeight, this.titleBarHeight));
        imageView.setImageResource(R.drawable.back);
        int i = this.horizontalPadding;
        int i2 = this.verticalPadding;
        // The order is left 10dp, top 12dp, right 12dp, bottom 10dp. In the 44dp square that
        // leaves 44-10-12 = 22dp by 44-12-10 = 22dp for the icon.
        imageView.setPadding(i, i2, i2, i);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                // Closing the activity is the only action of the back icon.
                SolutionActivity.this.finish();
            }
        });
        // The title spans the whole bar and is centered, so it stays centered no matter where the
        // back icon sits.
        relativeLayout.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, "\u89e3\u51b3\u65b9\u6848", 17, "#151516", false, Gravity.CENTER, 0, 0, 0, 0));
        // Added after the full-width title, so the icon is drawn above it at the bar's start.
        relativeLayout.addView(imageView);
        return relativeLayout;
    }

    @NonNull
    private View createContentView() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // A 1-pixel-high gray line with a borderWidth top margin, so a thin white gap shows above
        // it.
        linearLayout.addView(createDivider(1, 0, this.borderWidth, 0, "#D2D2D2"));
        int i0 = this.verticalPadding;
        // The bold 17dp heading has paddings of left 0, top 12dp, right 16dp and bottom 12dp, in
        // createTextView's argument order.
        linearLayout.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, "\u5347\u7ea7\u65f6\u63d0\u793a\u201c\u7cfb\u7edf\u5df2\u7981\u6b62\u793a\u4f8b\u5e94\u7528\u5b89\u88c5\u672a\u77e5\u5e94\u7528\u6743\u9650\u201d\u600e\u4e48\u529e\uff1f", 17, "#151516", true, 0, i0, this.sideMargin, i0, 0));
        int i1 = this.verticalPadding;
        linearLayout.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, "\u5728\u5347\u7ea7\u7684\u8fc7\u7a0b\u4e2d\u51fa\u73b0\u8be5\u63d0\u793a\uff0c\u53ef\u80fd\u662f\u56e0\u4e3a\u60a8\u7981\u6b62\u4e86\u793a\u4f8b\u5e94\u7528\u5b89\u88c5\u5e94\u7528\u7684\u6743\u9650\uff0c\u60a8\u53ef\u4ee5\u70b9\u51fb\u4e0b\u65b9\u6309\u94ae\uff0c\u5f00\u542f\u6743\u9650\u540e\u91cd\u8bd5\u3002", 15, "#58595B", false, 0, i1, this.sideMargin, i1, 0));
        // A fixed 250dp by 45dp text view in red, with its text centered, that acts as the button.
        View settingsButton = createTextView(ScreenUtil.dpToPx(250.0f), ScreenUtil.dpToPx(45.0f), "\u5f00\u542f\u5b89\u88c5\u672a\u77e5\u5e94\u7528\u6743\u9650", 17, "#E02E24", false, Gravity.CENTER, 0, 0, 0, 0);
        ((LinearLayout.LayoutParams) settingsButton.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) settingsButton.getLayoutParams();
        int i = this.largeMargin;
        // 20dp of space above and below the button.
        layoutParams.setMargins(0, i, 0, i);
        // This replaces the white background that createTextView set with a 1dp outline and 4dp
        // corners, in the same red as the button text.
        settingsButton.setBackgroundDrawable(createStrokedBackground(this.borderWidth, ScreenUtil.dpToPx(4.0f)));
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                // The intent action exists only from API 26. On older releases the tap does
                // nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The package: URI points the settings screen at this app's own entry.
                    SolutionActivity.this.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + SolutionActivity.this.getPackageName())));
                }
            }
        });
        linearLayout.addView(settingsButton);
        // An 8dp band in the root's gray, used to separate the two help sections.
        linearLayout.addView(createDivider(ScreenUtil.dpToPx(8.0f), 0, 0, 0, "#fff4f4f4"));
        int i4 = this.verticalPadding;
        // Same styling as the first heading, but with 15dp bottom padding before the text below.
        linearLayout.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, "\u5347\u7ea7\u65f6\u63d0\u793a\u201c\u7f51\u7edc\u5f02\u5e38\uff0c\u4e0b\u8f7d\u5b89\u88c5\u5305\u5931\u8d25\u201d\u600e\u4e48\u529e\uff1f", 17, "#151516", true, 0, i4, this.sideMargin, i4, ScreenUtil.dpToPx(15.0f)));
        int i2 = this.verticalPadding;
        // Regular 15dp dark text with 12dp top and bottom padding and no side padding.
        linearLayout.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, "请按照如下操作，检查本地网络状况后重试\n如需要连接到互联网，请参考以下几点：", 15, "#151516", false, 0, i2, 0, i2, 0));
        // Gray list text; the embedded \n puts each numbered item on its own line, with 8dp right
        // padding.
        linearLayout.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, "1\uff09\u68c0\u67e5\u624b\u673a\u4e2d\u7684\u65e0\u7ebf\u5c40\u57df\u7f51\u8bbe\u7f6e\uff0c\u67e5\u770b\u662f\u5426\u6709\u53ef\u63a5\u5165\u7684\u65e0\u7ebf\u5c40\u57df\u7f51\u4fe1\u53f7\uff1b\n2\uff09\u68c0\u67e5\u624b\u673a\u662f\u5426\u5df2\u63a5\u5165\u79fb\u52a8\u7f51\u7edc\uff0c\u5e76\u4e14\u624b\u673a\u6ca1\u6709\u88ab\u505c\u673a\uff1b", 15, "#58595B", false, 0, this.verticalPadding, ScreenUtil.dpToPx(8.0f), this.verticalPadding, 0));
        int i3 = this.verticalPadding;
        // All four paddings except the left one are 12dp.
        linearLayout.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, "如果您已接入无线局域网：", 15, "#151516", false, 0, i3, i3, i3, 0));
        // The 20dp bottom padding closes the content column, which wraps its height, so the gray
        // root shows below it.
        linearLayout.addView(createTextView(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, "1\uff09\u8bf7\u68c0\u67e5\u60a8\u6240\u8fde\u63a5\u7684\u65e0\u7ebf\u5c40\u57df\u7f51\u70ed\u70b9\u662f\u5426\u5df2\u63a5\u5165\u4e92\u8054\u7f51\uff0c\u6216\u8be5\u70ed\u70b9\u662f\u5426\u5df2\u5141\u8bb8\u60a8\u7684\u8bbe\u5907\u8bbf\u95ee\u4e92\u8054\u7f51\uff1b\n2\uff09\u8bf7\u68c0\u67e5\u672c\u5730\u7684\u65e0\u7ebf\u7f51\u7edc\u6216\u624b\u673a\u4fe1\u53f7\u60c5\u51b5\uff0c\u4fe1\u53f7\u5dee\u7684\u65f6\u5019\u4e5f\u65e0\u6cd5\u6b63\u5e38\u83b7\u53d6\u6570\u636e", 15, "#58595B", false, 0, this.verticalPadding, ScreenUtil.dpToPx(8.0f), this.verticalPadding, this.largeMargin));
        return linearLayout;
    }

    @NonNull
    private View createDivider(int height, int leftMargin, int topMargin, int rightMargin, @NonNull String color) {
        View view = new View(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, 0);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(Color.parseColor(color));
        return view;
    }

    @NonNull
    private TextView createTextView(int width, int height, @NonNull String text, int textSize, @NonNull String textColor, boolean bold, int gravity, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        TextView textView = new TextView(this);
        textView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        textView.setText(text);
        // DIP units, unlike SP, do not follow the user's font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        textView.setTextColor(Color.parseColor(textColor));
        // Faux bold is drawn by the paint, so the typeface stays unchanged.
        textView.getPaint().setFakeBoldText(bold);
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        textView.setGravity(gravity);
        textView.setBackgroundColor(Color.parseColor("#ffffffff"));
        // Adds 10 pixels between lines and keeps the 1.0 multiplier.
        textView.setLineSpacing(10.0f, 1.0f);
        return textView;
    }

    @NonNull
    private GradientDrawable createStrokedBackground(int strokeWidth, float cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A rectangle, so the corner radius applies.
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setStroke(strokeWidth, Color.parseColor("#ffe02e24"));
        return gradientDrawable;
    }

    /**
     * ORs the flag into the current value, so other visibility flags survive. Below API 23 the
     * flag is not applied.
     */
    private void setLightStatusBarFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            // Light status bar (dark icons)
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * The brand check comes first, then MIUI, then the generic path. dark reaches only the vendor
     * helpers. The generic light flag is set regardless of it on API 23 and above.
     */
    public void setStatusBarDarkMode(boolean dark) {
        if (OsBrandChecker.isBrandMatched()) {
            OsBrandChecker.setStatusBarDarkMode(this, dark);
            setLightStatusBarFlag();
        } else if (MiuiStatusBarUtil.isMiui()) {
            MiuiStatusBarUtil.setStatusBarDarkMode(this, dark);
            // On MIUI the light flag is added only from API 23 as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setLightStatusBarFlag();
            }
        } else {
            // Devices matching neither check get only the generic light flag.
            setLightStatusBarFlag();
        }
    }
}
