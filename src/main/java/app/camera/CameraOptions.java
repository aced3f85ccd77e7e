/*
 * Holds a camera name, size, retry count and quality, created only through CameraOptionsBuilder,
 * whose build copies its fields into a new CameraOptions read through getters.
 */
package app.camera;

import app.camera2.CameraSize;

public class CameraOptions {
    private String name;
    private CameraSize size;
    private int retries;
    private int quality;

    private CameraOptions(CameraOptionsBuilder cameraOptionsBuilder) {
        this.retries = 3;
        this.quality = cameraOptionsBuilder.quality;
        this.name = cameraOptionsBuilder.name;
        this.size = cameraOptionsBuilder.size;
        // This builder value replaces the 3 assigned above, so the result is whatever the builder
        // held.
        this.retries = cameraOptionsBuilder.retries;
    }

    public int getQuality() {
        return this.quality;
    }

    public String getName() {
        return this.name;
    }

    public CameraSize getSize() {
        return this.size;
    }

    public int getRetries() {
        return this.retries;
    }

    public static final class CameraOptionsBuilder {
        private String name;
        private CameraSize size;
        private int retries;
        private int quality;

        /**
         * Defaults are an empty name and 3 retries, while size stays null and quality 0. Only name
         * has a setter, so built options keep the other defaults.
         */
        public CameraOptionsBuilder() {
            this.name = "";
            this.retries = 3;
        }

        public CameraOptions build() {
            return new CameraOptions(this);
        }

        public CameraOptionsBuilder setName(String name) {
            this.name = name;
            return this;
        }
    }
}
