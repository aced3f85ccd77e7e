/*
 * An abstract OCR and code detector whose concrete class is registered at runtime and built by
 * reflection. setImplementation stores the class in a static field, and create instantiates it
 * under the same class lock. Subclasses supply initialize, recognize, detect, release and
 * setMediaType.
 */
package xmg.mobilebase.ai.interfaces.ocr;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import callback.Callback;
import callback.ResultCallback;

import detect.DetectRequest;
import detect.DetectResult;

import input.AiInput;

import log.Logger;

import xmg.mobilebase.ai.api.bean.AiCode;
import xmg.mobilebase.ai.interfaces.ocr.bean.MediaType;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrType;

/**
 * 特征条码识别器
 */
public abstract class AiOcrDetector {

    /**
     * Holds the same monitor as the block in create, so a class set here is seen by later create
     * calls; instances already built keep their class.
     */
    public static synchronized void setImplementation(@NonNull Class<? extends AiOcrDetector> clz) {
        implClass = clz;
    }

    /**
     * 构造方法
     * {@link #setImplementation(Class)}
     */
    @Nullable
    public static AiOcrDetector create() {
        synchronized (AiOcrDetector.class) {
            if (implClass != null) {
                try {
                    // newInstance needs an accessible no-argument constructor; any Throwable,
                    // including one thrown by that constructor, is logged and turns into a null
                    // return.
                    return implClass.newInstance();
                } catch (Throwable t) {
                    Logger.error("Ai.AiOcrDetector", "create failed.", t);
                    return null;
                }
            }
            // With no class registered, create returns null rather than throwing.
            return null;
        }
    }

    /**
     * Read and written only while holding the AiOcrDetector.class lock.
     */
    private static Class<? extends AiOcrDetector> implClass;

    /**
     * 初始化
     *
     * @param context  上下文
     * @param type     类型
     */
    @WorkerThread
    public abstract boolean initialize(@NonNull Context context, OcrType type);

    /**
     * 识别图片
     *
     * @param context  上下文
     * @param type     类型
     * @param rawImage 图片数据
     * @param callback 回调
     */
    @AnyThread
    public abstract void recognize(@NonNull Context context, @NonNull OcrType type, @NonNull AiInput rawImage, @NonNull Callback<AiCode> callback);

    /**
     * 识别
     *
     * @param request  请求上下文
     * @param callback code识别回调
     */
    @AnyThread
    public abstract void detect(@NonNull DetectRequest request, @NonNull ResultCallback<DetectResult> callback);
    /**
     * 释放资源
     */
    @AnyThread
    public abstract void release();

    public abstract void setMediaType(MediaType type);

    public enum ReportResult {
        /**
         * 无结果
         */
        NO_RESULT,
        /**
         * 准确，正确
         */
        OK,
        /**
         * 错误
         */
        WRONG,
        /**
         * 放弃
         */
        DISCARD
    }

}
