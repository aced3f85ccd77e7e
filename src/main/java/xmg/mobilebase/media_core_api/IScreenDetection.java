/*
 * Declares a screen-content classifier, whose service is created from a Context and then given raw
 * frames with their size and rotation. ScreenDetectionResult lists the outcome categories, each
 * carrying a lowercase string code. ImageType names RGBA and three YUV pixel layouts.
 */
package xmg.mobilebase.media_core_api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public interface IScreenDetection {

    enum ScreenDetectionResult {
        STABLE_SCREEN("stable_screen"),//正常屏
        GLITCHED_SCREEN("glitched_screen"), //灰屏
        GREEN_SCREEN("green_screen"), //绿屏
        BLUR_SCREEN("blur_screen"), //模糊屏
        FAILED_PREDICT_GLITCHED("failed_predict_glitched"), //图片解析失败
        OTHER("other");

        public final String value;

        ScreenDetectionResult(String value) {
            this.value = value;
        }
    }

    enum ImageType {
        RGBA,
        YUV_NV21,
        YUV_I420,
        YUV_NV12
    }

    /**
     * Returns nothing; selfRef is weak and may be null, so it does not keep the passed object
     * alive.
     */
    void predictImage(@NonNull byte[] imageData, int width, int height, int degree, @Nullable WeakReference<Object> selfRef);

    void createService(@NonNull Context context);

}
