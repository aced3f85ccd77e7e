/*
 * Runs the action sequence of one liveness session, one camera frame per analyze call. On the
 * first frame after the model is loaded, it configures LiveDetectionManager from the request, then
 * selects the first action and passes each frame to detect as NV21. An OK result moves to the next
 * action, and other results go to the callback as UI states. After the last action it reports the
 * stored result files and ignores later frames; every frame is closed before analyze returns.
 */
package com.melvetor.bg.phoneimpl.face_recognition.garrador;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.melvetor.bg.api.DebugApi;
import com.melvetor.bg.base.util.ImageProxyConverter;
import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingScene;
import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingState;
import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingType;
import com.melvetor.bg.mbasic.live_detection.LiveDetectionManager;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorAction;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorReq;

import app.config6.AppContext;
import garrador.GarraDorFiles;
import garrador.GarraDorLog;

import java.util.ArrayList;
import java.util.List;

public class GarraDorAnalyzer implements ImageAnalysis.Analyzer {

    /**
     * Debug override for the frame-skip setting, applied only in debug mode and only when the
     * value is 0 or more.
     */
    public static int debugFpsIgnore = -1;

    private GarraDorCallback callback;
    private GarraDorReq request;
    /**
     * Stays -1 until the first usable frame; after that it is the index into actions of the
     * current action, and it reaches actions.size() once all actions pass.
     */
    private int actionIndex = -1;
    private final List<FaceAntiSpoofingType> actions = new ArrayList<>();
    /**
     * finished stops detection once results are reported; sessionStarted makes the manager setup
     * run once; initFailureLogged limits the not-loaded message to one log line.
     */
    private boolean finished = false;
    private boolean sessionStarted = false;
    private boolean initFailureLogged = false;

    /**
     * Converts each action value in the request to its FaceAntiSpoofingType, keeping request
     * order.
     */
    public GarraDorAnalyzer(GarraDorCallback callback, GarraDorReq request) {
        this.callback = callback;
        this.request = request;
        for (GarraDorAction action : request.getActions()) {
            actions.add(FaceAntiSpoofingType.valueOf(action.getAction()));
        }
    }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        boolean loaded = LiveDetectionManager.getInstance().isModelLoaded();
        // Setup waits for the model, which the activity may still be loading in the background; an
        // empty biz type becomes "common".
        if (!sessionStarted && loaded) {
            String bizCode = TextUtils.isEmpty(request.getBizType()) ? "common" : request.getBizType();
            LiveDetectionManager.getInstance()
                    .setFpsIgnore(request.getFpsIgnore())
                    .setWaterMark(request.getSignStr())
                    .setBizTypeAndScene(AppContext.getContext(), bizCode, FaceAntiSpoofingScene.valueOf(request.getScene()), request.getPicCount())
                    .setActionCount(actions.size());

            if (ModuleApi.get(DebugApi.class).isDebugMode() && debugFpsIgnore >= 0) {
                LiveDetectionManager.getInstance().setFpsIgnore(debugFpsIgnore);
            }
            sessionStarted = true;
        }

        if (!finished && loaded) {
            // With no actions, this first advance goes straight to finished and reports results
            // before any frame is checked.
            if (actionIndex == -1) {
                advanceAction();
                if (finished) {
                    image.close();
                    return;
                }
            }

            byte[] imageData = ImageProxyConverter.toNv21(image);

            // If detect throws, the result stays FPS_IGNORE, so that frame changes nothing.
            FaceAntiSpoofingState result = FaceAntiSpoofingState.FPS_IGNORE;
            try {
                result = LiveDetectionManager.getInstance().detect(imageData, image.getWidth(), image.getHeight());
            } catch (Throwable throwable) {
                GarraDorLog.logDebug("detect exception:" + throwable.toString());
            }

            final boolean isDebug = ModuleApi.get(DebugApi.class).isDebugMode();
            if (isDebug) {
                GarraDorLog.logInfo("detect result is:" + result.name());
            }

            // Example with BLINK then NOD: the first frame selects BLINK, an OK moves to NOD, and
            // a second OK reaches index 2, equal to the size, so results are sent. NO_FACE and
            // FACE_OCCLUDE map to their own states; any other result shows the current action's
            // prompt.
            if (result != FaceAntiSpoofingState.FPS_IGNORE) {
                if (result == FaceAntiSpoofingState.OK) {
                    advanceAction();
                } else if (result == FaceAntiSpoofingState.NO_FACE) {
                    if (callback != null) {
                        callback.onStateChanged(GarraDorActivity.STATE_NORMAL, actions.get(actionIndex));
                    }
                } else if (result == FaceAntiSpoofingState.FACE_OCCLUDE) {
                    if (callback != null) {
                        callback.onStateChanged(GarraDorActivity.STATE_FACE_OCCLUDED, actions.get(actionIndex));
                    }
                } else {
                    if (callback != null) {
                        callback.onStateChanged(GarraDorActivity.STATE_ACTION, actions.get(actionIndex));
                    }
                }
            }
        } else {
            if (!loaded && !initFailureLogged) {
                initFailureLogged = true;
                GarraDorLog.logDebug("analyze ignore because init failed!");
            }
        }

        // CameraX delivers no new frame until this one is closed, so every path ends here or
        // closes the frame before returning.
        image.close();
    }

    // moves to the next requested action, or reports the results once all are done
    private void advanceAction() {
        actionIndex++;
        if (actions.size() > actionIndex) {
            FaceAntiSpoofingType type = actions.get(actionIndex);
            LiveDetectionManager.getInstance().setType(type);
            if (callback != null) {
                // The activity uses STATE_DETECT_TOO_LONG to restart its too-long timer for the
                // new action.
                callback.onStateChanged(GarraDorActivity.STATE_DETECT_TOO_LONG, actions.get(actionIndex));
            }
        } else {
            if (callback != null) {
                // Lists the files the detector wrote during the session; finished is set after the
                // callback, so no later frame is analysed.
                callback.onDetectFinished(GarraDorFiles.listDetectResults(AppContext.getContext()));
            }
            finished = true;
        }
    }
}
