/*
 * A texture-backed GL view that acts as its own GLSurfaceView renderer for gift effects and logs
 * its surface and detach lifecycle. A dynamic config object, read once per instance, can suppress
 * the view: setVisibility drops any request other than GONE while that config forbids the gift
 * player, unless keepVisible is set. Surface creation sets a fully transparent clear color.
 */
package xmg.mobilebase.media_core.player;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import log.Logger;

import xmg.mobilebase.media_core.XmgMCView.GLTextureView;

public class GiftEffectPlayerView extends GLTextureView implements GLSurfaceView.Renderer {


    private boolean keepVisible;
    /**
     * Fetched once when the instance is built; a null result disables the visibility gate
     * entirely.
     */
    private SpecGiftConfig config = SpecGiftConfig.getDynamicConfig();

    @Override
    public void setVisibility(int visibility) {
        // Example: with the config forbidding playback and keepVisible false, VISIBLE or INVISIBLE
        // is ignored and the current visibility stays; GONE always passes, so hiding still works.
        if (config != null && config.isNotAllowGiftPlayer() && visibility != View.GONE && !keepVisible) {
            return;
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Logger.i("GiftEffectPlayerView", "onDetachedFromWindow");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {

        Logger.i("GiftEffectPlayerView", "onSurfaceCreated begin");

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        throw null;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.i("GiftEffectPlayerView", "onSurfaceChanged w " + width + " h " + height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.i("GiftEffectPlayerView", "onSurfaceTextureDestroyed begin");
        super.onSurfaceTextureDestroyed(surface);
        throw null;
    }

}
