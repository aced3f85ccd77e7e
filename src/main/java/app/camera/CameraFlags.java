/*
 * Holds five camera flags fixed at build time through the nested CameraFlagsBuilder. The builder
 * starts enabled, active and locked, not flipped, at level 0. Its setters return the builder for
 * chaining, and build copies the current values into a new CameraFlags.
 */
package app.camera;

public class CameraFlags {
    private boolean flipped;    // 翻转
    private int level;
    private boolean active;
    private boolean locked;
    private boolean enabled;

    /**
     * Private, so the builder is the only way to create an instance.
     */
    private CameraFlags(CameraFlagsBuilder cameraFlagsBuilder) {
        this.flipped = cameraFlagsBuilder.flipped;
        this.level = cameraFlagsBuilder.level;
        this.active = cameraFlagsBuilder.active;
        this.locked = cameraFlagsBuilder.locked;
        this.enabled = cameraFlagsBuilder.enabled;
    }

    public static CameraFlagsBuilder newBuilder() {
        return new CameraFlagsBuilder();
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public boolean getLocked() {
        return this.locked;
    }

    public boolean getActive() {
        return this.active;
    }

    public boolean isFlipped() {
        return this.flipped;
    }

    public static final class CameraFlagsBuilder {
        /**
         * These defaults mean a bare newBuilder().build() is enabled, active, locked and not
         * flipped.
         */
        private boolean enabled = true;
        private boolean flipped = false;
        private int level = 0;
        private boolean active = true;
        private boolean locked = true;

        /**
         * Every call yields a new snapshot, and later setter calls on the builder do not change
         * instances already built.
         */
        public CameraFlags build() {
            return new CameraFlags(this);
        }

        public CameraFlagsBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public CameraFlagsBuilder setLocked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public CameraFlagsBuilder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public CameraFlagsBuilder setFlipped(boolean flipped) {
            this.flipped = flipped;
            return this;
        }
    }
}
