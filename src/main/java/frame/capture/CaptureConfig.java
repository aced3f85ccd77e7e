/*
 * Holds the settings of one frame capture, set only through its Builder: the output format code,
 * the file path, an optional target size and the fit mode. BitmapUtil reads them when it converts
 * and writes the frame.
 */
package frame.capture;

import app.camera2.CameraSize;

public class CaptureConfig {
    private int format;
    private String path;
    private CameraSize size;
    private boolean mirrorHorizontal;
    private boolean mirrorVertical;
    /**
     * The constructor always replaces this default with the Builder's value. That value is also 3
     * (crop, then scale) unless setFitMode is called.
     */
    private int fitMode = 3;

    private CaptureConfig(Builder builder) {
        format = builder.format;
        path = builder.path;
        size = builder.size;
        mirrorHorizontal = builder.mirrorHorizontal;
        mirrorVertical = builder.mirrorVertical;
        fitMode = builder.fitMode;
    }

    public static Builder builder() {
        return new Builder();
    }


    public int getFormat() {
        return format;
    }

    public String getPath() {
        return path;
    }

    public CameraSize getSize() {
        return size;
    }


    public int getFitMode() {
        return fitMode;
    }

    public static final class Builder {
        /**
         * This is the code that toCompressFormat maps, where 0 means JPEG, 1 PNG and 2 WEBP.
         */
        private int format;
        private String path;
        /**
         * When this stays null, fitting falls back to the view size passed to BitmapUtil.
         */
        private CameraSize size = null;
        private boolean mirrorHorizontal = false;
        private boolean mirrorVertical = false;
        private int fitMode = 3;

        public CaptureConfig build() {
            return new CaptureConfig(this);
        }

        public Builder setFormat(int val) {
            format = val;
            return this;
        }

        public Builder setPath(String val) {
            path = val;
            return this;
        }

        public Builder setFitMode(int val) {
            fitMode = val;
            return this;
        }

        public Builder setSize(CameraSize val) {
            size = val;
            return this;
        }

    }
}
