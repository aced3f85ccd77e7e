// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): FocusMeteringAction.
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

/**
 * Holds one point and an auto-cancel time, 5000 ms by default; unlike CameraX, a duration below 1
 * is not rejected.
 */
public final class FocusMeteringAction {
    private final MeteringPoint point;
    private final long autoCancelDurationMs;

    FocusMeteringAction(MeteringPoint point, long autoCancelDurationMs) {
        this.point = point;
        this.autoCancelDurationMs = autoCancelDurationMs;
    }

    public MeteringPoint getMeteringPoint() {
        return point;
    }

    public long getAutoCancelDurationInMillis() {
        return autoCancelDurationMs;
    }

    public static class Builder {
        private final MeteringPoint point;
        private long autoCancelDurationMs = 5000;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit timeUnit) {
            autoCancelDurationMs = timeUnit.toMillis(duration);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point, autoCancelDurationMs);
        }
    }
}
