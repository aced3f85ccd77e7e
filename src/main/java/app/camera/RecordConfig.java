package app.camera;

import app.camera2.CameraSize;

/**
 * Immutable recording settings: the constructor is private, so instances come only from
 * RecordConfigBuilder.build(), and the class exposes getters but no setters.
 */
public class RecordConfig {
    private int frameRate;
    private float threshold;
    private int bufferCount;
    private int rotation;
    private int sampleRate;
    private int bitRate;
    private int bitDepth;
    private int channels;
    private boolean muted;
    private int quantizer;
    private int keyframeInterval;
    private int maxBitrate;
    private int startTime;
    private int endTime;
    private CameraSize resolution;
    private int jpegQuality;
    /**
     * The constructor overwrites this initializer with the builder's value, which also defaults to
     * true, so the initializer never decides the result.
     */
    private boolean enabled = true;
    private float defaultSpeed;
    private float speed;
    private String outputPath;
    /**
     * Written into the recorded video's metadata (the muxer's metadata).
     */
    private String secretCode;
    /**
     * 0 = hardware encode from the camera surface; else frames are encoded from buffers.
     */
    private int encodeType;
    /**
     * 1 = the Tron muxer; else the system muxer.
     */
    private int muxerType;

    /**
     * Falls back to defaultSpeed when speed is zero or negative. With the builder defaults (speed
     * 0.0, defaultSpeed 1.0), this returns 1.0. A NaN speed fails the <= test and is returned as
     * is.
     */
    public float getEffectiveSpeed() {
        float speed = this.speed;
        if (speed <= 0.0f) {
            return this.defaultSpeed;
        }
        return speed;
    }

    /**
     * Copies the builder's fields one by one, so later setter calls on the same builder do not
     * change a config that was already built. The resolution object is the one exception, because
     * its reference is shared.
     */
    private RecordConfig(RecordConfigBuilder recordConfigBuilder) {
        this.frameRate = recordConfigBuilder.frameRate;
        this.threshold = recordConfigBuilder.threshold;
        this.bufferCount = recordConfigBuilder.bufferCount;
        this.rotation = recordConfigBuilder.rotation;
        this.sampleRate = recordConfigBuilder.sampleRate;
        this.bitRate = recordConfigBuilder.bitRate;
        this.bitDepth = recordConfigBuilder.bitDepth;
        this.channels = recordConfigBuilder.channels;
        this.muted = recordConfigBuilder.muted;
        this.quantizer = recordConfigBuilder.quantizer;
        this.keyframeInterval = recordConfigBuilder.keyframeInterval;
        this.maxBitrate = recordConfigBuilder.maxBitrate;
        this.startTime = recordConfigBuilder.startTime;
        this.endTime = recordConfigBuilder.endTime;
        this.resolution = recordConfigBuilder.resolution;
        this.jpegQuality = recordConfigBuilder.jpegQuality;
        this.defaultSpeed = recordConfigBuilder.defaultSpeed;
        this.speed = recordConfigBuilder.speed;
        this.enabled = recordConfigBuilder.enabled;
        this.outputPath = recordConfigBuilder.outputPath;
        this.secretCode = recordConfigBuilder.secretCode;
        this.encodeType = recordConfigBuilder.encodeType;
        this.muxerType = recordConfigBuilder.muxerType;
    }

    /**
     * Equivalent to calling new RecordConfigBuilder() directly; each call starts from the same
     * defaults.
     */
    public static RecordConfigBuilder newBuilder() {
        return new RecordConfigBuilder();
    }

    public int getBitRate() {
        return this.bitRate;
    }

    public int getBitDepth() {
        return this.bitDepth;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public float getThreshold() {
        return this.threshold;
    }

    public int getChannels() {
        return this.channels;
    }

    public int getStartTime() {
        return this.startTime;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getBufferCount() {
        return this.bufferCount;
    }

    public int getKeyframeInterval() {
        return this.keyframeInterval;
    }

    public String getOutputPath() {
        return this.outputPath;
    }

    public int getEndTime() {
        return this.endTime;
    }

    public float getDefaultSpeed() {
        return this.defaultSpeed;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public int getJpegQuality() {
        return this.jpegQuality;
    }

    public CameraSize getResolution() {
        return this.resolution;
    }

    /**
     * Returns the value given to setSecretCode. It is null when that setter was never called,
     * because the builder sets no default.
     */
    public String getMetadata() {
        return this.secretCode;
    }

    /**
     * The builder never assigns this unless setEncodeType is called, so it defaults to 0, the
     * camera-surface branch.
     */
    public int getEncodeType() {
        return this.encodeType;
    }

    /**
     * This also defaults to 0, so the non-Tron branch applies unless setMuxerType is called.
     */
    public int getMuxerType() {
        return this.muxerType;
    }

    /**
     * The video's bit rate cap.
     */
    public int getVideoBitRate() {
        // Reads maxBitrate, which defaults to 4000 in the builder. It is separate from getBitRate,
        // whose default is 64000.
        return this.maxBitrate;
    }

    /**
     * Collects settings and builds configs. Only five fields have setters; every other field keeps
     * the value assigned in the constructor.
     */
    public static final class RecordConfigBuilder {
        private int frameRate;
        private float threshold;
        private int bufferCount;
        private int rotation;
        private int sampleRate;
        private int bitRate;
        private int bitDepth;
        private int channels;
        private boolean muted;
        private int quantizer;
        private int keyframeInterval;
        private int maxBitrate;
        private int startTime;
        private int endTime;
        private CameraSize resolution;
        private int jpegQuality;
        private boolean stabilization;
        private boolean enabled;
        private float defaultSpeed;
        private float speed;
        private String outputPath;
        private String secretCode;
        private int encodeType;
        private int muxerType;

        /**
         * Sets the defaults that every config built without overrides will carry. For example,
         * newBuilder().build() gives 30 for frame rate, a 1280x720 resolution and a JPEG quality
         * of 90.
         */
        public RecordConfigBuilder() {
            this.frameRate = 30;
            this.threshold = 0.1f;
            this.bufferCount = 1;
            this.sampleRate = 44100;
            this.bitRate = 64000;
            this.bitDepth = 16;
            this.channels = 1;
            this.muted = false;
            this.startTime = 0;
            this.endTime = 0;
            this.keyframeInterval = 3;
            this.quantizer = 22;
            this.maxBitrate = 4000;
            // Each builder creates its own CameraSize, but every config built from one builder
            // shares that same instance.
            this.resolution = new CameraSize(1280, 720);
            this.jpegQuality = 90;
            this.stabilization = true;
            this.enabled = true;
            this.defaultSpeed = 1.0f;
            this.speed = 0.0f;
        }

        /**
         * Can be called more than once. Each call copies the builder's current values into a new
         * config.
         */
        public RecordConfig build() {
            return new RecordConfig(this);
        }

        /**
         * No check is made here, so null or empty paths are passed through unchanged to
         * getOutputPath.
         */
        public RecordConfigBuilder setOutputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public RecordConfigBuilder setSecretCode(String secretCode) {
            this.secretCode = secretCode;
            return this;
        }

        public RecordConfigBuilder setEncodeType(int encodeType) {
            this.encodeType = encodeType;
            return this;
        }

        public RecordConfigBuilder setMuxerType(int muxerType) {
            this.muxerType = muxerType;
            return this;
        }

        /**
         * Stores into maxBitrate rather than bitRate, so the value surfaces through
         * getVideoBitRate and leaves getBitRate at its default.
         */
        public RecordConfigBuilder setVideoBitRate(int videoBitRate) {
            this.maxBitrate = videoBitRate;
            return this;
        }
    }
}
