package hj;

import androidx.annotation.Nullable;

/**
 * Stand-in for the GL controller of the maker's prebuilt AV SDK (obfuscated package hj): holds the
 * renderer and surface listener a GL view forwards its surface events to, and the view's surface
 * state.
 */
public interface GlController {
    @Nullable
    GlRenderer getRenderer();

    @Nullable
    GlSurfaceListener getSurfaceListener();

    void setSurfaceCreated(boolean created);

    void setSurfaceView(Object view, boolean attached);
}
