/*
 * Bridges Flutter method-channel calls to native face liveness detection, ID-card OCR and
 * security-check singletons. Setup methods forward to each singleton's init or prepare call.
 * Page-opening methods start an activity and answer the channel Result either through a
 * PageEventBus listener (liveness) or an activity-result callback (ID card). Picture OCR runs
 * detection on a given file path and posts its reply through ThreadUtil2. Every reply is an
 * OpenNativePageForResultResp sent through result.success, with code 1 for cancel, 2 for launch or
 * recognition failure, 3 for missing input and 99 for other failures.
 */
package com.melvetor.bg.phoneimpl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.activity.ActivityStarter;
import app.idcard.IdCardOcrManager;
import app.garrador.GarraDorResult;
import app.yuv.MultiResultOcrAlgorithm;
import app.yuv.SingleResultOcrAlgorithm;

import decoder.EfficacyDecoder;
import decoder.ZbarDecoder;

import event.Event2;
import event.EventListener;
import event.PageEventBus;

import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingType;
import com.melvetor.bg.flutterplugin.opennativepageforresult.OpenNativePageForResultResp;
import com.melvetor.bg.idcardocr.TmsIdentityResult;
import com.melvetor.bg.mbasic.live_detection.LiveDetectionManager;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.ocr.TmsOcr;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.GarraDorActivity;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.GarraDorAnalyzer;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorAction;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorReq;
import com.melvetor.bg.phoneimpl.idcardocr.IdCardOcrActivity;
import com.melvetor.bg.phoneimpl.idcardocr.model.IdCardOcrResp;
import com.melvetor.bg.security.checktask.BaseCheckTask;
import com.google.gson.Gson;

import security.SecurityChecker;
import security.SecurityInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import garrador.GarraDorLog;

import flutter.feature.FeatureHost;
import flutter.feature.FeatureDefaults;

import app.thread.ThreadUtil2;

import xmg.mobilebase.ai.interfaces.ocr.bean.OcrStatus;

public class PhoneFeature implements FeatureHost {
    /**
     * Holds the listener for the most recent live-detect call. Each call to startGarraDor
     * replaces it.
     */
    EventListener<Event2> eventListener;

    @Override
    public void initGarraDor() {
        // The model load runs inside the log call, so its outcome is only written to the log and
        // never returned to the caller.
        GarraDorLog.logInfo("application create live detect init result:" + LiveDetectionManager.getInstance().loadModel());
    }

    @Override
    public void initIdCardOcr(android.app.Application app) {
        // As with the liveness model, the init result is only logged; a failed init is not
        // reported back.
        Log.d("IdCardOcrManager", "almighty init :" + IdCardOcrManager.getInstance().init(app));
    }

    public int getVersionCode() {
        // Returns a fixed constant; nothing here reads it from the installed package.
        return 100360;
    }

    @Override
    public String getTag() {
        return "PhoneFeature";
    }

    @Override
    public void reportXmgIdNoResult() {
        // Records a fixed value under a fixed key through BaseCheckTask's static store.
        BaseCheckTask.putResult("refreshPddIdNotResult2", "notResult");
    }

    @Override
    public void initTmsOcr(AssetManager am, boolean hack) {
        // the flag argument is ignored; preparation always runs with true
        TmsOcr.getInstance().prepare(am, true);
    }

    @Override
    public void log(String tag) {
        // Delegates to the shared default implementation, passing this host as its first argument.
        FeatureDefaults.log(this, tag);
    }

    @Override
    public void initScanSdk() {
        TmsOcr.getInstance().logInit();
    }

    @Override
    public void setGarraDorFps(int fpsIgnore) {
        // Writes a static field, so the value is shared by the whole process rather than set per
        // page.
        GarraDorAnalyzer.debugFpsIgnore = fpsIgnore;
    }

    @Override
    public @Nullable
    MultiResultOcrAlgorithm getFeatureIAlgorithmFlow() {
        // Each call builds a new decoder, so this never returns null despite the annotation.
        return new EfficacyDecoder();
    }

    @Override
    public @Nullable
    SingleResultOcrAlgorithm getFeatureZbarFlow(List<Integer> ignore) {
        // The caller's list is handed to the new ZbarDecoder.
        return new ZbarDecoder( ignore);
    }

    @Override
    public void testIdCardOcrPage(@NonNull Context context) {
        Intent intent = new Intent(context, IdCardOcrActivity.class);
        // Sets the same flag as openIdCardOcrPage but passes no flutterOpenPageParams.
        intent.putExtra("fromFlutter", true);
        context.startActivity(intent);
    }

    @Override
    public void openGarraDorPage(@NonNull ActivityStarter starter, @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Intent intent = new Intent(starter.getActivity(), GarraDorActivity.class);
        final GarraDorReq garraDorReq;
        // A missing argument, or JSON that parses to null, leaves the request null; that case is
        // answered with code 3 before any listener is registered or page started.
        if (call.hasArgument("flutterOpenPageParams")) {
            String req = call.<String>argument("flutterOpenPageParams");
            garraDorReq = new Gson().fromJson(req, GarraDorReq.class);
        } else {
            garraDorReq = null;
        }
        if (garraDorReq == null) {
            result.success(OpenNativePageForResultResp.error("req is null", 3).result());
            return;
        }
        intent.putExtra("req", garraDorReq);
        // Assigning the field only replaces the reference; a listener from an earlier call stays
        // on the bus until it receives its own result.
        eventListener = new EventListener<Event2>() {
            // Kept per listener, so this call's one Result is answered at most once and an
            // earlier call's reply cannot block it.
            private boolean resultDelivered;

            @Override
            public void onEvent(Event2 event) {
                // Other event types are ignored and the listener stays registered.
                if (event instanceof GarraDorResult) {
                    GarraDorResult garraDorResult = (GarraDorResult) event;
                    // only the first result is delivered back to Flutter
                    if (resultDelivered) return;
                    OpenNativePageForResultResp resp;
                    // GarraDorActivity sets this flag when the page is closed without a result.
                    if (garraDorResult.isCancelled()) {
                        // For example, a cancelled result with message "timeout" is sent as error
                        // "canceled timeout" with code 1.
                        resp = OpenNativePageForResultResp.error("canceled " + garraDorResult.getMessage(), 1);
                    } else if (garraDorResult.getResponse() != null) {
                        resp = OpenNativePageForResultResp.success(garraDorResult.getResponse());
                    } else {
                        resp = OpenNativePageForResultResp.error("filePathList is null", 99);
                    }
                    // Errors are also sent through success, so the Flutter side must tell them
                    // apart by the response code.
                    result.success(resp.result());
                    resultDelivered = true;
                    // Removing itself stops further bus events; the flag still covers any event
                    // delivered before the removal takes effect.
                    PageEventBus.getInstance().remove(this);
                }
            }
        };
        // Registering before the page starts means a result posted by the page cannot arrive while
        // no listener exists.
        PageEventBus.getInstance().add(eventListener);
        starter.getActivity().startActivity(intent);
    }

    @Override
    public void testGarraDorPage(@NonNull Context context) {
        Intent intent = new Intent(context, GarraDorActivity.class);
        // Builds a fixed request with no Flutter caller; no listener is registered, so any result
        // the page posts is not answered by this method.
        GarraDorReq req = new GarraDorReq();
        req.setBizType("test");
        req.setSignStr("");
        req.setScene(0);
        req.setPicCount(3);
        req.setFpsIgnore(12);

        List<GarraDorAction> list = new ArrayList<>();
        list.add(new GarraDorAction(FaceAntiSpoofingType.BLINK.getValue(), ""));
        list.add(new GarraDorAction(FaceAntiSpoofingType.OPEN_MOUTH.getValue(), ""));
        list.add(new GarraDorAction(FaceAntiSpoofingType.NOD.getValue(), ""));
        list.add(new GarraDorAction(FaceAntiSpoofingType.SHAKE.getValue(), ""));
        req.setActions(list);
        intent.putExtra("req", req);
        context.startActivity(intent);
    }

    @Override
    public void openIdCardOcrPage(@NonNull ActivityStarter platformImpl, @NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        Intent intent = new Intent(platformImpl.getActivity(), IdCardOcrActivity.class);
        intent.putExtra("fromFlutter", true);
        if (methodCall.hasArgument("flutterOpenPageParams")) {
            // The parameters are forwarded as a raw string; the activity does the parsing.
            intent.putExtra("flutterOpenPageParams", (String) methodCall.argument("flutterOpenPageParams"));
        }
        try {
            // Results come back through onIdCardActivityResult; if the launch throws, the
            // exception text is sent with code 2, so the Result is still answered.
            platformImpl.startActivityForResult(intent, (requestCode, resultCode, data) -> onIdCardActivityResult(result, requestCode, resultCode, data));
        } catch (Exception e) {
            result.success(OpenNativePageForResultResp.error(e.toString(), 2).result());
        }
    }

    @Override
    public void refreshPayToken(SecurityInfo reporter, Context context, boolean load) {
        // The reporter is set before checks start, so the checks begun by startChecks already see
        // it.
        SecurityChecker.getInstance().setReporter(reporter);
        SecurityChecker.getInstance().startChecks(context, load);
    }

    public void startSingleSecurityCheck(Context context, boolean isLoopCheck) {
        SecurityChecker.getInstance().startSingleCheck(context, isLoopCheck);
    }

    public void flushSecurityChecks() {
        SecurityChecker.getInstance().flush();
    }

    @Override
    public void onLocationMock(Location location) {
        // Hands the location to the security checker, which schedules its own report.
        SecurityChecker.getInstance().scheduleLocationReport(location);
    }

    @Override
    public boolean isSecurityCheck() {
        return SecurityChecker.getInstance().isStarted();
    }

    @Override
    public void openPicOcrPage(@NonNull ActivityStarter starter, @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String picPath = call.<String>argument("picPath");
        // isEmpty treats null and "" alike, so a missing picPath gets code 3 with an empty
        // IdCardOcrResp as data.
        if (TextUtils.isEmpty(picPath)) {
            OpenNativePageForResultResp err = OpenNativePageForResultResp.error("图片为空", 3);
            err.setData(new IdCardOcrResp());
            // The error reply goes through ThreadUtil2 rather than inline, the same way
            // handleOcrResult sends its replies.
            ThreadUtil2.post(() -> replyPicError(result, err));
        } else {
            // detectOnce reports through the callback, and handleOcrResult turns that result into
            // the channel reply.
            IdCardOcrManager.getInstance().detectOnce(starter.getActivity(), picPath, ocrResult -> handleOcrResult(picPath, result, ocrResult));
        }
    }

    @Override
    public int getSecurityReportGroupId() {
        return FeatureDefaults.getSecurityReportGroupId(this);
    }

    @Override
    public void startListenUsbAdb(Context context, boolean isXmg) {
        FeatureDefaults.startListenUsbAdb(this, context, isXmg);
    }

    @Override
    public void stopListenUsbAdb() {
        FeatureDefaults.stopListenUsbAdb(this);
    }

    private static void onIdCardActivityResult(MethodChannel.Result result, int requestCode, int resultCode, Intent data) {
        // Both extras are read up front; either may be null, and the branches below handle that.
        String errorMsg = data.getStringExtra("errorMsg");
        String flutterOpenPageReturnParams = data.getStringExtra("flutterOpenPageReturnParams");
        OpenNativePageForResultResp resp;
        // Any non-OK code becomes an error: code 1 only when errorMsg is exactly "cancel",
        // otherwise 99.
        if (resultCode != Activity.RESULT_OK) {
            int code = 99;
            if (TextUtils.equals("cancel", errorMsg)) {
                code = 1;
            }
            resp = OpenNativePageForResultResp.error(errorMsg, code);
            // For example, RESULT_CANCELED with errorMsg "cancel" and return params gives error
            // code 1 carrying those params as data; any other message drops the params.
            if (TextUtils.equals("cancel", errorMsg) && flutterOpenPageReturnParams != null) {
                resp.setData(flutterOpenPageReturnParams);
            }
        } else {
            // An OK result without return params is still treated as a failure, with code 99.
            if (flutterOpenPageReturnParams != null) {
                resp = OpenNativePageForResultResp.success(flutterOpenPageReturnParams);
            } else {
                resp = OpenNativePageForResultResp.error("stringExtra is null", 99);
            }
        }
        result.success(resp.result());
    }

    private static void handleOcrResult(String picPath, MethodChannel.Result result, TmsIdentityResult ocrResult) {
        // On success, the recognized name and ID number are copied, along with the source path,
        // and hasCard is set.
        if (IdCardOcrManager.isSuccess(ocrResult)) {
            //识别成功
            IdCardOcrResp idCardOcrResponse = new IdCardOcrResp();
            idCardOcrResponse.idName = ocrResult.getName().getValue();
            idCardOcrResponse.idNumber = ocrResult.getId().getValue();
            idCardOcrResponse.picPath = picPath;
            idCardOcrResponse.hasCard = true;
            OpenNativePageForResultResp success = OpenNativePageForResultResp.success(idCardOcrResponse);
            ThreadUtil2.post(() -> replySuccess(result, success));
        } else {
            OpenNativePageForResultResp err = OpenNativePageForResultResp.error(IdCardOcrManager.getFailureMessage(ocrResult), 2);
            IdCardOcrResp ocrResp = new IdCardOcrResp();
            // A non-null result whose status is not NO_RESULT means a card was found but not read,
            // so hasCard is set; a null result or NO_RESULT leaves it at the IdCardOcrResp
            // default.
            if (ocrResult != null && ocrResult.getStatus() != OcrStatus.NO_RESULT) {
                ocrResp.hasCard = true;
            }
            err.setData(ocrResp);
            ThreadUtil2.post(() -> replyFailure(result, err));
        }
    }

    /**
     * Each reply helper sends the response map as a success payload; the response code carries the
     * outcome.
     */
    private static void replyPicError(MethodChannel.Result result, OpenNativePageForResultResp err) {
        result.success(err.result());
    }

    private static void replySuccess(MethodChannel.Result result, OpenNativePageForResultResp success) {
        result.success(success.result());
    }

    private static void replyFailure(MethodChannel.Result result, OpenNativePageForResultResp err) {
        result.success(err.result());
    }
}
