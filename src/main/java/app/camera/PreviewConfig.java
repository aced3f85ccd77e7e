/*
 * Holds the settings a camera preview is started with. PreviewConfigBuilder supplies defaults and
 * build copies them into a new PreviewConfig that the camera code reads through getters. cameraId,
 * facing, activity and frameRate also have setters on the built object, so they can change after
 * build and every holder of the instance sees the change. frameRate is not set by the builder and
 * starts at 0.
 */
package app.camera;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.camera2.CameraSize;

public class PreviewConfig {
    private int cameraId;
    private boolean autoFocus;
    private boolean fullscreen;
    private int orientation;
    private int displayMode;
    private int facing;
    private CameraSize previewSize;
    private CameraSize maxSize;
    private boolean autoStart;
    private boolean highQuality;
    private boolean logging = false;
    private Activity activity = null;
    /**
     * Preview frame rate the renderer asks for; 0 leaves the camera's default.
     */
    private int frameRate;
    /**
     * Whether the app runs against its test environment.
     */
    private boolean testEnv;
    /**
     * Camera API to drive: 1 = Camera1, else Camera2.
     */
    private int cameraVersion;
    /**
     * How preview frames are handed on: 1 = as a byte array, 0 = as image planes.
     */
    private int yuvType;
    /**
     * Whether frames are cropped to the display's aspect.
     */
    private boolean cropEnabled;
    /**
     * Whether the camera is opened for recording (Camera1 recording hint, Camera2 record template).
     */
    private boolean recordingHint;

    /**
     * Every builder field is copied, but frameRate is not, so it starts at 0. After the copy the
     * builder's activity is cleared, so a second build from the same builder gives a null activity
     * unless setActivity is called again.
     */
    private PreviewConfig(PreviewConfigBuilder previewConfigBuilder) {
        this.cameraId = previewConfigBuilder.cameraId;
        this.autoFocus = previewConfigBuilder.autoFocus;
        this.fullscreen = previewConfigBuilder.fullscreen;
        this.orientation = previewConfigBuilder.orientation;
        this.facing = previewConfigBuilder.facing;
        this.previewSize = previewConfigBuilder.previewSize;
        this.maxSize = previewConfigBuilder.maxSize;
        this.displayMode = previewConfigBuilder.displayMode;
        this.autoStart = previewConfigBuilder.autoStart;
        this.highQuality = previewConfigBuilder.highQuality;
        this.logging = previewConfigBuilder.logging;
        this.activity = previewConfigBuilder.activity;
        this.testEnv = previewConfigBuilder.testEnv;
        this.cameraVersion = previewConfigBuilder.cameraVersion;
        this.yuvType = previewConfigBuilder.yuvType;
        this.cropEnabled = previewConfigBuilder.cropEnabled;
        this.recordingHint = previewConfigBuilder.recordingHint;
        // 构建后 builder 不再持有 activity
        previewConfigBuilder.activity = null;
    }

    public static PreviewConfigBuilder newBuilder() {
        return new PreviewConfigBuilder();
    }

    public Activity getActivity() {
        return this.activity;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public int getDisplayMode() {
        return this.displayMode;
    }

    public boolean isFullscreen() {
        return this.fullscreen;
    }

    public boolean isAutoFocus() {
        return this.autoFocus;
    }

    public CameraSize getMaxSize() {
        return this.maxSize;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    /**
     * The camera writes back the frame rate it set.
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public boolean isHighQuality() {
        return this.highQuality;
    }

    public boolean isCropEnabled() {
        return this.cropEnabled;
    }

    public boolean isRecordingHint() {
        return this.recordingHint;
    }

    public int getCameraId() {
        return this.cameraId;
    }

    public CameraSize getPreviewSize() {
        return this.previewSize;
    }

    public int getFacing() {
        return this.facing;
    }

    public boolean isAutoStart() {
        return this.autoStart;
    }

    public boolean isLogging() {
        return this.logging;
    }

    public boolean isTestEnv() {
        return this.testEnv;
    }

    public int getCameraVersion() {
        return this.cameraVersion;
    }

    public int getYuvType() {
        return this.yuvType;
    }

    /**
     * Changes the shared instance in place rather than making a copy, so every holder of this
     * config sees the new activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }


    public static final class PreviewConfigBuilder {
        private int cameraId;
        private boolean autoFocus;
        private boolean fullscreen;
        private int orientation;
        private int displayMode;
        private int facing;
        private CameraSize previewSize;
        private CameraSize maxSize;
        private boolean autoStart;
        private boolean highQuality;
        private boolean logging;
        private Activity activity;
        private boolean testEnv;
        private int cameraVersion;
        private int yuvType;
        private boolean cropEnabled;
        private boolean recordingHint;

        /**
         * The defaults are camera 0, facing 1, preview size (1080, 1920), max size (1440, 2560)
         * and autoStart true. Fields not set here stay 0 or false, so cameraVersion 0 selects
         * Camera2 and yuvType 0 hands on image planes.
         */
        public PreviewConfigBuilder() {
            this.cameraId = 0;
            this.autoFocus = false;
            this.fullscreen = false;
            this.orientation = 0;
            this.facing = 1;
            this.previewSize = new CameraSize(1080, 1920);
            this.maxSize = new CameraSize(1440, 2560);
            this.displayMode = 0;
            this.autoStart = true;
            this.highQuality = false;
            this.logging = false;
            this.activity = null;
        }

        /**
         * cameraId, autoFocus, fullscreen, autoStart and logging have no builder setter, so built
         * configs carry the defaults set in the constructor. cameraId and facing can be changed on
         * the built config instead.
         */
        public PreviewConfig build() {
            return new PreviewConfig(this);
        }

        public PreviewConfigBuilder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public PreviewConfigBuilder setDisplayMode(int displayMode) {
            this.displayMode = displayMode;
            return this;
        }

        public PreviewConfigBuilder setHighQuality(boolean highQuality) {
            this.highQuality = highQuality;
            return this;
        }

        public PreviewConfigBuilder setMaxSize(CameraSize cameraSize) {
            this.maxSize = cameraSize;
            return this;
        }

        public PreviewConfigBuilder setPreviewSize(CameraSize cameraSize) {
            this.previewSize = cameraSize;
            return this;
        }

        public PreviewConfigBuilder setActivity(@NonNull Activity activity) {
            this.activity = activity;
            return this;
        }

        public PreviewConfigBuilder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public PreviewConfigBuilder setTestEnv(boolean testEnv) {
            this.testEnv = testEnv;
            return this;
        }

        public PreviewConfigBuilder setCameraVersion(int cameraVersion) {
            this.cameraVersion = cameraVersion;
            return this;
        }

        public PreviewConfigBuilder setYuvType(int yuvType) {
            this.yuvType = yuvType;
            return this;
        }

        public PreviewConfigBuilder setCropEnabled(boolean cropEnabled) {
            this.cropEnabled = cropEnabled;
            return this;
        }

        public PreviewConfigBuilder setRecordingHint(boolean recordingHint) {
            this.recordingHint = recordingHint;
            return this;
        }
    }
}
