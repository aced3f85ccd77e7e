/*
 * A GLSurfaceView counterpart of the texture-based gift view that acts as its own renderer,
 * applies the same config-driven visibility gate (non-GONE requests are dropped while the dynamic
 * config forbids the gift player and keepVisible is false), and logs detach and surface-size
 * changes.
 */
package xmg.mobilebase.media_core.player;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import log.Logger;

public class GiftEffectSurfaceView extends GLSurfaceView  implements GLSurfaceView.Renderer {

    private boolean keepVisible;
    /**
     * Read once per instance; when it is null, setVisibility passes every request straight
     * through.
     */
    private SpecGiftConfig config = SpecGiftConfig.getDynamicConfig();



    @Override
    public void setVisibility(int visibility) {
        if (config != null && config.isNotAllowGiftPlayer() && visibility != View.GONE  && !keepVisible) {
            return;
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        Logger.i("GiftEffectSurfaceView", "onDetachedFromWindow");
    }


    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Logger.i("GiftEffectSurfaceView", "onSurfaceCreated begin");
        // All four clear-color components are zero, so glClear fills the buffer with fully
        // transparent black.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        throw null;
    }


    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        Logger.log("GiftEffectSurfaceView", "onSurfaceChanged w " + width + " h " + height);
    }


    @Override
    public void onDrawFrame(GL10 gl10) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout( changed,  l,  t,  r,  b);
    }

    protected GiftEffectSurfaceView() {
        super(null);
    }

}
