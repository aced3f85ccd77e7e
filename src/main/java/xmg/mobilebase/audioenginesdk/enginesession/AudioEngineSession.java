/*
 * Process-wide audio session that bridges Android capture and playback with native code. Playback
 * pulls PCM from native through onAudioRenderData. While capture runs, each rendered block also
 * goes to inputAudioFromOtherSource, which resamples it to the capture format if needed and queues
 * it in a circular buffer; getOtherSourceAudioData then hands it out as far-end reference data.
 * Captured blocks reach native through onDataOri and onDataMixed. The VoIP, AEC and mixing flags
 * are set by startCapture, startRender, startLinkLive and their stop methods, and the getters read
 * them back.
 */
package xmg.mobilebase.audioenginesdk.enginesession;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import log.Logger;

import se.AudioEngineCallbackHost;

import te.AecProcessor;
import te.SpeakerController;
import te.CaptureConfig.CaptureConfigBuilder;

import ue.AudioFrame;
import ue.AudioFrameListener;

import xmg.mobilebase.audio_engine_interface.AudioEngineInterfaceRegistry;
import xmg.mobilebase.audioenginesdk.AEAudioResampler;
import xmg.mobilebase.audioenginesdk.AudioEngineAPI;
import xmg.mobilebase.audioenginesdk.AudioEngineCallback;
import xmg.mobilebase.audioenginesdk.AudioRender;
import xmg.mobilebase.audioenginesdk.CircularBuffer;
import xmg.mobilebase.audioenginesdk.recorder.AudioCapture2;

/**
 * 单例类
 */

@SuppressLint("MissingPermission")
public class AudioEngineSession implements AudioEngineCallback {
    private final static String TAG = "audio_engine_ses";

    private  static AudioEngineSession _instance = null;

    /**
     * Capture scene level: setAeCapScene only raises it, setAeCapturingSceneForce sets any value,
     * and stopCapture resets it to 0.
     */
    private int aeCapturingScene = 0;

    /**
     * 上下文
     */
    private AudioEngineAPI mAudioEngineApi = new AudioEngineAPI();

    /**
     * Capacity of the far-end reference queue, which is created on the first
     * inputAudioFromOtherSource call.
     */
    private final int _circularBufferSize = 40 * 1024;
    private CircularBuffer _circularBuffer;
    /**
     * _clearBuffer receives bytes dropped when the queue is full. _resampleBuffer receives
     * resampler output, so one resampled block is capped at this size.
     */
    private final int _clearBufferSize = 10 * 1024;
    private byte[] _clearBuffer = new byte[_clearBufferSize];
    private byte[] _resampleBuffer = new byte[_clearBufferSize];

    /**
     * Target format for reference data; frames in any other format are resampled to it before
     * queueing.
     */
    private int _captureSampleRate = 44100;
    private int _captureChannel = 2;

    /**
     * Format of rendered data; it is passed to native and tags rendered blocks that are fed back
     * as reference.
     */
    private int _playerSampleRate = 44100;
    private int _playerChannel = 2;

    private boolean _mixedData = false;

    private boolean _openAec = false;
    private boolean mRenderMixed = false;
    private boolean mMuteRender = false;

    /**
     * firstGetFarData makes the first successful read of reference data be discarded; the other
     * two flags only gate a single log line each.
     */
    private boolean firstFarData = true;
    private boolean firstGetFarData = true;
    private boolean firstRecordData = true;

    private AudioCapture2 _capture = null;
    private AudioRender _render = null;
    private AudioEngineEventCallback mEventCallback;

    /**
     * Supplied by setAecProcess; getEngineImpl and getReportInfo fall back to 0 and -1 while it is
     * null.
     */
    private AecProcessor mAudioAECProcess = null;
    private volatile AudioFrameListener mNativeFrameListener;
    private boolean mIsVoIp = false;

    /**
     * Created on the first frame whose format differs from the capture format, and rebuilt when
     * either format changes.
     */
    private AEAudioResampler mReSampler = null;

    private native void JNIGetRenderData(byte[] data, int length, int sampleRate, int channel);
    private native void JNICaptureData(ByteBuffer data, int length, long pts, int sampleRate, int channel);
    private native void JNICaptureDataMixed(ByteBuffer data, int length, long pts, int sampleRate, int channel);

    /**
     * Maps a count or an Android input mask to 1 or 2: counts 1 and 2 pass through,
     * CHANNEL_IN_MONO becomes 1, and anything else, CHANNEL_IN_STEREO included, becomes 2.
     */
    private int convertChannel(int nbChannel) {
        int nAndChannel = 2;
        if (nbChannel == 1 || nbChannel == 2) {
            nAndChannel = nbChannel;
        } else if (nbChannel == AudioFormat.CHANNEL_IN_MONO) {
            nAndChannel = 1;
        }
        return nAndChannel;
    }

    /**
     * 返回类的唯一实例
     * @return singleton instance
     */
    public static synchronized AudioEngineSession shareInstance() {
        if (_instance == null) {
            synchronized (AudioEngineSession.class) {
                if (_instance == null) {
                    _instance = new AudioEngineSession();
                    Logger.i(TAG, "AudioEngineSession shareInstance new");
                }
            }
        }
        return _instance;
    }

    /**
     * 构造函数
     */
    AudioEngineSession() {
        // Registers the callback host class in the interface registry once, when the single
        // instance is built.
        AudioEngineInterfaceRegistry.registeredClass = (Class<Object>) (Class) AudioEngineCallbackHost.class;
        Logger.i(TAG, "mIsABLoadSo");
    }

    /**
     * 设置音频配置
     * @param sSampleRate 采样率
     * @param channelConfiguration 音频通道
     */
    public void setAudioConfig(final int sSampleRate, final int channelConfiguration) {
        this._captureSampleRate = sSampleRate;
        this._captureChannel = channelConfiguration;
        // Queued reference data is in the old format, so it is dropped.
        if (_circularBuffer != null) {
            _circularBuffer.clear();
        }
        Logger.i(TAG, "set audio config sr:" + this._captureSampleRate + " ch:"+ this._captureChannel);
    }

    /**
     * 开启采集
     * @param sampleRate 采样率
     * @param channels 通道数
     * @param isVoip 是否开启aec模块
     * @return 始终返回0
     */
    public int startCapture(int sampleRate, int channels, boolean isVoip) {
        Logger.i(TAG, "start capture sm:" + sampleRate + ",ch:" + channels + ",is voIp:" + isVoip);
        // Counts of 2 or more are clamped to 2 with a stereo mask; smaller counts keep the mono
        // mask.
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        mIsVoIp = isVoip;
        _openAec = isVoip;
        // Re-arms the discard of the first reference read for this capture run.
        firstGetFarData = true;
        firstFarData = true;

        if (channels >= 2) {
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            channels = 2;
        }
        // An existing capturer is kept as is, so a repeated call updates only the VoIP and AEC
        // flags, not the format.
        if (_capture == null) {
            CaptureConfigBuilder configBuilder = new CaptureConfigBuilder();
            configBuilder.setSampleRate(sampleRate);
            configBuilder.setChannels(channels);
            configBuilder.setChannelConfig(channelConfig);
            configBuilder.setVoip(mIsVoIp);
            _capture = new AudioCapture2(configBuilder.build(), null);
            _capture.startRecording(configBuilder.build(), mIsVoIp);

            // Recording the actual capture format makes later reference frames get resampled to
            // match it.
            _captureSampleRate = sampleRate;
            _captureChannel = channels;
        }
        return 0;
    }

    /**
     * 停止采集
     * @return 始终返回0
     */
    public int stopCapture() {
        if (_capture != null) {
            _capture.stopRecording();
            _capture.release();
            _capture = null;
        }
        // Resetting to 0 lets setAeCapScene accept any non-negative level again.
        aeCapturingScene = 0;
        return 0;
    }

    /**
     * 开启渲染
     * @param sampleRate 采样率
     * @param channels 通道数
     * @param needFeedback 是否混合播放器数据
     * @param isVoip 传给渲染器的标志
     * @return 始终返回0
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public int startRender(int sampleRate, int channels, boolean needFeedback, boolean isVoip) {
        // The mix flag is applied on every call, even when the renderer already exists;
        // startMixPlayerData also empties the reference queue.
        mRenderMixed = needFeedback;
        if (_render == null) {
            // Registering this session as callback makes the renderer pull its data through
            // onAudioRenderData.
            _render = new AudioRender(sampleRate,channels,isVoip);
            _render.setRenderCallback(this);
            _render.start();
            _playerSampleRate = sampleRate;
            _playerChannel = channels;
        }

        if (mRenderMixed) {
            startMixPlayerData(true);
        } else {
            stopMixPlayerData(true);
        }

        return 0;
    }

    /**
     * 停止渲染
     * @return 始终返回0
     */
    public int stopRender() {
        if (_render != null) {
            _render.stop();
            _render = null;
        }

        // Also re-arms the first-read discard and turns mixing off, so the next startRender
        // decides mixing again.
        firstGetFarData = true;
        firstFarData = true;
        mRenderMixed = false;
        stopMixPlayerData(true);
        return 0;
    }

    /**
     * 重启采集
     * @return 始终返回0
     */
    public int restartCapture() {
        // Passes the current AEC flag, so a restart keeps the mode chosen by startCapture or
        // startLinkLive.
        if (_capture != null) {
            _capture.restartRecording(_openAec);
        }

        return 0;
    }

    /**
     * 导出参考数据
     * @return 是否读到数据
     */
    public boolean getOtherSourceAudioData(byte[] buffer, int length) {
        boolean ret = false;

        // Reads only when at least length bytes are queued; a shorter queue returns false and
        // leaves its data in place.
        if (_circularBuffer != null && _circularBuffer.getDataSize() >= length) {
            ret = _circularBuffer.read(buffer, length);
            // The first successful read after a reset is thrown away together with everything
            // queued and reports false, so reference data starts fresh from the next block.
            if (firstGetFarData) {
                firstGetFarData = false;
                ret = false;
                Logger.i(TAG, "aec_ first get far data");
                _circularBuffer.clear();
            }
        }

        return ret;
    }

    /**
     * 导入参考数据，格式与采集配置不同时先重采样
     * @param audioFrame 音频帧
     */
    public void inputAudioFromOtherSource(AudioFrame audioFrame) {

        if (_circularBuffer == null) {
            _circularBuffer = new CircularBuffer(_circularBufferSize);
        }

        // Same format: bytes are queued directly, and data takes precedence over buffer when both
        // are set.
        if (_captureSampleRate == audioFrame.sampleRate && _captureChannel == audioFrame.channels) {
            // When space runs short, up to _clearBufferSize of the oldest bytes are dropped first,
            // e.g. a 4096-byte frame drops 4096 bytes and a 20000-byte frame drops only 10240.
            if (_circularBuffer.getFreeSize() < audioFrame.length) {
                int length = _clearBufferSize;
                if (_clearBufferSize > audioFrame.length) {
                    length = audioFrame.length;
                }
                _circularBuffer.read(_clearBuffer, length);
                Logger.i(TAG, "circular buffer full" + length);
            }

            if (audioFrame.data != null) {
                _circularBuffer.write(audioFrame.data, audioFrame.length);
            } else if (audioFrame.buffer != null) {
                _circularBuffer.write(audioFrame.buffer.array(), audioFrame.length);
            }
            return ;
        }

        // Changing either format replaces the resampler and empties the queue, so the queue never
        // holds mixed formats.
        if (mReSampler == null) {
            mReSampler = new AEAudioResampler(audioFrame.sampleRate, audioFrame.channels, _captureSampleRate, _captureChannel);
            _circularBuffer.clear();
        } else {
            if (mReSampler._orgChannel != audioFrame.channels ||
                    mReSampler._orgSamplerate != audioFrame.sampleRate ||
                    mReSampler._tarSampleRate != _captureSampleRate ||
                    mReSampler._tarChannel != _captureChannel) {
                mReSampler.releaseResampler();
                mReSampler = new AEAudioResampler(audioFrame.sampleRate, audioFrame.channels, _captureSampleRate, _captureChannel);
                _circularBuffer.clear();
            }
        }

        // length stays 0 when the frame carries neither data nor buffer, and resampler output is
        // capped at _clearBufferSize bytes.
        int length = 0;
        if (audioFrame.data != null) {
            length = mReSampler.process(ByteBuffer.wrap(audioFrame.data), audioFrame.length, ByteBuffer.wrap(_resampleBuffer), _clearBufferSize);
        } else if (audioFrame.buffer != null) {
            length = mReSampler.process(audioFrame.buffer, audioFrame.length, ByteBuffer.wrap(_resampleBuffer), _clearBufferSize);
        }

        // Same drop rule as the direct path, sized by the resampled length.
        if (_circularBuffer.getFreeSize() < length) {
            int len = _clearBufferSize;
            if (_clearBufferSize > length) {
                len = length;
            }
            _circularBuffer.read(_clearBuffer, len);
            Logger.i(TAG, "circular buffer full" + len);
        }
        _circularBuffer.write(_resampleBuffer, length);
    }

    /**
     * 获取渲染数据，采集中时同时作为参考数据导入
     * @param buffer 渲染缓冲区
     * @return 缓冲区容量
     */
    @Override
    public int onAudioRenderData(ByteBuffer buffer) {
        // Native fills the whole buffer capacity with playback PCM in the player format.
        JNIGetRenderData(buffer.array(), buffer.capacity(), _playerSampleRate, _playerChannel);
        // The block is queued as reference before muting, so reference data holds the real
        // playback even while speaker output is silenced.
        if (_capture != null) {
            AudioFrame audioFrame = new AudioFrame(buffer, buffer.capacity(), _playerSampleRate, _playerChannel, 2, getPTSUs());
            inputAudioFromOtherSource(audioFrame);
        }

        // Muting zeroes the whole backing array after native and the reference queue have used it.
        if (mMuteRender) {
            byte[] data = buffer.array();
            Arrays.fill(data, (byte) 0);
        }

        if (firstFarData) {
            Logger.i(TAG, "aec_ first far data");
            firstFarData = false;
        }
        // Always reports the full capacity as rendered.
        return buffer.capacity();
    }

    /**
     * Milliseconds since boot, used as the frame timestamp.
     */
    protected long getPTSUs() {
        return SystemClock.elapsedRealtime();
    }

    public void putOutputAudioFrame(ByteBuffer buffer, int offset, int length, int width, int channels) {

    }

    /**
     * Forwards a captured block to native, tagged with the current capture format.
     */
    public void onDataOri(ByteBuffer source, int length, long pts) {
        JNICaptureData(source, length, pts, _captureSampleRate, _captureChannel);
        if (firstRecordData) {
            firstRecordData = false;
            Logger.i(TAG, "aec_ first record data");
        }
    }

    public void onDataMixed(ByteBuffer source, int length, long pts) {
        JNICaptureDataMixed(source, length, pts, _captureSampleRate, _captureChannel);
    }

    public void setFrameListener(AudioFrameListener audioDataListener) {
        Logger.i(TAG, "setFrameListener");
    }

    public void farCacheDataFlus() {
        if (_circularBuffer != null) {
            _circularBuffer.clear();
        }
    }

    public void log(String logstr) {
        Logger.i("audio_engine_native", logstr);
    }

    public void sendReportInfo() {
    }

    /**
     * Only checks whether the current mode already equals MODE_IN_COMMUNICATION (set) or
     * MODE_NORMAL (not set) and never changes it; without a context it returns false.
     */
    public boolean openDeviceMgr(boolean set, boolean communicationDevice) {
        boolean success = false;
        if (set && mAudioEngineApi.mContext != null) {
            AudioManager am = (AudioManager)mAudioEngineApi.mContext.getSystemService(Context.AUDIO_SERVICE);
            int old = am.getMode();
            success = (AudioManager.MODE_IN_COMMUNICATION == old);
            Logger.i(TAG, "open audio manager mode:" + old + ", setMode:" + AudioManager.MODE_IN_COMMUNICATION);
        } else if (!set && mAudioEngineApi.mContext != null) {
            AudioManager am = (AudioManager)mAudioEngineApi.mContext.getSystemService(Context.AUDIO_SERVICE);
            int old = am.getMode();
            success = (AudioManager.MODE_NORMAL == old);
            Logger.i(TAG, "close audio manager mode:" + old + ",setMode:" + AudioManager.MODE_NORMAL);
        }
        Logger.i(TAG, "");
        return success;
    }

    /**
     * 设置engine上下文
     * @param ctx 上下文
     */
    public void setEngineContext(Context ctx) {
        // Keeps the application context rather than the one passed in, so it outlives any activity
        // it came from.
        mAudioEngineApi.mContext = ctx.getApplicationContext();
    }

    /**
     * 获取engine上下文
     * @return engine上下文
     */
    public Context getEngineContext() {
        return mAudioEngineApi.mContext;
    }

    public void setupAEEventCallback(AudioEngineEventCallback callback) {

    }

    /**
     * 开启混播功能
     * @param enableAec 仅用于日志
     */
    public void startMixPlayerData(boolean enableAec) {
        Logger.i(TAG, "start mix player data aec:" + enableAec);
        // Drops reference data buffered before mixing began.
        if (_circularBuffer != null)
            _circularBuffer.clear();
        this._mixedData = true;
    }

    /**
     * 关闭混播功能
     * @param enableAec 仅用于日志
     */
    public void stopMixPlayerData(boolean enableAec) {
        Logger.i(TAG, "stop mix player data aec:" + enableAec);
        this._mixedData = false;
    }

    /**
     * Link live turns on VoIP, AEC and mixing together, empties the queue and re-arms both
     * far-data flags.
     */
    public void startLinkLive() {
        Logger.i(TAG, "star link live");
        if (_circularBuffer != null) {
            _circularBuffer.clear();
        }
        mIsVoIp = true;
        _openAec = true;
        _mixedData = true;
        firstGetFarData = true;
        firstFarData = true;
    }

    /**
     * Unlike startLinkLive, it leaves the queue and firstFarData untouched.
     */
    public void stopLinkLive() {
        Logger.i(TAG, "stopLinkLive");

        mIsVoIp = false;
        _openAec = false;
        _mixedData = false;
        firstGetFarData = true;
    }

    /**
     * 外部设置engine场景，只允许升高
     * @param aeCapturingScene 场景
     * @return 是否设置成功
     */
    public boolean setAeCapScene(int aeCapturingScene) {
        Logger.i(TAG, "scene:" + aeCapturingScene + "，oriscene:" + this.aeCapturingScene);
        // Equal values count as success, e.g. from scene 2, setting 2 or 3 succeeds and setting 1
        // fails.
        if(aeCapturingScene >= this.aeCapturingScene){
            this.aeCapturingScene = aeCapturingScene;
            return true;
        }
        else
            return false;
    }

    public void setAeCapturingSceneForce(int aeCapturingScene) {
        Logger.i(TAG, "setAeCapturingSceneForce:" + aeCapturingScene);
        this.aeCapturingScene = aeCapturingScene;
    }

    /**
     * 获取engine场景
     * @return 当前场景
     */
    public int getAeCapScene() {
        Logger.i(TAG, "oriscene:" + this.aeCapturingScene);
        return this.aeCapturingScene;
    }

    /**
     * 设置aec module类
     * @param aecProcess aec处理类
     */
    public void setAecProcess(AecProcessor aecProcess) {
        mAudioAECProcess = aecProcess;
    }

    public void mutePlayer(boolean mute) {
        mMuteRender = mute;
    }

    /**
     * The speakerphone is switched only when neither a wired headset nor Bluetooth SCO is active;
     * without a context nothing happens.
     */
    public void enableSpeaker(boolean enable) {
        Context mCon = mAudioEngineApi.mContext;
        if (mCon != null) {
            boolean isHaveEarPhone = AudioCapture2.isHeadsetPlugged(mCon);
            boolean bisBlueToothScoOn = AudioCapture2.isBluetoothScoOn();
            if (!isHaveEarPhone && !bisBlueToothScoOn) {
                SpeakerController speakerController = new SpeakerController(mAudioEngineApi.mContext);
                speakerController.setSpeakerphoneOn(enable);
            }
        }
    }

    /**
     * 获取是否是连麦模式
     *
     * @return 返回是否是连麦模式
     */
    public boolean getLinkLiveMode() {
        return mIsVoIp;
    }

    /**
     * Every key gets the caller's default, as in getAbKeyValue.
     */
    public String getExperimentKeyValue(String key, String defaultValue) {
        return defaultValue;
    }

    public boolean getAbKeyValue(String key, boolean defaultValue) {
        return defaultValue;
    }

    /**
     * 获取是否需要混合播放器数据
     *
     * @return 返回是否需要混合播放器数据
     */
    public boolean getNeedMixRenderData() {
        return this._mixedData;
    }

    /**
     * 获取是否开启AEC模块
     *
     * @return 返回是否开启AEC模块
     */
    public boolean getOpenAEC() {
        return this._openAec;
    }

    /**
     * 获取AEC引擎句柄
     * @return 句柄，未设置aec处理类时为0
     */
    public long getEngineImpl() {
        // Returns 0 until setAecProcess supplies a processor.
        if (mAudioAECProcess != null) {
            return (long) mAudioAECProcess.getEngineHandle();
        }
        return 0;
    }

    public int getReportInfo(HashMap<String, Float> data) {
        if (mAudioAECProcess != null)
            return mAudioAECProcess.getReportInfo(data);
        Logger.i(TAG, "mAudioAECProcess is null");
        return -1;
    }

}
