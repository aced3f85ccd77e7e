/*
 * Collects one conversion run's facts and reports them once, when setResult is called, as a
 * tracker event with string and float params. start and finish time the video stage, and
 * startAudio and endAudio time the audio stage, all with elapsedRealtime, so time in deep sleep
 * counts. Total cost runs from construction of the object to setResult. Fields left unset report
 * as 0, as an empty string, or not at all.
 */
package xmg.mobilebase.av_converter.controller;

import android.os.SystemClock;

import java.util.HashMap;

import app.media.VideoCompressCodecInfo;
import log.Logger;
import media.audio.AudioMakeParams;
import track.EventTracker;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;

/**
 * Facts of one VideoConvertManager run: the stage error code, the source info, the video and
 * audio stage timings and the result. Setting the result sends them as one transcode event (the
 * same event id VideoMakerBuilder reports its failures with).
 */
public class ConvertStats {
    private static final String TAG = "ConvertStats";

    private String bizId;
    private int status;
    private int errorCode;
    private boolean started;
    private VideoCompressCodecInfo info;
    private long createTime = SystemClock.elapsedRealtime();
    private long videoStartTime;
    private long videoCost;
    private long audioStartTime;
    private long audioCost;
    private boolean mixAudio;

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setInfo(VideoCompressCodecInfo info) {
        this.info = info;
    }

    /**
     * Video stage start.
     */
    public void start() {
        videoStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Video stage end.
     */
    public void finish() {
        // Stays 0 when finish is never called; calling finish without start measures from a
        // videoStartTime of 0.
        videoCost = SystemClock.elapsedRealtime() - videoStartTime;
    }

    public void startAudio(AudioMakeParams params) {
        audioStartTime = SystemClock.elapsedRealtime();
        // mix_audio is 1 only when params are given and need mixing; null params count as no
        // mixing.
        mixAudio = params != null && params.needsMixing();
    }

    public void endAudio() {
        audioCost = SystemClock.elapsedRealtime() - audioStartTime;
    }

    /**
     * 1 success, 0 failure (with the error code of the last stage reached).
     */
    public void setResult(int result) {
        HashMap<String, String> strParams = new HashMap<>();
        HashMap<String, Float> floatParams = new HashMap<>();
        strParams.put("business_id", bizId == null ? "" : bizId);
        strParams.put("use_valritra", "0");
        floatParams.put("transcode_success", (float) result);
        // A success always reports error code 0, whatever was set; a failure reports the last
        // setError value, or 0 if none was set.
        floatParams.put("error_code", (float) (result == 1 ? 0 : errorCode));
        floatParams.put("status", (float) status);
        floatParams.put("started", started ? 1f : 0f);
        floatParams.put("mix_audio", mixAudio ? 1f : 0f);
        floatParams.put("video_cost", (float) videoCost);
        floatParams.put("audio_cost", (float) audioCost);
        // Counts from when this object was made, so it includes any time before the video stage
        // started.
        floatParams.put("total_cost", (float) (SystemClock.elapsedRealtime() - createTime));
        if (info != null) {
            // Source info keys carry the "src_" prefix; a source key equal to one set above would
            // overwrite it.
            floatParams.putAll(info.buildFloatParams("src_"));
            strParams.putAll(info.buildStringParams("src_"));
        }
        Logger.info(TAG, "result: " + strParams + ", " + floatParams);
        EventTracker.getInstance().track(new PmmParams.PmmParamsBuilder().
                setId(10633L).
                setStrParams(strParams).
                setFloatParams(floatParams).
                prepare().
                build());
    }
}
