/*
 * Rendering target exposing its Surface, viewport, visibility, start and release.
 */
package render;

import android.view.Surface;

public interface RenderSurface {

    public void startRendering();

    public void setViewport(int x, int y, int w, int h, int rot);

    void setVisible(boolean visible);

    Surface getSurface();

    void release();

}
