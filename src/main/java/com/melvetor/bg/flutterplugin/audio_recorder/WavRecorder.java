/*
 * Records microphone audio to a new WAV file in the cache directory through omrecorder and reports
 * how long it ran and where the file is. tryStart creates and starts a recorder, and stop ends it
 * and packs the elapsed time and path into a RecordResult. The recorder field is the only sign of
 * an active recording: it is set by a successful start and cleared by a successful stop or a
 * failed start. The file path is kept in a static field, so every instance shares the path of the
 * most recent start.
 */
package com.melvetor.bg.flutterplugin.audio_recorder;

import android.os.SystemClock;

import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.io.File;

import omrecorder.AudioChunk;
import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;

public class WavRecorder {
    public String lastMessage = "";
    public boolean hasError = false;
    public String errorName = "";
    Recorder recorder;

    /**
     * Static, so a start on any WavRecorder instance overwrites the path that stop reports for all
     * of them.
     */
    private static String filePath;
    /**
     * elapsedRealtime at start, used as the base for the duration that stop reports.
     */
    long startTime = 0;

    private boolean startRecording() {
        // The sample rate comes from remote config and defaults to 16000 Hz when the key is
        // absent.
        int sampleRateInHz = ModuleApi.get(RemoteConfigApi.class).getInt("common.wav_record_sample_rate", 16000);
        final PullableSource.Default preset = new PullableSource.Default(new AudioRecordConfig.Default(1, 2, 16, sampleRateInHz));
        // The file name carries the wall-clock millisecond time, so successive recordings get
        // separate files unless two start in the same millisecond.
        String fileName = "wav-" + System.currentTimeMillis() + ".wav";
        File file = new File(DirUtil.getDir("cache", true), fileName);
        filePath = file.getAbsolutePath();
        // Pulled chunks are not inspected here; the listener only satisfies the transport
        // constructor.
        PullTransport.OnAudioChunkPulledListener eventListener = new PullTransport.OnAudioChunkPulledListener() {
            @Override
            public void onAudioChunkPulled(AudioChunk event) {

            }
        };
        recorder = OmRecorder.wav(new PullTransport.Default(preset, eventListener), file);
        // startTime is taken before the recorder actually starts, so the reported duration
        // includes its start-up time.
        startTime = SystemClock.elapsedRealtime();
        recorder.startRecording();
        Log.info(TAG, "startRecording success mFilePath=" + filePath);
        return true;
    }

    private final static String TAG = "WavRecorder";


    /**
     * Any exception returns false and stores its class name in errorName. recorder is stopped and
     * cleared if the failure came after it was created.
     */
    public boolean tryStart() {
        try {
            return startRecording();
        } catch (Exception e) {
            errorName = e.getClass().getName();
            Log.errorWithThrowable(TAG, "startRecording failed!", e);
            if (recorder != null) {
                try {
                    recorder.stopRecording();
                } catch (Exception ignored) {
                }
                recorder = null;
            }
        }
        return false;
    }

    /**
     * Returns null when no recorder is active or when stopping throws. recorder is cleared only
     * after recorder.stopRecording() returns. Example: start at 1000 ms and stop at 6500 ms give a duration of
     * 5500.
     */
    public RecordResult stop() {
        RecordResult result = null;
        try {
            if (recorder != null) {
                long duration = SystemClock.elapsedRealtime() - startTime;
                recorder.stopRecording();
                recorder = null;
                result = new RecordResult();
                result.duration = duration;
                result.path = filePath;
                Log.info(TAG, "stopRecording success result=" + result);
            }

        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "stop failed! ", e);
        }
        return result;
    }

    /**
     * Stays true if stopRecording throws in stop, because recorder is cleared only after a clean
     * stop.
     */
    public boolean isRecording() {
        return recorder != null;
    }
}
