/*
 * Abstract OCR detector with a static factory: a concrete subclass is registered through
 * setDetectorClass, and create then builds an instance of it by reflection. Each instance offers a
 * support check meant for worker threads, a media-type configure step, two detect methods that
 * report through callbacks, and release. The ReportResult enum names the outcomes of reporting a
 * recognition result.
 */
package xmg.mobilebase.almighty.ocr;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import log.Logger;

import ocr.model.CroppedOcrInput;
import ocr.model.IdentityResult;

import xmg.mobilebase.almighty.ai.AiRequest;

import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyCallback;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.ai.interfaces.ocr.bean.MediaType;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrType;

/**
 * OCR检测器基类
 * 使用者应该继承这个类，实现下面的抽象方法
 */
public abstract class AlmightyOcrDetector {

    /**
     * Both static methods are synchronized on the class, so a registration and a creation never
     * interleave.
     */
    private static Class<? extends AlmightyOcrDetector> detectorClass;

    /**
     * create the real impl of AlmightyOcrDetector
     */
    @Nullable
    public synchronized static AlmightyOcrDetector create() {
        if (detectorClass != null) {
            try {
                // This needs an accessible no-argument constructor on the subclass, and each call
                // builds a new instance.
                return detectorClass.newInstance();
            } catch (Throwable throwable) {
                // A failure in reflection or in the subclass constructor is logged and becomes
                // null, so callers must handle null both before any registration and after a
                // failed build.
                Logger.error("Almighty.AlmightyOcrDetector", "create failed.", throwable);
                return null;
            }
        }
        return null;
    }

    public synchronized static void setDetectorClass(@NonNull Class<? extends AlmightyOcrDetector> detectorClass) {
        AlmightyOcrDetector.detectorClass = detectorClass;
    }

    @WorkerThread
    public abstract boolean isSupported(@NonNull Context context, OcrType type);

    public abstract void configure(MediaType mediaType);

    /**
     * @param input    OCR的图像
     * @param callback 结果回调
     */
    @AnyThread
    public abstract void detect(@NonNull CroppedOcrInput input, @NonNull AlmightyCallback<IdentityResult> callback);

    @AnyThread
    public abstract void detectWithParams(@NonNull Context context, @NonNull OcrType type, @NonNull AiRequest request,
                                          @NonNull AlmightyCompleteCallback<AlmightyAiCode> callback);

    @AnyThread
    public abstract void release();

    /**
     * 识别结果上报类型
     */
    public enum ReportResult {
        //未上报结果
        NO_RESULT,
        //上报识别结果正确
        OK,
        //上报识别结果错误
        WRONG,
        //上报识别结果被丢弃
        DISCARD
    }
}
