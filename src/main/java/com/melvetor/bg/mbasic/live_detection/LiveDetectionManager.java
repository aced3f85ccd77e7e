/*
 * Wraps a native face anti-spoofing engine in a lazily created singleton. loadModel must succeed
 * first: until it sets modelLoaded, detect returns INIT_FAILED and the score and setter methods
 * skip the engine. detect takes one frame at a time, guarded by the detecting and faceVerified
 * flags, and after a frame comes back OK, further frames get NO_SET_TYPE until setType clears
 * detecting. Setters return this so calls can be chained, and loadModel also requests the latest
 * model component, whose outcome comes back through FetchEndListener only to be logged.
 */
package com.melvetor.bg.mbasic.live_detection;

import android.content.Context;
import android.text.TextUtils;

import com.melvetor.bg.faceantispoofing.almighty.AlmightyFaceAntiSpoofingJni;
import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingScene;
import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingState;
import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingType;
import com.melvetor.bg.mbasic.containerpackage.ContainerPackageApi;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import garrador.GarraDorFiles;
import garrador.GarraDorLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import xmg.mobilebase.web_asset.core.IFetcherListener;

public class LiveDetectionManager {

    static {
        // Without the library the class still loads; the model then never loads (modelLoaded
        // stays false), as on a device where the library is missing.
        try {
            System.loadLibrary("face_anti_spoofing");
        } catch (UnsatisfiedLinkError e) {
            GarraDorLog.logInfo("load face_anti_spoofing failed: " + e);
        }
    }

    /**
     * volatile lets getInstance's unlocked first check see a fully constructed object, and the
     * second check inside the lock stops two threads from each creating one.
     */
    public volatile static LiveDetectionManager instance = null;

    private boolean modelLoaded = false;

    /**
     * Set when a frame starts. It is cleared after a non-OK or null engine result, an FPS_IGNORE,
     * or a setType call, and left set after OK.
     */
    private boolean detecting = false;

    private boolean faceVerified = false;

    private final AlmightyFaceAntiSpoofingJni antiSpoofingJni;

    private LiveDetectionManager() {
        antiSpoofingJni = new AlmightyFaceAntiSpoofingJni();
    }

    public static LiveDetectionManager getInstance() {
        if (LiveDetectionManager.instance == null) {
            synchronized (LiveDetectionManager.class) {
                if (LiveDetectionManager.instance == null) {
                    LiveDetectionManager.instance = new LiveDetectionManager();
                }

            }
        }
        return LiveDetectionManager.instance;
    }

    private long lastDetectTime;

    private long fpsIgnoreMillis = 25;

    /**
     * 进行活体检测
     *
     * @param data   图像数据
     * @param width  宽
     * @param height 高
     * @return 检测结果
     */
    public FaceAntiSpoofingState detect(byte[] data, int width, int height) {
        if (!this.modelLoaded) {
            return FaceAntiSpoofingState.INIT_FAILED;
        }
        // Both flags are true only after an OK frame, so this blocks new frames until setType
        // resets detecting.
        if (faceVerified && detecting) {
            return FaceAntiSpoofingState.NO_SET_TYPE;
        }
        if (!detecting) {
            // faceVerified is cleared here, at the start of the next round, not by setType.
            this.faceVerified = false;
            detecting = true;
            if (this.modelLoaded && antiSpoofingJni != null && data != null && width > 0 && height > 0) {
                // Throttles against the last engine call: with lastDetectTime 1000, a frame at
                // 1020 and the default 25 ms, 20 < 25 gives FPS_IGNORE. Skipped frames do not move
                // lastDetectTime.
                if (System.currentTimeMillis() - lastDetectTime < fpsIgnoreMillis) {
                    this.detecting = false;
                    return FaceAntiSpoofingState.FPS_IGNORE;
                }
                // The engine takes parallel arrays with one entry per input; here that is a single
                // NV21 frame of shape {1, 4, height, width}, rotated 270 degrees.
                Object[] detectDatas = new Object[1];
                detectDatas[0] = data;
                int[][] detectShapes = new int[1][4];
                detectShapes[0] = new int[]{1, 4, height, width};
                int[] detectDtypes = new int[]{8};
                int[] detectRotateDegrees = new int[]{270};
                boolean[] isNV21Flags = new boolean[]{true};
                ByteBuffer[] result = antiSpoofingJni.detectToBuffers(detectDatas, detectShapes, detectDtypes, detectRotateDegrees, isNV21Flags);
                lastDetectTime = System.currentTimeMillis();
                if (result != null) {
                    byte state = result[0].get(0);
                    if (FaceAntiSpoofingState.getDetectState(state) == FaceAntiSpoofingState.OK) {
                        // detecting stays true, so OK is returned once and later calls get
                        // NO_SET_TYPE.
                        faceVerified = true;
                        return FaceAntiSpoofingState.OK;
                    } else {
                        this.detecting = false;
                        return FaceAntiSpoofingState.getDetectState(state);
                    }
                } else {
                    this.detecting = false;
                }
            }
        }
        // Also reached when data is null, a dimension is not positive, or the engine returns null.
        return FaceAntiSpoofingState.WAITING;
    }

    /**
     * 获取算法的scores
     */
    public double[] getScores() {
        if (this.modelLoaded && antiSpoofingJni != null) {
            return antiSpoofingJni.getOcclusionScores();
        }
        return new double[]{};
    }

    public int loadModel() {
        int ret;
        String componentDir = ModuleApi.getApi(ContainerPackageApi.class).getComponentDir("com.melvetor.bg.garrador");
        if (componentDir != null && !TextUtils.isEmpty(componentDir) && new File(componentDir).exists()) {
            GarraDorLog.logInfo("start to load model from componentDir:" + componentDir);
            String[] inputNames = new String[0];
            int[] inputDtypes = new int[0];
            String[] outputNames = new String[0];
            int[] outputDtypes = new int[0];
            // Passes empty input and output name and dtype arrays. A return of 0 marks the model
            // loaded, and any other value marks it not loaded.
            ret = antiSpoofingJni.initModel(componentDir, inputNames, inputDtypes, outputNames, outputDtypes);
            if (ret == 0) {
                this.modelLoaded = true;
            } else {
                this.modelLoaded = false;
            }
        } else {
            GarraDorLog.logDebug("componentDir invalid:" + (componentDir == null ? "null" : componentDir));
            // 201 signals a missing or empty component directory; modelLoaded keeps its earlier
            // value on this path.
            ret = 201;
        }
        // Runs whether or not the load succeeded, with the one-element list filled in the
        // anonymous subclass's initializer. The outcome only reaches logComponentFetch, so the
        // only initModel call is the one in loadModel.
        ModuleApi.getApi(ContainerPackageApi.class).fetchLatestComps(new ArrayList<String>() {
            {
                add("com.melvetor.bg.garrador");
            }

        }, FetchEndListener.INSTANCE, true);
        return ret;
    }

    public void resetActions() {
        GarraDorLog.logInfo("initActionParam");
        if (this.modelLoaded && antiSpoofingJni != null) {
            antiSpoofingJni.initActionParams();
        }
    }

    public LiveDetectionManager setActionCount(int count) {
        GarraDorLog.logInfo("setActionCount :" + count);
        // Counts of zero or less are ignored.
        if (this.modelLoaded && antiSpoofingJni != null && count > 0) {
            antiSpoofingJni.updateActionCount(count);
        }
        return this;
    }

    public LiveDetectionManager setBizTypeAndScene(Context context, String bizType, FaceAntiSpoofingScene scene, int saveCount) {
        GarraDorLog.logInfo("setBizTypeAndScene :" + bizType + "," + (scene == null ? "null" : scene.name()) + "," + saveCount);
        if (context != null && this.modelLoaded && antiSpoofingJni != null && scene != null) {
            // A null or empty bizType becomes "common", so the result directory is named "common_"
            // followed by the scene name.
            if (TextUtils.isEmpty(bizType)) {
                bizType = "common";
            }
            if (saveCount > 0) {
                // Changes the passed scene object itself, so the count stays on it for later uses
                // of that scene.
                scene.setSaveCount(saveCount);
            }
            antiSpoofingJni.updateScene(scene);
            antiSpoofingJni.updateSaveImagePath(GarraDorFiles.createResultDir(context, bizType + "_" + scene.name()).getAbsolutePath());
        }
        return this;
    }

    public LiveDetectionManager setFpsIgnore(int millis) {
        GarraDorLog.logInfo("setFpsIgnore :" + millis);
        // Not validated; with zero or a negative value, the elapsed-time check in detect does not
        // ignore frames.
        this.fpsIgnoreMillis = millis;
        return this;
    }

    public LiveDetectionManager setType(FaceAntiSpoofingType type) {
        GarraDorLog.logInfo("setType :" + (type == null ? "null" : type.name()));
        // Cleared even when no model is loaded; this is what lets detect accept frames again after
        // an OK.
        this.detecting = false;
        if (this.modelLoaded && antiSpoofingJni != null) {
            antiSpoofingJni.updateType(type);
        }
        return this;
    }

    public LiveDetectionManager setWaterMark(String watermark) {
        GarraDorLog.logInfo("setWaterMark :" + watermark);
        if (this.modelLoaded && antiSpoofingJni != null && !TextUtils.isEmpty(watermark)) {
            antiSpoofingJni.updateWatermark(watermark);
        }
        return this;
    }

    public final static void onComponentFetched(String component, IFetcherListener.UpdateResult result, String reason) {
        logComponentFetch(component, result, reason);
    }

    private static void logComponentFetch(String component, IFetcherListener.UpdateResult result, String reason) {
        // Joins the parts with no separators, and a null result throws NullPointerException from
        // name().
        GarraDorLog.logInfo("fetch component :" + component + result.name() + reason);
    }

    public boolean isModelLoaded() {
        return modelLoaded;
    }


}
