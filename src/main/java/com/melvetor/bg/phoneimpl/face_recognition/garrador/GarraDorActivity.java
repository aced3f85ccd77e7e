/*
 * Runs a liveness check on the front camera. onCreate reads a GarraDorReq from the intent, sizes
 * the preview, asks for camera permission if needed, and binds a preview plus a GarraDorAnalyzer
 * that runs on a single-thread executor. The analyzer calls back through GarraDorCallback from
 * that executor thread, and each callback is re-posted to the main thread. There, updateState
 * changes the prompt, and a Handler timer shows a hint when one action runs past detectTimeoutMs.
 * Back press, the back icon, denied permission, a missing request and a finished detection all go
 * through sendResult, which lets only the first result reach PageEventBus.
 */
package com.melvetor.bg.phoneimpl.face_recognition.garrador;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import event.Event2;
import event.ClosePageEvent;
import event.EventListener;
import event.PageEventBus;

import com.melvetor.bg.base.util.DisplayUtils;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingType;
import com.melvetor.bg.mbasic.live_detection.LiveDetectionManager;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.R;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorAction;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorReq;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorResp;
import com.melvetor.bg.uicontroller.activity.BaseActivity;
import com.melvetor.bg.utils.BrightnessUtil;
import com.google.common.util.concurrent.ListenableFuture;

import app.garrador.GarraDorResult;
import app.toast.ToastUtil;
import garrador.GarraDorFiles;
import garrador.GarraDorLog;
import app.thread.ThreadUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.Nullable;

/**
 * Hosts the front-camera liveness check. It shows a prompt for each action and a hint when an
 * action takes too long, and posts one GarraDorResult to PageEventBus.
 */
public class GarraDorActivity extends BaseActivity implements View.OnClickListener, GarraDorCallback {
    private static final String TAG = "TMS_LIVE_DETECT";
    private static final int REQUEST_CODE_PERMISSIONS = 10;
    private static final int HANDLER_MSG_DETECT_TOO_LONG = 1;

    /**
     * UI states passed in by GarraDorAnalyzer through onStateChanged. STATE_DETECT_TOO_LONG is
     * sent when a new action starts; it only restarts the hint timer and leaves the prompt text as
     * it was.
     */
    static final int STATE_NORMAL = 1;
    static final int STATE_ACTION = 2;
    static final int STATE_DETECT_TOO_LONG = 3;
    static final int STATE_FACE_OCCLUDED = 4;

    /**
     * Fallback prompt per action value, used by loadActionTexts when the request gives no name for
     * an action; CHECK_FACE has no entry here.
     */
    private static final HashMap<Integer, Integer> actionTextResIds = new HashMap<Integer, Integer>() {
        {
            put(FaceAntiSpoofingType.BLINK.getValue(), R.string.live_detect_blink);
            put(FaceAntiSpoofingType.OPEN_MOUTH.getValue(), R.string.live_detect_open_mouth);
            put(FaceAntiSpoofingType.SHAKE.getValue(), R.string.live_detect_shake);
            put(FaceAntiSpoofingType.NOD.getValue(), R.string.live_detect_nod);
        }
    };

    /**
     * Last state applied by updateState; it starts at STATE_NORMAL and is read and written only on
     * the main thread.
     */
    private int state = STATE_NORMAL;

    private PreviewView previewView;
    private TextView tipsText;
    private TextView tooLongText;
    private ExecutorService analyzerExecutor;

    /**
     * Chooses 16:9 over 4:3 for the preview and, when true, also sets 16:9 on the analysis;
     * onCreate replaces this default from remote config before bindCamera reads it.
     */
    private boolean use16By9Ratio = true;

    /**
     * Built during construction on the main thread, so its messages run there. Its one message
     * shows the too-long hint; updateState queues it, and handleDetectFinished and onDestroy
     * remove it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == HANDLER_MSG_DETECT_TOO_LONG) {
                setTooLongVisible(true);
            }
        }
    };

    private GarraDorReq request;

    /**
     * Delay before the too-long hint appears, taken from the request, or 10000 ms when the request
     * gives zero or less.
     */
    private long detectTimeoutMs;

    /**
     * Prompt text per action value, filled once from the request by loadActionTexts and read by
     * updateState for STATE_ACTION.
     */
    private HashMap<Integer, String> actionTexts = new HashMap<>();

    private GarraDorMaskView maskView;
    /**
     * Read once at construction; when true, handleDetectFinished adds the detector's scores to the
     * response.
     */
    private boolean reportScoreEnabled = ModuleApi.get(RemoteConfigApi.class).isFlowControl("enableFaceDetectReportScore", true);

    /**
     * Set by the first sendResult call of either kind, after which later calls do nothing, so the
     * caller sees one result even when back is pressed after detection has finished.
     */
    private boolean resultSent;
    private void sendResult(boolean closed, String closeReason, ArrayList<String> resultPaths) {
        sendResult(closed, closeReason, resultPaths, null);
    }

    /**
     * A closed result carries only the reason. Otherwise the result paths and scores (null when
     * score reporting is off) go into a GarraDorResp, and the ring animation starts while the page
     * stays open.
     */
    private void sendResult(boolean closed, String closeReason, ArrayList<String> resultPaths, List<Double> occludeScoreList) {
        if (resultSent) {
            return;
        }
        if (closed) {
            PageEventBus.getInstance().dispatch(new GarraDorResult(true, closeReason));
        } else {
            PageEventBus.getInstance().dispatch(new GarraDorResult(new GarraDorResp(resultPaths, occludeScoreList)));
            startLoadingAnimation();
        }
        resultSent = true;
    }

    /**
     * Repeating the current state does nothing, so the text and timer change only on a real
     * change. Example: three NO_FACE frames in a row set the face tip once.
     */
    private void updateState(int state, FaceAntiSpoofingType type) {
        if (this.state == state) {
            return;
        }
        Log.debug(TAG, "state = %s,type = %s", state, type);
        this.state = state;
        if (state == STATE_NORMAL) {
            tipsText.setText(getResources().getString(R.string.live_detect_face_tips));
        } else if (state == STATE_ACTION) {
            tipsText.setText(actionTexts.get(type.getValue()));
        } else if (state == STATE_FACE_OCCLUDED) {
            tipsText.setText(getResources().getString(R.string.live_detect_face_occlude_tips));
        } else if (state == STATE_DETECT_TOO_LONG) {
            // a new action has started: hide the hint and restart its timer
            setTooLongVisible(false);
            handler.removeMessages(HANDLER_MSG_DETECT_TOO_LONG);
            handler.sendEmptyMessageDelayed(HANDLER_MSG_DETECT_TOO_LONG, detectTimeoutMs);
        }
    }

    /**
     * The request's own action name wins. When it is empty, the text comes from actionTextResIds,
     * except for CHECK_FACE, whose empty name is stored as it is; null entries in the list are
     * skipped.
     */
    private void loadActionTexts() {
        List<GarraDorAction> actions = request.getActions();
        if (actions != null && actions.size() > 0) {
            for (GarraDorAction action : actions) {
                if (action == null) {
                    continue;
                }
                String actionText = action.getActionName();
                if (TextUtils.isEmpty(actionText)) {
                    if (action.getAction() != FaceAntiSpoofingType.CHECK_FACE.getValue()) {
                        actionText = getResources().getString(actionTextResIds.get(action.getAction()));
                    }
                }
                actionTexts.put(action.getAction(), actionText);
            }
        }
    }

    private void initViews() {
        previewView = findViewById(R.id.viewFinder);
        // Uses the same 0.568 width factor and 96dp top as GarraDorMaskView's oval, so the
        // mask's hole lines up with the preview. Example: 1080px wide gives 613 by 817 (613*4/3).
        int binW = (int) (DisplayUtils.getScreenWidth() * 0.568);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(binW, binW * 4 / 3);
        lp.setMargins(0, DisplayUtils.dpToPx(96.0F), 0, 0);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        previewView.setLayoutParams(lp);
        tipsText = findViewById(R.id.tv_tips);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tooLongText = findViewById(R.id.tv_detect_too_long);
        maskView = findViewById(R.id.ld_mask_view);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the model is not yet loaded, it is loaded off the main thread, and the analyzer
        // drops frames until it is ready; when it is already loaded, resetActions is called
        // instead.
        if (!LiveDetectionManager.getInstance().isModelLoaded()) {
            ThreadUtil2.runOnBackground(GarraDorActivity::logInitResult);
        } else {
            LiveDetectionManager.getInstance().resetActions();
        }

        // A missing request closes the page at once with a closed result, before any layout or
        // camera setup.
        request = (GarraDorReq) (getIntent().getSerializableExtra("req"));
        if (request == null) {
            ToastUtil.showToast("req is null");
            this.sendResult(true, "req is null", null);
            Toast.makeText(GarraDorActivity.this, "参数异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_live_detect);

        initViews();

        updateState(state, null);

        // startCamera only adds a listener that runs as a later main-thread task, so
        // analyzerExecutor, use16By9Ratio and the action texts set further down are in place when
        // bindCamera runs. Without permission, the camera starts from onRequestPermissionsResult.
        if (hasCameraPermission()) {
            startCamera();
        } else {
            Log.info(TAG, "request camera permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSIONS);
        }

        // One thread runs every analyze call, so GarraDorAnalyzer's fields are used by one thread
        // at a time.
        analyzerExecutor = Executors.newSingleThreadExecutor();
        // Clears files from earlier detections in the background; GarraDorAnalyzer lists the new
        // ones once all actions pass.
        ThreadUtil2.runOnBackground(this::initDetectionContext);

        loadActionTexts();

        // Example: a request value of 0 gives 10000 ms, and 6000 gives 6000 ms.
        detectTimeoutMs = request.getDetectLongTime() > 0 ? request.getDetectLongTime() : 10000L;

        // Closes this page when ClosePageEvent names "garraDorPage". The listener unregisters
        // itself, and onDestroy unregisters it again in case the event never comes.
        resultListener = new EventListener<Event2>() {
            @Override
            public void onEvent(Event2 event) {
                if (event instanceof ClosePageEvent
                        && StringUtil.contentEquals(((ClosePageEvent) event).getPageName(), "garraDorPage")) {
                    if (!isFinishing()) {
                        finish();
                    }
                    PageEventBus.getInstance().remove(resultListener);
                }
            }
        };
        PageEventBus.getInstance().add(resultListener);

        use16By9Ratio = ModuleApi.get(RemoteConfigApi.class).isFlowControl("live_detected_use_16_9", use16By9Ratio);

        raiseBrightness();
    }

    @Override
    public void onBackPressed() {
        // Reports a closed result before the default back handling finishes the page; sendResult
        // ignores it if a result already went out.
        sendResult(true, "onBackPressed", null);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            sendResult(true, "user click back icon", null);
            finish();
        }
    }

    private void startCamera() {
        Log.info(TAG, "startCamera");

        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> bindCamera(cameraProviderFuture), ContextCompat.getMainExecutor(this));
    }

    private void bindCamera(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        Log.info(TAG, "execute listener");
        // If getting the provider fails, cameraProvider stays null and the method returns, so no
        // use case is bound and no result is sent.
        ProcessCameraProvider cameraProvider = null;
        try {
            cameraProvider = cameraProviderFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            Log.error(TAG, "cameraProviderFuture get failed", e);
        }

        if (cameraProvider == null) {
            return;
        }

        Preview preview = new Preview.Builder()
                .setTargetAspectRatio(use16By9Ratio ? AspectRatio.RATIO_16_9 : AspectRatio.RATIO_4_3)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // The analysis gets a target ratio only when 16:9 is on; otherwise CameraX uses its own
        // default.
        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder();
        if (use16By9Ratio) {
            analysisBuilder.setTargetAspectRatio(AspectRatio.RATIO_16_9);
        }

        ImageAnalysis imageAnalysis = analysisBuilder.build();
        // The analyzer is built here, so each binding starts with fresh action progress.
        imageAnalysis.setAnalyzer(analyzerExecutor, new GarraDorAnalyzer(this, request));

        CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
        try {
            // unbindAll drops earlier use cases, so only this preview and analysis stay bound to
            // this activity's lifecycle.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(GarraDorActivity.this, cameraSelector, preview, imageAnalysis);
        } catch (Exception e) {
            Log.error(TAG, "Use case binding failed:" + e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denied permission ends the page with a closed result, since detection cannot run without
        // the camera.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (hasCameraPermission()) {
                Log.info(TAG, "get camera permission success");
                startCamera();
            } else {
                Toast.makeText(GarraDorActivity.this, "已禁止授权", Toast.LENGTH_SHORT).show();
                Log.error(TAG, "camera Permissions not granted by the user");
                this.sendResult(true, "camera Permissions not granted by the user", null);
                //权限没有就，直接关闭acivitiy
                finish();
            }
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private static void logInitResult() {
        GarraDorLog.logInfo("activity create live detect init result:" + LiveDetectionManager.getInstance().loadModel());
    }

    private void initDetectionContext() {
        GarraDorFiles.clearResults(GarraDorActivity.this);
    }

    /**
     * Set in onCreate; stays null when onCreate returns early on a missing request.
     */
    private EventListener<Event2> resultListener;

    private void updateStateOnMain(int state, FaceAntiSpoofingType type) { updateState(state, type); }

    /**
     * Runs on the main thread. The too-long timer is cancelled first so the hint cannot appear
     * during loading. Scores are copied into a List; a null array or a thrown error gives an empty
     * list, which still goes into the response.
     */
    private void handleDetectFinished(ArrayList list) {
        handler.removeMessages(HANDLER_MSG_DETECT_TOO_LONG);
        if (reportScoreEnabled) {
            double[] scoreArray = null;
            try {
                scoreArray = LiveDetectionManager.getInstance().getScores();
            } catch (Throwable throwable) {
                Log.error(TAG, "getOcclusionScores exception:" + throwable.toString());
            }
            List<Double> scoreList = new ArrayList<>();
            if (scoreArray != null && scoreArray.length > 0) {
                for (double d : scoreArray) {
                    scoreList.add(d);
                }
            }
            this.sendResult(false, "", list, scoreList);
        } else {
            this.sendResult(false, "", list);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the queued hint message, the bus listener, the animation and the brightness
        // change; shutdown lets a queued analyze task finish but refuses new ones.
        handler.removeMessages(HANDLER_MSG_DETECT_TOO_LONG);
        PageEventBus.getInstance().remove(resultListener);
        stopLoadingAnimation();
        restoreBrightness();
        if (analyzerExecutor != null) {
            analyzerExecutor.shutdown();
        }
    }

    /**
     * Called on the analyzer thread. Views may only be touched on the main thread, so both
     * callbacks are re-posted there.
     */
    @Override
    public void onStateChanged(int state, FaceAntiSpoofingType type) {
        ThreadUtil2.runOnMain(() -> updateStateOnMain(state, type));
    }

    @Override
    public void onDetectFinished(ArrayList<String> resultPaths) {
        ThreadUtil2.runOnMain(() -> handleDetectFinished(resultPaths));
    }

    private ValueAnimator loadingAnimator;
    /**
     * Stopping first keeps a single animator, and a finishing page gets none. The sweep runs from
     * 0 to 360 every 5000 ms at a constant rate without end, and each value becomes the mask's
     * ring angle; for example, 1250 ms into a cycle gives 90.
     */
    private void startLoadingAnimation() {
        stopLoadingAnimation();
        if (isFinishing()) {
            return;
        }
        tipsText.setText(R.string.live_detect_loading_text);
        tooLongText.setVisibility(View.GONE);
        loadingAnimator = ValueAnimator.ofInt(0, 360);
        loadingAnimator.setDuration(5000).setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.setRepeatMode(ValueAnimator.RESTART);
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.addUpdateListener(this::onLoadingAnimationUpdate);
        loadingAnimator.start();
    }

    /**
     * Cancels the animator and sets the ring angle to -1; does nothing when no animation is
     * running.
     */
    private void stopLoadingAnimation() {
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
            loadingAnimator = null;
            maskView.setRingAngle(-1);
        }
    }

    private void onLoadingAnimationUpdate(ValueAnimator animation) {
        int ringAngle = (int) animation.getAnimatedValue();
        maskView.setRingAngle(ringAngle);
    }

    /**
     * Stays -1 until raiseBrightness reads a value. restoreBrightness writes back only values in 0
     * to 255, so a page that never raised brightness leaves it alone.
     */
    private int savedBrightness = -1;
    /**
     * Both this method and restoreBrightness read the same remote flag; brightness goes to 255
     * only when the saved value is in 0 to 255.
     */
    private void raiseBrightness() {
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("enable_live_detect_max_brightness", true)) {
            savedBrightness = BrightnessUtil.getBrightness(this);
            if (savedBrightness >= 0 && savedBrightness <= 255) {
                BrightnessUtil.setBrightness(this, 255);
            }
        }
    }

    private void restoreBrightness() {
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("enable_live_detect_max_brightness", true)) {
            if (savedBrightness >= 0 && savedBrightness <= 255) {
                BrightnessUtil.setBrightness(this, savedBrightness);
            }
        }
    }

    /**
     * Shows or hides the hint text and the mask ring together.
     */
    private void setTooLongVisible(boolean visible) {
        if (visible) {
            tooLongText.setVisibility(View.VISIBLE);
            maskView.setShowRing(true);
        } else {
            tooLongText.setVisibility(View.GONE);
            maskView.setShowRing(false);
        }
    }
}
