/*
 * Wraps a native inference session that is identified by a long handle. initialize passes the init
 * config to onInit and stores the handle it returns. run feeds each input entry through feedInput
 * and feedMap, then calls onRun. fetchOutput and listOutputNames read the results, and destroy
 * releases the session. A zero handle marks a session that is not initialized or is destroyed, and
 * every synchronized method checks it first, so such calls return NOT_INIT or null instead of
 * reaching native code. Native calls return status and messages through single-element arrays used
 * as out-parameters.
 */
package xmg.mobilebase.ai.pnn.session;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import aidata.AiData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mapdata.MapData;
import log.Logger;
import input.AiInput;
import output.OutputHandler;
import result.AiResult;
import experiment.ExperimentManager;
import config.ExperimentConfig;
import xmg.mobilebase.ai.api.bean.AiCode;
import xmg.mobilebase.ai.interfaces.service.ai.AiJni;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig;

/**
 * 会话的管理容器
 */
public abstract class AiContainerSessionJni implements AiJni {
    /**
     * Set from onInit's return value and reset to 0 by destroy; 0 means there is no native
     * session.
     */
    protected long nativeHandle; // 本地资源句柄
    @Nullable
    protected ExperimentConfig experimentConfig;
    /**
     * Filled from the outCount out-slot of onInit.
     */
    protected int inputCount;
    protected String modelId;
    private int threadCount;
    protected String modelPath;
    protected AiMode runMode = AiMode.REALTIME;
    protected String bizName;
    protected String bizCode;
    /**
     * A ConcurrentHashMap, because registerHandler is not synchronized and may run on a different
     * thread from fetchOutput.
     */
    protected final Map<String, OutputHandler> customHandlers = new ConcurrentHashMap<>();

    @NonNull
    @Override
    public synchronized AiResult run(@NonNull AiInput inputs) {
        if (nativeHandle == 0) {
            return new AiResult(AiCode.NOT_INIT);
        }
        Map<String, AiData> inputMap = inputs.getInputs();
        // A null value stops the run with RUN_NO_INPUT naming its key, and a rejected feed stops
        // it with RUN_INVALID_INPUT; entries fed before the failing key are not undone here.
        for (String key : inputMap.keySet()) {
            AiData value = inputMap.get(key);
            if (value == null) {
                return new AiResult(AiCode.RUN_NO_INPUT, key + " not exist");
            } else {
                if (!feedInput(key, value)) {
                    return new AiResult(AiCode.RUN_INVALID_INPUT, key + " input failed");
                }
            }
        }
        // onRun fills these one-slot arrays; its return value becomes the AiCode, while
        // finishCode[0] and errMsg[0] are copied into the result.
        int[] finishCode = new int[1];
        String[] errMsg = new String[1];
        int code = onRun(nativeHandle, finishCode, errMsg);

        return new AiResult(AiCode.valueOf(code), finishCode[0], errMsg[0]);
    }

    /**
     * Synchronized with destroy. A custom handler, when one is registered under this name, takes
     * precedence over the native output.
     */
    @Nullable
    @Override
    public synchronized Object fetchOutput(@NonNull String outputName,
            @NonNull int[] shape,
            @NonNull int[] dataType) {
        if (nativeHandle == 0) {
            return null;
        } else {
            // A handler registered under outputName replaces the native read for that name.
            OutputHandler outputHandler = customHandlers.get(outputName);
            // 处理自定义的输出值
            if (outputHandler != null) {
                // The caller's shape array needs at least four slots and dataType at least one, or
                // this throws ArrayIndexOutOfBoundsException before any write; custom output is
                // always reported as shape 1x1x1x1 with data type 0.
                shape[3] = 1;
                shape[2] = 1;
                shape[1] = 1;
                shape[0] = 1;
                dataType[0] = 0;
                // The handler gets the live handle; because this method is synchronized, destroy
                // cannot zero the handle during the call.
                return outputHandler.handle(nativeHandle, outputName);
            } else {
                return getOutput(nativeHandle, outputName, shape, dataType);
            }
        }
    }

    @NonNull
    @Override
    public String getEngineName() {
        return "pnn";
    }

    @Override
    public synchronized void destroy() {
        if (nativeHandle == 0) {
            return;
        }
        // The boolean from onDestroy is ignored and the handle is zeroed anyway, so a second
        // destroy returns at once.
        onDestroy(nativeHandle);
        nativeHandle = 0;
    }

    @Nullable
    @Override
    public synchronized String[] listOutputNames() {
        if (nativeHandle == 0) {
            return null;
        } else {
            return getOutputNames(nativeHandle);
        }
    }

    @Override
    public void setThreshold(double threshold) {
        // currently not support
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public AiResult initialize(@NonNull AiJni.InitConfig config) {
        modelId = config.getModelId();
        threadCount = config.getThreadCount();
        modelPath = config.getModelPath();
        runMode = config.getMode();
        bizCode = config.getBizCode();
        bizName = config.getBizName();
        AiModelConfig modelConfig = config.getModelConfig();
        // A missing modelConfig, or a null device or precision in it, falls back to CPU and HIGH
        // before the value codes are passed to onInit.
        AiModelConfig.Device device = null;
        AiModelConfig.Precision precision = null;
        if (modelConfig != null) {
            device = modelConfig.getDevice();
            precision = modelConfig.getPrecision();
        }
        if (device == null) {
            device = AiModelConfig.Device.CPU;
        }
        if (precision == null) {
            precision = AiModelConfig.Precision.HIGH;
        }
        // The experiment config is kept in the field; in this method the A/B hit result is only
        // logged.
        experimentConfig = ExperimentManager.getConfig();
        boolean isControl = experimentConfig != null && experimentConfig.getAbTest().isHitTest(
                "ab_ai_ai_control_5540", false);
        Logger.info("Ai.AiContainerSessionJni", "enable control:%b", isControl);
        int[] finishCode = new int[1];
        int[] finishValue = new int[1];
        int[] outCount = new int[1];
        String[] errMsg = new String[1];
        // 通过jni 调用初始化
        try {
            // If onInit throws, for example UnsatisfiedLinkError when the library is not loaded,
            // the assignment never happens and nativeHandle keeps its previous value.
            nativeHandle = onInit(finishCode,
                    finishValue,
                    errMsg,
                    outCount,
                    modelId,
                    config.getModelFile(),
                    config.getModelLabel(),
                    config.getOverlayPath(),
                    config.getThreadMode(),
                    config.getExtParams(),
                    config.getMode().value,
                    device.value,
                    precision.value,
                    config.getBizName(),
                    config.getBizCode(),
                    config.getModelPath());
        } catch (Throwable t) {
            Logger.error("Ai.AiContainerSessionJni", "onInit", t);
            return new AiResult(AiCode.UNKNOWN_ERROR, t.getMessage());
        }
        // Copied before the result is built, whatever status finishCode[0] holds.
        inputCount = outCount[0];
        return new AiResult(AiCode.valueOf(finishCode[0]), finishValue[0], errMsg[0]);
    }

    /**
     * Handlers are keyed by output name, and registering the same tag again replaces the earlier
     * handler. Nothing in this class clears the map, so handlers stay registered after destroy.
     */
    public <T> void registerHandler(@NonNull String tag, @NonNull OutputHandler<T> handler) {
        this.customHandlers.put(tag, handler);
    }


    /**
     * 给 AI 模型输入数据, 目前仅支持 MapData
     *
     * @param name   输入的名称
     * @param aiData 数据包
     * @return 返回是否输入成功
     */
    protected boolean feedInput(@NonNull String name, @NonNull AiData aiData) {
        // Only MapData is accepted; any other type is logged and rejected, which run turns into
        // RUN_INVALID_INPUT.
        if (aiData instanceof MapData) {
            Map<String, String> map = (Map<String, String>) ((MapData) aiData).getData();
            // A null map, or an exception thrown while feedMap writes, is reported as a failed
            // feed (false) rather than propagated.
            if (map == null) {
                return false;
            }
            try {
                return feedMap(nativeHandle, map);
            } catch (Exception e) {
                Logger.error("Ai.AiContainerSessionJni", "MapAiData write failed!", e);
                return false;
            }
        }
        Logger.debug("Ai.AiContainerSessionJni", "run, unknown aiData type " + aiData);
        return false;
    }

    /**
     * Returns the session handle; status code, value, error text and count come back through the
     * first four arrays.
     */
    protected native long onInit(@NonNull int[] finishCode,
            @NonNull int[] finishValue,
            @NonNull String[] errMsg,
            int[] outCount,
            String modelId,
            String modelFile,
            String modelLabel,
            String overlayPath,
            int threadMode,
            String extParams,
            int mode,
            int device,
            int precision,
            @Nullable String bizName,
            @Nullable String bizCode,
            @Nullable String modelPath);

    protected native int onRun(long nativeHandle, @NonNull int[] finishCode,
            @NonNull String[] errMsg);

    protected native boolean onDestroy(long nativeHandle);

    /**
     * Fills shape and dataType in place for the named output and returns its raw bytes.
     */
    protected native byte[] getOutput(long nativeHandle,
            String outputName,
            int[] shape,
            @NonNull int[] dataType);

    protected native String[] getOutputNames(long nativeHandle);

    protected native int setMode(long nativeHandle, int newMode);

    /**
     * 将输入数据写入 nativeHandle
     *
     * @param processedList 输入数据 map
     * @return true：写入成功，false：写入失败
     */
    protected native boolean feedMap(long nativeHandle, @NonNull Map<String, String> processedList);


    /**
     * The static natives are keyed by bizCode rather than by a session handle, so they work
     * without an initialized session.
     */
    protected static native void setStringNative(@NonNull String bizCode, @NonNull String key, @NonNull String value);

    protected static native String getStringNative(@NonNull String bizCode, @NonNull String key, @NonNull String defValue);

    protected static native void clearBizCacheNative(@NonNull String bizCode);

}
