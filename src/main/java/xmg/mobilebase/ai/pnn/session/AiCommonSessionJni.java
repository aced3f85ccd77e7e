/*
 * Wraps one native inference session behind the AiJni interface. init() builds the native session
 * from the start options and stores its pointer and output count. run() passes each named input
 * through feedInput, which picks a native feed method by the data's class, and then runs the
 * model. readOutput and getOutputNames read results back. The native pointer is the shared state:
 * zero means the session is not initialised or has been destroyed, and run, readOutput,
 * getOutputNames and destroy return early on it. Static helpers query model status, set the OpenCL
 * binaries directory and apply model config without needing a session. Native methods return codes
 * and messages through one-element arrays.
 */
package xmg.mobilebase.ai.pnn.session;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import data.AiBitmapData;
import data.AiBitmapResizeData;
import data.AiByteArrayData;
import data.AiByteBufferData;
import data.AiData;
import data.AiObjectData;
import data.AiYuvCropData;
import data.AiYuvCropResizeData;
import data.AiYuvData;
import data.AiYuvResizeData;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import codec.AiObjectWriter;
import codec.AiOutputReader;

import log.Logger;

import xmg.mobilebase.ai.api.bean.AiCode;
import xmg.mobilebase.ai.interfaces.service.ai.AiJni;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig;

import result.AiResult;
import input.AiInput;
import control.ControlSettings;
import provider.ControlSettingsProvider;

public abstract class AiCommonSessionJni implements AiJni {

    /**
     * Native session address set by onInit; it is 0 before init and after destroy, and that value
     * gates the public entry points.
     */
    protected long nativePtr;

    private static final Map<String, Integer> configCodes = new HashMap<>();
    private static final Map<String, Integer> statusCodes = new HashMap<>();

    protected String modelName;
    protected String modelKey, modelPath, modelTag;
    private int modelVersion;
    protected AiMode mode = AiMode.REALTIME;

    /**
     * Output count that native init writes into a one-element array; it is stored only when onInit
     * returns without throwing.
     */
    protected int outputCount;

    /**
     * Writers keyed by input name, used only for object inputs. Both maps are concurrent, so
     * registering a writer or reader while another thread reads the map is allowed.
     */
    protected final Map<String, AiObjectWriter> objectWriters = new ConcurrentHashMap<>();
    /**
     * Readers keyed by output name; a registered reader replaces the default native getOutput path
     * in readOutput.
     */
    protected final Map<String, AiOutputReader> outputReaders = new ConcurrentHashMap<>();

    /**********************************************
     *                 JNI
     **********************************************/
    protected native long onInit(@NonNull int[] state, @NonNull int[] msg,
                                 @NonNull String[] errMsgs, int[] outputCount,
                                 String modelName, String modelKey, String modelPath, String modelTag,
                                 int modelVersion, String options, int mode, int device, int precision,
                                 @Nullable String param, @Nullable String scene, @Nullable String experiment);

    protected native boolean onDestroy(long nativePtr);

    /**
     * Returns a status that run converts with AiCode.valueOf; the detail code goes to errorCode[0]
     * and the message to errMsg[0].
     */
    protected native int onRun(long nativePtr, @NonNull int[] errorCode,
                               @NonNull String[] errMsg);

    protected native boolean feedRgba(long nativePtr, String inputName,
                                      Bitmap bitmap,
                                      int[] dimension);

    protected native boolean feedByteArray(long nativePtr, String inputName,
                                           byte[] input,
                                           int[] dimension, int type);

    protected native boolean feedDirectByteBuffer(long nativePtr, String inputName,
                                                  ByteBuffer input,
                                                  int[] dimension, int type);

    protected native boolean feedYuv(long nativePtr, String inputName, byte[] input,
                                     int[] dimension, int width, int height, boolean useYuv420P,
                                     boolean useYuvFlipped);

    protected native boolean feedYuvCrop(long nativePtr, String inputName,
                                         byte[] input, int[] dimension, int width, int height, boolean useYuv420P,
                                         boolean useYuvFlipped, int cropX, int cropY, int cropWidth, int cropHeight,
                                         boolean resizeKeepAspectRatio);

    protected native boolean feedYuvResize(long nativePtr, String inputName,
                                           byte[] input, int[] dimension, int width, int height, boolean useYuv420P,
                                           boolean useYuvFlipped, int resizeWidth, int resizeHeight);

    protected native boolean feedYuvCropResize(long nativePtr, String inputName, byte[] input, int[] dimension, int srcWidth, int srcHeight, boolean useYuv420P, boolean useYuvFlipped, int cropX, int cropY, int cropWidth, int cropHeight, boolean keepRatio, int resizeWidth, int resizeHeight);

    protected native boolean feedRgbaResize(long nativePtr, String inputName,
                                            Bitmap bitmap,
                                            int[] dimension,
                                            int resizeWidth,
                                            int resizeHeight);


    @Nullable
    protected native byte[] getData(long nativePtr, @NonNull int[] msg, @NonNull int[] type, @NonNull String[] errMsg,
                                           @NonNull String name, @NonNull int[] dimension, @NonNull int[] channelNum);
    protected native byte[] getOutput(long nativePtr, String outputName, int[] datatype, @NonNull int[] channel);

    protected native String[] getOutputNames(long nativePtr);
    protected native int setData(long nativePtr, @NonNull int[] msg, @NonNull String[] errMsg, @NonNull String name,
                                 @Nullable byte[] data, @Nullable int[] dimension, int type);
    protected native int setExperiment(long nativePtr, @Nullable String experiment);
    protected native int setMode(long nativePtr, int mode);
    protected native int setParam(long nativePtr, @Nullable String param);
    protected native int setScene(long nativePtr, String scene);

    protected native static boolean setOpenclProgramBinariesDirNative(@NonNull String dir);

    protected native static int getModelStatus(@NonNull int[] msg,
                                               @NonNull String[] errMsgs, @NonNull String modelName,
                                               @NonNull String modelKey, @NonNull String modelPath, int modelVersion, String options,
                                               int mode, int device, int precision, @Nullable String param, @Nullable String scene);

    /**
     * Returns a status code and leaves any error message in msg[0]; applyModelConfig wraps both
     * into a result.
     */
    protected native static int updateModelConfig(@NonNull String[] msg, @Nullable String conf);

    protected native static void setAppGroundNative(boolean isBackground);


    /**********************************************
     *                JAVA
     **********************************************/

    protected boolean feedInput(@NonNull String name,
                                @NonNull AiData aiData) {
        // Branches are tested in this order and the first matching instanceof wins, so an object
        // that is an instance of several of these classes takes the earliest branch. Every failure
        // returns false, which run reports as RUN_INVALID_INPUT.
        if (aiData instanceof AiBitmapResizeData) {
            AiBitmapResizeData data = (AiBitmapResizeData) aiData;
            Bitmap bitmap = data.getBitmap();
            // A data object without a bitmap is rejected before any native call.
            if (bitmap == null) return false;

            return feedRgbaResize(nativePtr, name, bitmap, aiData.getDimension(), data.getResizeWidth(), data.getResizeHeight());
        } else if (aiData instanceof AiBitmapData) {
            AiBitmapData data = (AiBitmapData) aiData;
            Bitmap bitmap = data.getBitmap();
            if (bitmap == null) return false;

            return feedRgba(nativePtr, name, bitmap, aiData.getDimension());
        } else if (aiData instanceof AiYuvCropResizeData) {
            AiYuvCropResizeData data = (AiYuvCropResizeData) aiData;
            // Each YUV branch passes buffer.array(), so the data must be backed by an accessible
            // array; a direct or read-only buffer makes array() throw instead of returning false.
            ByteBuffer buffer = aiData.getData();
            if (buffer == null) return false;
            return feedYuvCropResize(nativePtr, name, buffer.array(),
                    data.getDimension(), data.getType(), data.getHeight(), data.isYuv420P(),
                    data.isFlipped(), data.getCropX(), data.getCropY(), data.getCropWidth(), data.getCropHeight(),
                    data.isKeepAspectRatio(), data.getResizeWidth(), data.getResizeHeight());
        } else if (aiData instanceof AiYuvCropData) {
            AiYuvCropData data = (AiYuvCropData) aiData;
            ByteBuffer buffer = aiData.getData();
            if (buffer == null) return false;
            return feedYuvCrop(nativePtr, name, buffer.array(),
                    data.getDimension(), data.getType(), data.getHeight(), data.isYuv420P(),
                    data.isFlipped(), data.getCropX(), data.getCropY(), data.getCropWidth(),
                    data.getCropHeight(), data.isKeepAspectRatio());
        } else if (aiData instanceof AiYuvResizeData) {
            AiYuvResizeData data = (AiYuvResizeData) aiData;
            ByteBuffer buffer = aiData.getData();
            if (buffer == null) return false;
            return feedYuvResize(nativePtr, name, buffer.array(), data.getDimension(),
                    data.getType(), data.getHeight(), data.isYuv420P(), data.isFlipped(),
                    data.getResizeWidth(), data.getResizeHeight());
        } else if (aiData instanceof AiYuvData) {
            AiYuvData data = (AiYuvData) aiData;
            ByteBuffer buffer = aiData.getData();
            if (buffer == null) return false;
            return feedYuv(nativePtr, name, buffer.array(), data.getDimension(),
                    data.getType(), data.getHeight(), data.isYuv420P(), data.isFlipped());
        } else if (aiData instanceof AiByteArrayData) {
            AiByteArrayData data = (AiByteArrayData) aiData;
            byte[] buffer = data.getBytes();
            if (buffer == null) return false;
            return feedByteArray(nativePtr, name, buffer,
                    aiData.getDimension(), aiData.getType());
        } else if (aiData instanceof AiByteBufferData) {
            ByteBuffer buffer = aiData.getData();
            if (buffer == null) return false;
            // A direct buffer is handed to native as is. A heap buffer is sent through the
            // byte-array path as its whole backing array, so its position and limit are not
            // applied here.
            if (buffer.isDirect()) {
                return feedDirectByteBuffer(nativePtr, name, buffer,
                        aiData.getDimension(), aiData.getType());
            } else {
                return feedByteArray(nativePtr, name, buffer.array(),
                        aiData.getDimension(), aiData.getType());
            }
        } else if (aiData instanceof AiObjectData) {
            AiObjectData wrapper = (AiObjectData) aiData;
            Object data = wrapper.getObject();
            if (data == null) return false;

            // An object input needs a writer registered under the same input name; without one, a
            // warning is logged and the input counts as failed.
            AiObjectWriter writer = objectWriters.get(name);
            if (writer == null) {
                Logger.warn("Ai.AiCommonSessionJni",
                        "run, unsupported input name:%s for AiObjectAiData " + aiData, name);
                return false;
            }

            try {
                // Writer exceptions are caught and turned into false, so run returns a result
                // instead of throwing.
                return writer.write(nativePtr, name, data);
            } catch (Exception e) {
                Logger.error("Ai.AiCommonSessionJni", "ObjectAiDataWriter write failed!", e);
                return false;
            }
        } else {
            // Unrecognised data types are only logged at debug level and fall through to false.
            Logger.debug("Ai.AiCommonSessionJni",
                    "run, unknown aiData type " + aiData);
        }
        return false;
    }


    /**
     * Asks native for a model's status without creating a session. The returned status becomes the
     * AiCode, code[0] becomes the detail code and errMsg[0] the message, and the result is logged
     * with the model name.
     */
    public static AiResult queryModelStatus(@NonNull String modelName, @NonNull String modelKey,
                                  @NonNull String modelPath, int modelVersion, @Nullable String options, int mode,
                                  int device, int precision, @Nullable String param, @Nullable String scene) {
        int[] code = new int[1];
        String[] errMsg = new String[1];
        int status = getModelStatus(code, errMsg, modelName, modelKey,
                modelPath, modelVersion, options, mode, device,
                precision, param, scene);

        AiResult result = new AiResult(AiCode.valueOf(status), code[0], errMsg[0]);

        Logger.info("Ai.AiCommonSessionJni", "getModelStatus:%s, %s", modelName, result.toString());

        return result;
    }

    public static boolean setOpenclBinariesDir(@NonNull String binariesPath) {
        // Passes the directory straight to native and returns its success flag; no session or
        // nativePtr is involved.
        boolean ret = setOpenclProgramBinariesDirNative(binariesPath);
        return ret;
    }

    /**
     * Declared final, so subclasses change input handling only through feedInput and the
     * registered writers.
     */
    @Override
    public final AiResult run( @NonNull AiInput inputs) {

        // Returns NOT_INIT before init and after destroy, without touching any inputs.
        if (nativePtr == 0) {
            return new AiResult(AiCode.NOT_INIT);
        }

        Map<String, AiData> map = inputs.getInputs();
        // Inputs are fed in the map's iteration order. The first null or failed input ends the
        // call before onRun, after the earlier inputs have already been passed to native.
        for (String name: map.keySet()) {
            AiData aiData = map.get(name);
            if (aiData == null) {
                return new AiResult(AiCode.RUN_NO_INPUT, name + " not exist");
            }

            if(!feedInput(name, aiData)) {
                return new AiResult(AiCode.RUN_INVALID_INPUT, name + " input failed");
            }
        }

        int[] code = new int[1];
        String[] errMsg = new String[1];

        // The model runs only after every input has been fed successfully; its status and detail
        // code come back as for queryModelStatus.
        int status = onRun(nativePtr, code, errMsg);

        return new AiResult(AiCode.valueOf(status), code[0], errMsg[0]);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public AiResult init(@NonNull AiJni.Options start) {
        // Model identity fields are stored before the native call, so they are set even if native
        // init later fails or throws.
        modelPath = start.getModelPath();
        modelName = start.getModelName();
        modelKey = start.getModelKey();
        modelVersion = start.getModelVersion();
        modelTag = start.getModelTag();
        mode = start.getMode();
        AiModelConfig modelConfig = start.getModelConfig();
        AiModelConfig.Device device = null;
        AiModelConfig.Precision precision = null;
        if (modelConfig != null) {
            device = modelConfig.getDevice();
            precision = modelConfig.getPrecision();
        }
        // A missing model config, or one with no device or precision, falls back to CPU and HIGH;
        // only their value fields reach native.
        if (device == null) {
            device = AiModelConfig.Device.CPU;
        }
        if (precision == null) {
            precision = AiModelConfig.Precision.HIGH;
        }

        // The control settings are kept for later use. The log line only reports whether the
        // control experiment is hit, and it shows false when no settings are available.
        controlConfig = ControlSettingsProvider.get();
        Logger.info("Ai.AiCommonSessionJni", "enable control:%b", controlConfig != null ? controlConfig.getAbTest().isHitTest("ab_ai_ai_control_5540", false) : false);

        int[] code = new int[1];
        int[] msg = new int[1];
        int[] outputCounts = new int[1];

        String[] errMsg = new String[1];
        try {
            // If onInit throws, nativePtr keeps its previous value, outputCount is not updated,
            // and the throwable's message is returned with UNKNOWN_ERROR.
            nativePtr = onInit(code, msg, errMsg, outputCounts,
                    modelName, start.getModelId(), start.getModelDir(), start.getModelFile(),
                    start.getVersionCode(), start.getOptions(), start.getMode().value, device.value, precision.value,
                    start.getModelTag(), start.getModelKey(), start.getModelPath());
        } catch (Throwable throwable) {
            Logger.error("Ai.AiCommonSessionJni", "onInit", throwable);
            return new AiResult(AiCode.UNKNOWN_ERROR, throwable.getMessage());
        }
        outputCount = outputCounts[0];

        // The AiCode comes from code[0] and the detail from msg[0]; nativePtr is stored whatever
        // those report.
        return new AiResult(AiCode.valueOf(code[0]), msg[0], errMsg[0]);
    }

    /**
     * Has no effect: the threshold is neither stored nor passed to native.
     */
    @Override
    public final void setThreshold(double threshold) {
    }

    @Override
    @Nullable
    public Object readOutput(@NonNull String outputName, @NonNull int[] outSize,
                             @NonNull int[] outChannel) {
        // Returns null when there is no session, leaving the caller's arrays untouched.
        if (nativePtr == 0) return null;

        AiOutputReader reader = outputReaders.get(outputName);
        if (reader != null) {
            // With a registered reader, the shape is reported as {1,1,1,1} and the channel as 0,
            // because the reader returns its own objects. This path needs outSize to hold at least
            // 4 elements and outChannel at least 1.
            outSize[0] = outSize[1] = outSize[2] = outSize[3] = 1;
            outChannel[0] = 0;
            return reader.read(nativePtr, outputName);
        }

        // Without a reader, native getOutput returns the raw bytes and fills the caller's arrays
        // itself.
        return getOutput(nativePtr, outputName, outSize, outChannel);
    }

    @NonNull
    @Override
    public String getName() {
        return "pnn";
    }

    @Override
    public synchronized void destroy() {
        if (nativePtr == 0) return;
        onDestroy(nativePtr);
        nativePtr = 0;
    }

    @Nullable
    @Override
    public String[] getOutputNames() {
        // Returns null rather than an empty array when there is no session.
        if (nativePtr == 0) {
            return null;
        }

        return getOutputNames(nativePtr);
    }

    public <T> void registerOutputReader(@NonNull String outputName,
                                     @NonNull AiOutputReader<T> reader) {
        // Registering again under the same output name replaces the earlier reader.
        outputReaders.put(outputName, reader);
    }

    /**
     * Static synchronized, so config updates run one at a time on the class lock. The native
     * status becomes the AiCode, errMsg[0] becomes the message, and the result is logged before it
     * is returned.
     */
    public static synchronized AiResult applyModelConfig(@Nullable String options) {
        String[] errMsg = new String[1];
        int ret = updateModelConfig(errMsg, options);
        AiResult aiResult = new AiResult(AiCode.valueOf(ret), errMsg[0]);
        Logger.info("Ai.AiCommonSessionJni", "updateModelConfig:%s", aiResult.toString());
        return aiResult;
    }

    /**
     * Set in init from ControlSettingsProvider and may be null, in which case the control
     * experiment counts as not hit.
     */
    @Nullable
    protected ControlSettings controlConfig;

}
