/*
 * Records camera video, with optional audio, into a file through a MediaMuxerManager and reports
 * how each session ended. startRecord checks in turn that no session is running, the path is
 * non-empty, the device is available and the path validator accepts the path; it then builds the
 * muxer and a soft or hardware video path, prepares the encoders and, for each audio mode,
 * prepares the audio pipeline, attaches a capture source and starts the encoders. The muxer
 * callbacks clear the recording flag, report the result and notify the caller, while release stops
 * capture and encoders. A CaptureController passes each captured packet to the audio pipeline and
 * then to a consumer that forwards it to a FrameListener when one is set.
 */
package media.recorder;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import app.listener.Listener;

import log.Logger;

import app.camera.RecordConfig;

import app.file.monitor.FilePathMonitor;

import camera.frame.FramePacket;

import java.io.File;
import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicBoolean;

import media.capture.CaptureController;
import media.capture.CaptureSource;
import media.capture.NoopCaptureSource;
import media.capture.SystemAudioCapture;

import media.encoder.AudioEncodeParams;
import media.encoder.AudioRecordPipeline;
import media.encoder.BaseVideoEncoder;
import media.encoder.EncoderListener;
import media.encoder.HwVideoEncoder;
import media.encoder.MediaEncoder;

import media.recorder2.MediaMuxerManager;

import xmg.mobilebase.androidcamera.AudioRecorder;
import xmg.mobilebase.androidcamera.CameraPreviewController;
import xmg.mobilebase.androidcamera.FrameListener;
import xmg.mobilebase.androidcamera.reporter.RecordReporter;
import xmg.mobilebase.androidcamera.sdk.AudioRecordMode;
import xmg.mobilebase.av_device_monitor.DeviceMonitor;
import xmg.mobilebase.av_device_monitor.DeviceMonitorListener;
import xmg.mobilebase.media_core_api.FlowControlShell;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadBiz;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class MediaRecorder implements AudioRecorder {
    /**
     * Config of the last session that got past path validation; reportStopInfo and release read it
     * after startRecord returns.
     */
    private RecordConfig recordConfig;
    private final CameraPreviewController cameraHost;
    private boolean softEncode;
    /**
     * Holds the hardware encoder; it reaches the camera host through encodeListener once it
     * reports itself prepared.
     */
    private BaseVideoEncoder encoderWrapper;
    private String outputPath;
    private final FilePathMonitor pathValidator;
    private AudioRecorder.RecorderCallback recordCallback;
    private final RecordReporter reporter = new RecordReporter();
    /**
     * One metrics record per recorder: reset when a new session is accepted, filled by the encoder
     * callbacks, then sent by reportStopInfo.
     */
    private final RecordReporter.RecordEvent reportInfo = new RecordReporter.RecordEvent();
    /**
     * Flow-control switch that defaults to true; when on, startRecord refuses to start while a
     * session is active.
     */
    private boolean checkStatus = FlowControlShell.getInstance().isFlowControl("ab_record_check_status_6160", true);
    private FrameListener frameCallback = null;
    private final DeviceMonitor deviceMonitor;
    /**
     * Main-thread handler used to post early failure callbacks; it is also handed to the muxer.
     */
    private HandlerWrapper handler;
    /**
     * Set true right after the busy check and before validation, then cleared on every failure
     * path and by either muxer callback.
     */
    private AtomicBoolean recording;
    private MediaMuxerManager mediaMuxer;
    /**
     * Mirrors recordConfig.isEnabled() from the last startRecord call that had a non-null config.
     */
    private AtomicBoolean audioEnabled;

    private final CaptureController audioSource;

    private AudioRecordPipeline audioPipeline;

    private Listener<FramePacket> frameConsumer;

    private final DeviceMonitorListener deviceMonitorListener;

    private final EncoderListener encodeListener;

    public MediaRecorder(CameraPreviewController host, FilePathMonitor pathValidator, String businessId) {
        this.recording = new AtomicBoolean(false);
        this.audioSource = new CaptureController();
        this.audioPipeline = new AudioRecordPipeline();
        this.audioEnabled = new AtomicBoolean(true);
        // Rewinds the buffer before delivery, so the callback reads from position 0 wherever the
        // audio pipeline (registered first) left it, and rewinds again afterwards for later
        // readers. Packets are dropped here when no FrameListener is set.
        this.frameConsumer = new Listener<FramePacket>() {
            @Override
            public void onEvent(FramePacket packet) {
                if (MediaRecorder.this.frameCallback != null) {
                    ((Buffer) packet.getBuffer()).rewind();
                    MediaRecorder.this.frameCallback.onFrameDirect(packet.getBuffer(), packet.getOffset(), packet.getSize(), packet.getType(), packet.getFlags());
                    if (packet.getBuffer() != null) {
                        MediaRecorder.this.frameCallback.onFrameBytes(packet.getBuffer().array(), packet.getOffset(), packet.getSize(), packet.getType(), packet.getFlags());
                    }
                    ((Buffer) packet.getBuffer()).rewind();
                }
            }
        };
        // Device monitor callbacks are handled by a separate class that holds this recorder.
        this.deviceMonitorListener = new RecorderMonitorCallback(this);

        this.encodeListener = new EncoderListener() {
            @Override
            public void onBlockTimeUpdate(long interval) {
                // Keeps a running maximum of input intervals; for intervals 30, 80, 50 only 30 and
                // 80 are logged, and 80 remains.
                float intervalValue = interval;
                RecordReporter.RecordEvent recordEvent = MediaRecorder.this.reportInfo;
                if (intervalValue > recordEvent.maxInputInterval) {
                    Logger.i("MediaRecorder", "onMaxIntervalEvent:" + interval);
                    recordEvent.maxInputInterval = intervalValue;
                }
            }

            @Override
            public void onEncoderReleased(MediaEncoder mediaEncoder) {
                // Only video encoders are wired to the camera host; a release detaches by passing
                // null.
                if (mediaEncoder instanceof BaseVideoEncoder) {
                    MediaRecorder.this.attachEncoder(null);
                }
            }

            @Override
            public void onEncoderPrepared(MediaEncoder mediaEncoder) {
                // The hardware encoder built in startRecord attaches itself to the camera host
                // here, so frames flow to it only after it is prepared.
                if (mediaEncoder instanceof BaseVideoEncoder) {
                    MediaRecorder.this.attachEncoder((BaseVideoEncoder) mediaEncoder);
                }
            }

            @Override
            public void onBlockDetected(int blockCount) {
                // Block counts accumulate over the session; blocks of 2 and then 3 log a total of
                // 5.
                MediaRecorder.this.reportInfo.blockTimes += blockCount;
                Logger.i("MediaRecorder", "happen block:" + blockCount + " total block:" + MediaRecorder.this.reportInfo.blockTimes);
            }
        };
        this.cameraHost = host;
        this.pathValidator = pathValidator;
        this.handler = HandlerBuilder.ofMain(ThreadBiz.QUAVEFEN).create();
        Logger.i("MediaRecorder", "new MediaRecorder@" + hashCode() + " businessId:" + businessId);
        this.reportInfo.businessId = businessId;
        // The monitor is bound to the camera device that is active when the recorder is built.
        this.deviceMonitor = new DeviceMonitor(this.cameraHost.getDeviceInfo().getActive(), "MediaRecorder", this.deviceMonitorListener);
        this.deviceMonitor.setBusinessId(businessId);
        // Registration order sets delivery order: the audio pipeline gets each packet before the
        // frame consumer.
        this.audioSource.addListener(this.audioPipeline);
        this.audioSource.addListener(this.frameConsumer);
    }

    /**
     * Result 0 means success and is the only case that reads the output file; any other value is
     * one of the failure codes from startRecord or the muxer callback.
     */
    private void reportStopInfo(int result) {
        RecordReporter.RecordEvent recordEvent = this.reportInfo;
        recordEvent.event = "stop_record";
        recordEvent.result = result;
        recordEvent.endTime = SystemClock.elapsedRealtime();
        // fps is only known once a session has reached config assignment, so early failures report
        // without it.
        if (this.recordConfig != null) {
            this.reportInfo.fps = this.recordConfig.getFrameRate();
        }
        if (result == 0) {
            this.fillFileInfo();
        }

        this.reporter.reportStopRecord(this.reportInfo);
    }

    /**
     * Reads size, duration, resolution and bitrate of the finished file into reportInfo; any
     * missing metadata makes Float.valueOf throw, which ends up in the catch, and values already
     * set stay set.
     */
    private void fillFileInfo() {
        if (TextUtils.isEmpty(this.outputPath)) return;
        Logger.i("MediaRecorder", "setRecordSuccessInfo start");
        long startTime = SystemClock.elapsedRealtime();
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(this.outputPath);
            File file = new File(this.outputPath);
            if (file.exists()) {
                // size in MiB
                this.reportInfo.fileSize = file.length() / 1048576.0f;
            } else {
                this.reportInfo.fileSize = 0.0f;
            }
            RecordReporter.RecordEvent recordEvent = this.reportInfo;
            // Metadata duration is in milliseconds, so 12500 becomes 12.5 seconds.
            recordEvent.duration = Float.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0f;
            // Written as height first, then width, e.g. "1280x720" for a 720-wide, 1280-high
            // video.
            recordEvent.videoPixel = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) + "x"
                    + mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // Bits per second divided by 1000, so 2,000,000 becomes 2000.0.
            this.reportInfo.bitrate = Float.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000.0f;
            mediaMetadataRetriever.release();
            Logger.i("MediaRecorder", "setRecordSuccessInfo end cost:" + (SystemClock.elapsedRealtime() - startTime));
            // Returning here skips the catch block; the retriever was already released on the line
            // above.
            return;
        } catch (Exception e) {
            Logger.d("MediaRecorder", "setRecordSuccessInfo error " + Log.getStackTraceString(e));
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void setRecordingStatus(boolean status) {
        Logger.i("MediaRecorder", "changeRecordingStatus " + status);
        this.recording.set(status);
    }

    /**
     * Effect and file-play modes get a capture source that produces nothing; system mode captures
     * with the session config; every other mode gets null.
     */
    private CaptureSource createAudioSource(AudioRecordMode recordMode, RecordConfig config) {
        if (recordMode == AudioRecordMode.EFFECT_RECORD_MODE || recordMode == AudioRecordMode.AUDIO_FILE_PLAY_RECORD_MODE) {
            return new NoopCaptureSource();
        }
        if (recordMode == AudioRecordMode.SYSTEM_RECORD_MODE) {
            return new SystemAudioCapture(config);
        }
        return null;
    }

    /**
     * Both branches build the same parameters from the config's sample rate, channels, bit depth
     * and bit rate.
     */
    private AudioEncodeParams createAudioConfig(AudioRecordMode recordMode, RecordConfig config) {
        if (recordMode == AudioRecordMode.EFFECT_RECORD_MODE) {
            return new AudioEncodeParams(config.getSampleRate(), config.getChannels(), config.getBitDepth(), config.getBitRate());
        }
        return new AudioEncodeParams(config.getSampleRate(), config.getChannels(), config.getBitDepth(), config.getBitRate());
    }

    /**
     * A null capture source means no audio was attached (no-audio mode or a failed start), so only
     * the encoders are stopped. Clearing mediaMuxer makes a second call skip the stop.
     */
    @Override
    public void release() {
        Logger.i("MediaRecorder", "stopRecord currentPath: " + outputPath);
        if (this.audioSource.getSource() == null) {
            if (this.mediaMuxer != null) {
                this.mediaMuxer.stopEncoders();
                Logger.i("MediaRecorder", "stop record in glsurfaceview time is 1 " + System.currentTimeMillis());
                this.mediaMuxer = null;
            }
        } else {
            // Capture is stopped and detached before the pipeline is released, so no packet
            // reaches a released pipeline.
            this.audioSource.stop();
            this.audioSource.setSource(null);
            this.audioPipeline.release();
            // recordConfig is non-null here because a source is only set after startRecord
            // assigned it.
            if (this.recordConfig.getEncodeType() != 0) {
                this.cameraHost.stopRecording();
            }
            if (this.mediaMuxer != null) {
                this.mediaMuxer.stopEncoders();
                Logger.i("MediaRecorder", "stop record in glsurfaceview time is 2 " + System.currentTimeMillis());
                this.mediaMuxer = null;
            }
        }
    }

    @Override
    public void startRecord(AudioRecordMode audioRecordMode, RecordConfig recordConfig, String videoPath, AudioRecorder.RecorderCallback audioRecordListener) {
        Logger.i("MediaRecorder", "startRecord: " + audioRecordMode + " isRecording:" + this.recording.get() + " videoPath:" + videoPath);
        // The busy check runs before reportInfo.reset, so a rejected call leaves the running
        // session's metrics intact.
        if (this.checkStatus && this.isActive()) {
            Logger.d("MediaRecorder", "startRecord fail isRecording");
            this.handler.post("MediaRecorderstartRecord", () -> {
                if (audioRecordListener != null) {
                    audioRecordListener.onProgress(1);
                }
            });
            return;
        }
        this.reportInfo.reset();
        if (recordConfig != null) {
            this.audioEnabled.set(recordConfig.isEnabled());
        }
        // Marked busy before validation so isActive reports true while the checks run.
        this.setRecordingStatus(true);
        if (TextUtils.isEmpty(videoPath)) {
            Logger.d("MediaRecorder", "empty video path ");
            this.reportStopInfo(100001);
            this.handler.post("MediaRecorderstartRecord", () -> {
                if (audioRecordListener != null) {
                    audioRecordListener.onProgress(1);
                }
            });
            Logger.i("MediaRecorder", "isRecording status to false 1");
            this.setRecordingStatus(false);
            return;
        }
        if (!this.deviceMonitor.checkAvailable()) {
            this.reportStopInfo(100002);
            this.handler.post("MediaRecorderstartRecord", () -> {
                if (audioRecordListener != null) {
                    audioRecordListener.onProgress(2);
                }
            });
            Logger.i("MediaRecorder", "isRecording status to false 2");
            this.setRecordingStatus(false);
            return;
        }
        if (this.pathValidator != null && !this.pathValidator.isPathValid(videoPath)) {
            this.reportStopInfo(100003);
            this.handler.post("MediaRecorderstartRecord", () -> {
                if (audioRecordListener != null) {
                    audioRecordListener.onProgress(3);
                }
            });
            Logger.i("MediaRecorder", "isRecording status to false 3");
            this.setRecordingStatus(false);
            return;
        }
        this.recordCallback = audioRecordListener;
        // AUTO is treated as system capture, so AUTO and SYSTEM take the same path below.
        AudioRecordMode effectiveMode = audioRecordMode == AudioRecordMode.AUTO_RECORD_MODE ? AudioRecordMode.SYSTEM_RECORD_MODE : audioRecordMode;
        Logger.i("MediaRecorder", "audioRecordMode: " + effectiveMode);
        CaptureSource captureSource = this.createAudioSource(effectiveMode, recordConfig);
        Logger.i("MediaRecorder", "isSoft " + this.softEncode + " muxer type " + recordConfig.getMuxerType() + " audio mode: " + effectiveMode + " audio capture: " + captureSource);
        this.recordConfig = recordConfig;
        this.outputPath = videoPath;
        this.cameraHost.setTargetFps(recordConfig.getFrameRate());
        if (this.cameraHost.getRenderState() != null) {
            this.cameraHost.getRenderState().setFrameRate(this.recordConfig.getFrameRate());
        }
        try {
            int metadataMode;
            // Metadata mode is 0 only when there is no metadata and muxer type is not 1; empty
            // metadata with muxer type 1 still gives 1.
            if (TextUtils.isEmpty(recordConfig.getMetadata()) && recordConfig.getMuxerType() != 1) {
                metadataMode = 0;
            } else {
                Logger.i("MediaRecorder", "has metadata: " + recordConfig.getMetadata());
                metadataMode = 1;
            }
            this.mediaMuxer = new MediaMuxerManager(this.outputPath, recordConfig.getJpegQuality(), metadataMode, false, this.handler, recordConfig.getMetadata());
            // The callback reads the recordCallback field when it fires, so it notifies whichever
            // listener the latest accepted startRecord stored.
            this.mediaMuxer.setMuxerCallback(new MediaMuxerManager.MuxerCallback(){

                @Override
                public void onFailed() {
                    Logger.i("MediaRecorder", "onFinishMediaMutex isRecording status to false 5");
                    MediaRecorder.this.setRecordingStatus(false);
                    // Muxer failure reports 100004 and sends progress 2, the same code as an
                    // unavailable device.
                    MediaRecorder.this.reportStopInfo(100004);
                    if (recordCallback != null) {
                        recordCallback.onProgress(2);
                    }
                }

                @Override
                public void onFinished() {
                    Logger.i("MediaRecorder", "onFinishMediaMutex isRecording status to false 4");
                    MediaRecorder.this.setRecordingStatus(false);
                    MediaRecorder.this.reportStopInfo(0);
                    if (recordCallback != null) {
                        recordCallback.onReady();
                    }
                }
            });
            this.reportInfo.isSoftCodec = this.softEncode;
            // In soft mode the camera host records straight into the muxer; otherwise a hardware
            // encoder is built and joins through encodeListener.
            if (this.softEncode) {
                this.cameraHost.startRecording(this.recordConfig, this.recordConfig.getResolution(), this.mediaMuxer);
            } else {
                this.encoderWrapper = new HwVideoEncoder(this.mediaMuxer, this.encodeListener, this.recordConfig, this.recordConfig.getResolution());
            }
            // Encoders must prepare before any audio is set up; a failure reports 100005 and no
            // capture is started.
            if (this.mediaMuxer.prepareEncoders()) {
                Logger.i("MediaRecorder", "startRecord encode type: " + recordConfig.getEncodeType() + " bit rate: " + recordConfig.getVideoBitRate() + "frame rate: " + recordConfig.getFrameRate() + "video size: " + recordConfig.getResolution());
            } else {
                Logger.d("MediaRecorder", "mediaMuxer prepare fail");
                this.reportStopInfo(100005);
                this.handler.post("MediaRecorderstartRecord", () -> {
                    if (audioRecordListener != null) {
                        audioRecordListener.onProgress(3);
                    }
                });
                Logger.i("MediaRecorder", "isRecording status to false 6");
                this.setRecordingStatus(false);
                return;
            }
        } catch (Exception e) {
            Logger.d("MediaRecorder", "startRecord failed " + Log.getStackTraceString(e));
            if (this.recordCallback != null) {
                this.recordCallback.onProgress(1);
            }
            Logger.i("MediaRecorder", "isRecording status to false 7");
            this.setRecordingStatus(false);
            return;
        }
        // In each audio branch the pipeline is prepared first, then the source is set and started,
        // and the encoders start last; prepare failure reports 100007 here and 100008 in the
        // branches below.
        if (effectiveMode == AudioRecordMode.EFFECT_RECORD_MODE) {
            AudioEncodeParams audioEncodeParams = this.createAudioConfig(effectiveMode, this.recordConfig);
            boolean prepared = this.audioPipeline.prepare(effectiveMode, audioEncodeParams, recordConfig.getEffectiveSpeed(), this.mediaMuxer);
            if (prepared) {
                this.audioSource.setSource(captureSource);
                this.audioSource.start();
                this.mediaMuxer.startEncoders();
                return;
            }
            Logger.d("MediaRecorder", "init record failed 3");
            this.reportStopInfo(100007);
            this.handler.post("MediaRecorderstartRecord", () -> {
                if (audioRecordListener != null) {
                    audioRecordListener.onProgress(3);
                }
            });
            Logger.i("MediaRecorder", "isRecording status to false 9");
            this.setRecordingStatus(false);
            return;
        }
        if (effectiveMode == AudioRecordMode.AUDIO_FILE_PLAY_RECORD_MODE) {
            AudioEncodeParams audioEncodeParams = this.createAudioConfig(effectiveMode, this.recordConfig);
            boolean prepared = this.audioPipeline.prepare(effectiveMode, audioEncodeParams, recordConfig.getEffectiveSpeed(), this.mediaMuxer);
            if (prepared) {
                this.audioSource.setSource(captureSource);
                this.audioSource.start();
                this.mediaMuxer.startEncoders();
                return;
            }
            Logger.d("MediaRecorder", "init record failed 2");
            this.reportStopInfo(100008);
            this.handler.post("MediaRecorderstartRecord", () -> {
                if (audioRecordListener != null) {
                    audioRecordListener.onProgress(3);
                }
            });
            Logger.i("MediaRecorder", "isRecording status to false 9");
            this.setRecordingStatus(false);
            return;
        }
        // No-audio mode never sets a capture source, so release later takes its muxer-only branch.
        if (effectiveMode == AudioRecordMode.NO_AUDIO_MODE) {
            this.mediaMuxer.startEncoders();
            return;
        }
        // Remaining modes, including AUTO mapped to SYSTEM, use the source built by
        // createAudioSource.
        AudioEncodeParams audioEncodeParams = this.createAudioConfig(effectiveMode, this.recordConfig);
        boolean prepared = this.audioPipeline.prepare(effectiveMode, audioEncodeParams, recordConfig.getEffectiveSpeed(), this.mediaMuxer);
        if (prepared) {
            this.audioSource.setSource(captureSource);
            this.audioSource.start();
            this.mediaMuxer.startEncoders();
            return;
        }
        Logger.d("MediaRecorder", "init record failed 3");
        this.reportStopInfo(100008);
        this.handler.post("MediaRecorderstartRecord", () -> {
            if (audioRecordListener != null) {
                audioRecordListener.onProgress(3);
            }
        });
        Logger.i("MediaRecorder", "isRecording status to false 10");
        this.setRecordingStatus(false);
        return;
    }

    /**
     * Passing null detaches the current video encoder from the camera host.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void attachEncoder(BaseVideoEncoder encoder) {
        this.cameraHost.setVideoCodec(encoder);
    }

    /**
     * Reflects the flag set by startRecord and cleared by failures and muxer callbacks, not the
     * muxer's own state.
     */
    @Override
    public boolean isActive() {
        return this.recording.get();
    }
}
