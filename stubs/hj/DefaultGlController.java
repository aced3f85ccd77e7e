package hj;

import androidx.annotation.Nullable;

/**
 * Stand-in for the default GL controller of the maker's prebuilt AV SDK (obfuscated package hj).
 * The SDK's native GL engine attaches a renderer to it; without that engine none is attached, so
 * it only keeps the surface state the view reports.
 */
public class DefaultGlController implements GlController {
    private volatile boolean surfaceCreated;
    @Nullable
    private volatile Object surfaceView;

    @Nullable
    @Override
    public GlRenderer getRenderer() {
        return null;
    }

    @Nullable
    @Override
    public GlSurfaceListener getSurfaceListener() {
        return null;
    }

    @Override
    public void setSurfaceCreated(boolean created) {
        surfaceCreated = created;
    }

    @Override
    public void setSurfaceView(Object view, boolean attached) {
        surfaceView = attached ? view : null;
    }
}
