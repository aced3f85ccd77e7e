/*
 * Lays a full-size overlay view carrying watermark text over a ViewGroup, first replacing any
 * earlier overlay found by its fixed view id.
 */
package watermark;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.melvetor.bg.R;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.scan.sdk.uploadscan.UploadExecutorInstance;

import graphics.TextWatermarkDrawable;

public class WaterMarkHelper {

    public static void setWaterMark(ViewGroup view, String waterMark) {
        //如果当前已经有水印存在，先remove，然后重新绘制
        final View tmpView = view.findViewById(R.id.water_mark);
        if (null != tmpView) {
            Log.info("WaterMarkHelper", "remove waterMarkView");
            view.removeView(tmpView);
        }
        // Checked after the removal, so an empty string clears an existing watermark without
        // adding a new one.
        if (TextUtils.isEmpty(waterMark)) {
            return;
        }

        // When the upload executor asks for it, drawing cache is enabled and the group goes to
        // processView before the overlay is added.
        if (UploadExecutorInstance.getInstance().shouldProcessView()) {
            view.setDrawingCacheEnabled(true);
            UploadExecutorInstance.getInstance().processView(view);
        }
        View waterMarkView = new View(view.getContext());
        TextWatermarkDrawable drawable = new TextWatermarkDrawable(8, waterMark);
        waterMarkView.setBackground(drawable);
        waterMarkView.setAlpha(drawable.getWatermarkAlpha());
        // The next call's findViewById uses this id to find and remove this overlay.
        waterMarkView.setId(R.id.water_mark);
        view.addView(waterMarkView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

}
