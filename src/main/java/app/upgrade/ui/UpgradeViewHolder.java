/*
 * Builds the app-upgrade prompt view from an AppUpgradeInfo, choosing one of two layouts by config
 * and styling its backgrounds in code. The header image is decoded on a worker thread from a
 * previously downloaded file and posted back to the UI thread; when that file is absent, a
 * download is started instead. An image set through setBannerImage takes precedence over the
 * decoded file, even if decoding finishes later. The caller takes getRootView and wires the cancel
 * and OK listeners; this class only handles the click on the solution link itself.
 */
package app.upgrade.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;

import log.Logger;

import xmg.mobilebase.app_upgrade.DownLoadPictureManager;
import com.melvetor.bg.R;
import xmg.mobilebase.app_upgrade.UpgradeConfig;
import xmg.mobilebase.app_upgrade.UpgradePrefs;
import xmg.mobilebase.common_upgrade.app_upgrade.bean.AppUpgradeInfo;
import xmg.mobilebase.app_upgrade.ui.SolutionActivity;
import xmg.mobilebase.rom_utils.ScreenUtil;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class UpgradeViewHolder implements View.OnClickListener {
    private ImageView cancelButton;
    private TextView okButton;
    private ImageView backgroundImage;
    private View rootView;
    /**
     * -1 means no banner was set. The async decode callback checks this value so a late bitmap
     * does not replace a banner.
     */
    private int bannerImageRes = -1;
    private AppUpgradeInfo upgradeInfo;

    public UpgradeViewHolder(final Activity activity, AppUpgradeInfo info) {
        this.upgradeInfo = info;
        if (UpgradeConfig.useAlertLayoutV2()) {
            rootView = activity.getLayoutInflater().inflate(R.layout.volantis_app_upgrade_alert_layout_v2, null);
            // The solution link and its listener exist only for the v2 layout, and each lookup is
            // null-checked in case the layout lacks that view.
            View llUpgradeSol = rootView.findViewById(R.id.solution);
            if (llUpgradeSol != null) {
                llUpgradeSol.setOnClickListener(this);
            }
            View mainTextView = rootView.findViewById(R.id.main_text);
            if (mainTextView != null) {
                mainTextView.setBackgroundDrawable(createRoundedBackground("#ffffff", ScreenUtil.dpToPx(8.0F)));
            }
            cancelButton = (ImageView) rootView.findViewById(R.id.cancelImg);
            if (cancelButton != null) {
                cancelButton.bringToFront();
            }
        } else {
            rootView = activity.getLayoutInflater().inflate(R.layout.volantis_app_upgrade_alert_layout, null);
            View llUpgradeAlert = rootView.findViewById(R.id.ll_upgrade_alert);
            if (llUpgradeAlert != null) {
                llUpgradeAlert.setBackgroundDrawable(createRoundedBackground("#ffffff", ScreenUtil.dpToPx(8.0F)));
            }
            cancelButton = (ImageView) rootView.findViewById(R.id.cancelImg);
        }

        // Both layouts must provide colorChange, title, des, background, tips and ok, because
        // these lookups are used without null checks.
        View colorChange = rootView.findViewById(R.id.colorChange);
        // The gradient runs from fully transparent at the top to opaque white at the bottom.
        colorChange.setBackgroundDrawable(createGradientBackground());

        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(info.title);

        TextView des = (TextView) rootView.findViewById(R.id.des);

        backgroundImage = (ImageView) rootView.findViewById(R.id.background);
        // The file path comes from prefs and must both be non-empty and exist on disk before it is
        // decoded.
        final String pictureFileName = UpgradePrefs.getInstance().getPicturePath();
        if (!TextUtils.isEmpty(pictureFileName) && new File(pictureFileName).exists()) {
            ThreadPool.getInstance().executeTask(ThreadBiz.Upgrade, "UpgradeViewHolder#UpgradeViewHolder", new Runnable() {
                @Override
                public void run() {
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeFile(pictureFileName);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.i("UpgradeViewHolder", "useDownloadPicture");
                                // The banner check runs on the UI thread at posting time, so a
                                // setBannerImage call made while decoding was in progress still
                                // wins.
                                if (bannerImageRes == -1) {
                                    backgroundImage.setImageBitmap(bitmap);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger.d("UpgradeViewHolder", "解析图片失败");
                    }
                }
            });
        } else {
            // No image is set in this branch; this instance keeps whatever the layout defines.
            DownLoadPictureManager.downloadPicture(activity);
        }
        // The image is made square, with each side 18% of the screen height; for example, a 2000
        // px tall screen gives 360 × 360 px.
        adjustBackgroundSize(activity);

        if (TextUtils.isEmpty(info.subtitle)) {
            des.setVisibility(View.GONE);
        } else {
            des.setText(info.subtitle);
        }

        TextView tips = (TextView) rootView.findViewById(R.id.tips);
        tips.setText(info.tips);

        okButton = (TextView) rootView.findViewById(R.id.ok);
        // The OK button gets a red rounded rectangle with 5 dp corners; setOkBackgroundResource
        // can replace it later.
        okButton.setBackgroundDrawable(createRoundedBackground("#e02E24", ScreenUtil.dpToPx(5.0F)));
        // An empty okText keeps the layout's default label; resetOkText switches that case to the
        // install string.
        if (!TextUtils.isEmpty(info.okText)) {
            okButton.setText(info.okText);
        }
    }

    private GradientDrawable createGradientBackground() {
        int[] colors = new int[2];
        colors[0] = Color.parseColor("#00000000");
        colors[1] = Color.parseColor("#ffffffff");
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    private GradientDrawable createRoundedBackground(String colorStr, float cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(cornerRadius);
        shape.setColor(Color.parseColor(colorStr));
        return shape;
    }

    private void adjustBackgroundSize(Activity context) {
        WindowManager windowManager = context.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        int screenHeight = displayMetrics.heightPixels;

        int desiredSize = (int) (screenHeight * 0.18);

        ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
        params.height = desiredSize;
        params.width = desiredSize;

        backgroundImage.setLayoutParams(params);
    }

    public void setBannerImage(int resId) {
        // The field is set before the image so that a pending decode callback skips its bitmap.
        this.bannerImageRes = resId;
        backgroundImage.setImageResource(resId);
    }

    public void resetOkText() {
        if (TextUtils.isEmpty(upgradeInfo.okText)) {
            okButton.setText(R.string.strUpgradeDialogInstallBtn);
        }
    }

    @Override
    public void onClick(@NonNull View v) {
        // This holder is registered as a listener only on the solution view, and the id check
        // keeps other views from opening SolutionActivity.
        if (v.getId() == R.id.solution) {
            Intent intent = new Intent(v.getContext(), SolutionActivity.class);
            v.getContext().startActivity(intent);
        }
    }

    public void hideCancel() {
        // INVISIBLE keeps the button's space in the layout, unlike GONE, so the rest of the dialog
        // does not shift.
        cancelButton.setVisibility(View.INVISIBLE);
    }

    public View getRootView() {
        return rootView;
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setOkBackgroundResource(int resId) {
        okButton.setBackgroundResource(resId);
    }

    public void setOkListener(View.OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

}
