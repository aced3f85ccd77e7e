/*
 * Exposes WavRecorder to Flutter over a method channel. startWavRecord checks permissions, starts
 * recording and schedules an auto-stop on the BackgroundExecutor. stopWavRecord stops recording,
 * cancels that pending task and returns the duration and file path. Two more methods report
 * whether recording is active and whether permissions are granted. The stop logic and the
 * auto-stop scheduling are synchronized on the plugin, so the delayed task and a channel call
 * cannot run a stop at the same time. onEnd cancels any pending auto-stop.
 */
package com.melvetor.bg.flutterplugin.audio_recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import app.activity.ActivityStarter;
import listener.TimeListener;

import com.melvetor.bg.base.util.ActivityUtils;
import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.utils.MethodCallParser;
import app.thread.BackgroundExecutor;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class WavRecorderPlugin implements MethodChannel.MethodCallHandler, TimeListener {

    private final WavRecorder recorder = new WavRecorder();
    private ActivityStarter activityHolder;

    public WavRecorderPlugin(ActivityStarter holder) {
        this.activityHolder = holder;
    }

    /**
     * Returns without registering if the engine, its DartExecutor or the messenger is null.
     * Otherwise it installs a new plugin as handler and then calls onBegin with the engine's hash.
     */
    public static void register(ActivityStarter activityHolder, FlutterEngine engine) {
        if (engine == null) {
            return;
        }

        if (engine.getDartExecutor() == null) {
            return;
        }

        if (engine.getDartExecutor().getBinaryMessenger() == null) {
            return;
        }

        final MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.xunmeng.tms/flutter_wav_recorder");
        WavRecorderPlugin flutterWavRecorderPlugin = new WavRecorderPlugin(activityHolder);
        channel.setMethodCallHandler(flutterWavRecorderPlugin);
        flutterWavRecorderPlugin.onBegin(engine.hashCode());
    }

    private final static String TAG = "FlutterWavRecorderPlugin";

    private boolean startRecording() {
        try {
            // Clearing lastResult first drops the previous recording's result as soon as a new
            // start is tried, whether or not the start succeeds.
            lastResult = null;
            return recorder.tryStart();
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "start failed! ", e);
        }

        return false;
    }

    RecordResult lastResult;

    /**
     * Returns true only when the recorder produced a result; then lastResult is replaced and the
     * pending auto-stop is cancelled. If nothing was recording it returns false and leaves
     * lastResult as it was.
     */
    private synchronized boolean stopRecording() {
        try {
            RecordResult stopped = recorder.stop();
            if (stopped != null) {
                lastResult = stopped;
                cancelAutoStop();
            }

            return stopped != null;
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "stop failed! ", e);
        }

        return false;
    }

    /**
     * The pending auto-stop task, or null; it is read and written only under this plugin's lock.
     */
    Runnable stopTask;

    synchronized void cancelAutoStop() {
        if (stopTask != null) {
            BackgroundExecutor.getInstance().remove(stopTask);
            stopTask = null;
        }
    }

    private static final String UNSAFE_CHECK_OP_PERMISSION = "unsafe_check_op_permission";
    private static final String CHECK_BRIVAVIO_OP_PERMISSION_DIRECT = "check_brivavio_op_permission";

    /**
     * Returns true without any check unless remote config turns op checks on: the unsafe flag
     * (default off) on any device, or the BRIVAVIO flag (default on) where RomUtil.isBrivavio() holds.
     */
    boolean hasPermission(Context context, String permission) {
        boolean checkOpPermission = ModuleApi.get(RemoteConfigApi.class).isFlowControl(UNSAFE_CHECK_OP_PERMISSION, false)
            || (RomUtil.isBrivavio() && ModuleApi.get(RemoteConfigApi.class).isFlowControl(CHECK_BRIVAVIO_OP_PERMISSION_DIRECT, true));
        if (checkOpPermission) {
            return ActivityUtils.checkOpPermission(context, permission);
        }
        return true;
    }

    /**
     * Cancels any earlier task first, so at most one auto-stop is ever pending. Example:
     * maxSeconds 60 gives a delay of 60 * 1000 = 60000 ms. When the task runs, stopRecording calls
     * cancelAutoStop, which clears stopTask.
     */
    synchronized void scheduleAutoStop(int maxSeconds) {
        cancelAutoStop();

        stopTask = new Runnable() {
            @Override
            public void run() {
                stopRecording();
            }
        };

        BackgroundExecutor.getInstance().postDelayed(stopTask, 1000L * maxSeconds);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "startWavRecord": {
                Log.info(TAG, "Start");
                Activity activity = activityHolder.getActivity();
                boolean hasAudioOpPermission = hasPermission(activity, Manifest.permission.RECORD_AUDIO);
                boolean hasWriteOpPermission = hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // If either check fails, the call replies with error code "-1" and details
                // "noPermission" before any recording starts.
                if (!hasAudioOpPermission || !hasWriteOpPermission) {
                    Log.error(TAG, "start no permission, hasAudioOpPermission=%s, hasWriteOpPermission=%s", hasAudioOpPermission, hasWriteOpPermission);
                    result.error("-1", "start error", "noPermission");
                    return;
                }
                // Defaults to 60 seconds when Dart passes no maxSeconds.
                int maxSeconds = MethodCallParser.getIntArgument(call, "maxSeconds", 60);

                boolean success = startRecording();
                Log.info(TAG, "start success=%s", success);
                if (!success) {
                    result.error("-1", "start error", "");
                    // Runs after the error reply. If tryStart already cleared the recorder, this
                    // returns false and changes nothing.
                    stopRecording();
                    return;
                }
                scheduleAutoStop(maxSeconds);
                result.success(null);
                return;
            }
            case "stopWavRecord": {
                Log.info(TAG, "Stop");
                boolean success = stopRecording();
                Log.info(TAG, "stop success=%s", success);
                // This errors when nothing was recording, for example after the auto-stop already
                // ran. The details carry errorName from the last failed start, which is empty if
                // no start has failed.
                if (!success || recorder.hasError) {
                    result.error("-1", "stop error", recorder.errorName);
                    return;
                }

                HashMap<String, Object> res = new HashMap<>();
                // After a successful stop lastResult has just been set, so the map holds the
                // duration in milliseconds and the file path.
                if (lastResult != null) {
                    res.put("duration", lastResult.duration);
                    res.put("path", lastResult.path);
                }
                result.success(res);
                return;
            }
            case "isWavRecord": {
                Log.info(TAG, "Get isWavRecording");
                result.success(recorder.isRecording());
                return;
            }
            // The reply is true only when both manifest permissions are granted and both op checks
            // pass. The op checks pass unconditionally while remote config leaves them off.
            case "hasPermissions": {
                Log.info(TAG, "Get hasPermissions");
                Context context = activityHolder.getActivity();
                PackageManager packageManager = context.getPackageManager();
                int storageResult = packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName());
                int recordAudioResult = packageManager.checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName());
                boolean granted = storageResult == PackageManager.PERMISSION_GRANTED && recordAudioResult == PackageManager.PERMISSION_GRANTED;

                boolean hasFileOpPermission = hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean hasRecordAudioOpPermission = hasPermission(context, Manifest.permission.RECORD_AUDIO);
                boolean grantedOp = hasFileOpPermission && hasRecordAudioOpPermission;
                result.success(granted && grantedOp);
                return;
            }
            default:
                result.notImplemented();
        }
    }


    @Override
    public void onBegin(long timestamp) {
    }

    /**
     * This cancels only the scheduled auto-stop; a recording already running keeps going until
     * stopWavRecord is called.
     */
    @Override
    public void onEnd(long timestamp) {
        cancelAutoStop();
    }
}
