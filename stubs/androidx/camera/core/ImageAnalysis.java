// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): ImageAnalysis. While it is bound,
// has an analyzer and its lifecycle owner is started, the camera hands the analyzer a frame on its executor, the next
// one a frame time (30 frames a second) after the last was closed. This machine's camera has no sensor: each frame is a
// plain one (SolidImage) of the target resolution, or 640x480 (CameraX's default), turned as the sensor is.
package androidx.camera.core;

import android.util.Size;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    private static final long FRAME_TIME_MS = 33;
    private static final Size DEFAULT_SIZE = new Size(640, 480);
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CameraX-sensor");
        thread.setDaemon(true);
        return thread;
    });

    private Executor executor;
    private Analyzer analyzer;
    /** A frame is on its way or with the analyzer: the next one waits for its close. */
    private boolean frameOut;

    ImageAnalysis() {
    }

    public interface Analyzer {
        /** The analyzer must close the image; no next frame comes before. */
        void analyze(ImageProxy image);
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
        nextFrameIn(0);
    }

    public synchronized void clearAnalyzer() {
        executor = null;
        analyzer = null;
    }

    @Override
    public synchronized void bindToCamera(Camera camera, LifecycleOwner lifecycleOwner) {
        super.bindToCamera(camera, lifecycleOwner);
        nextFrameIn(0);
    }

    private synchronized void nextFrameIn(long delayMs) {
        if (!frameOut && analyzer != null && getCamera() != null) {
            frameOut = true;
            SENSOR.schedule(this::frame, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void frame() {
        frameOut = false;
        Lifecycle.State state = ownerState();
        if (analyzer == null || state == Lifecycle.State.DESTROYED) {
            return;
        }
        if (!state.isAtLeast(Lifecycle.State.STARTED)) {
            nextFrameIn(FRAME_TIME_MS);
            return;
        }
        Size size = imageSize(DEFAULT_SIZE);
        final Analyzer target = analyzer;
        final ImageProxy image = SolidImage.yuv(size.getWidth(), size.getHeight(), rotationDegrees(),
                this::frameClosed);
        frameOut = true;
        try {
            executor.execute(() -> target.analyze(image));
        } catch (RejectedExecutionException e) {
            frameOut = false; // the analyzer's executor is shut down
        }
    }

    private synchronized void frameClosed() {
        frameOut = false;
        nextFrameIn(FRAME_TIME_MS);
    }

    public static final class Builder {
        private Integer targetRotation;
        private Size targetResolution;
        private int targetAspectRatio = AspectRatio.RATIO_4_3;

        public Builder setTargetAspectRatio(int aspectRatio) {
            targetAspectRatio = aspectRatio;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public Builder setMaxResolution(Size resolution) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            ImageAnalysis analysis = new ImageAnalysis();
            analysis.setTarget(targetRotation, targetResolution, targetAspectRatio);
            return analysis;
        }
    }
}
