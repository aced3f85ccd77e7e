/*
 * Extends the SurfaceView-based GL view with a detached flag that follows window attachment. The
 * flag is cleared after the base class handles attach and set before the base class handles
 * detach. Each transition is logged under the instanceId inherited from the base view.
 */
package xmg.mobilebase.media_core.renderview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import log.Logger;

import hj.ViewListener;

import xmg.mobilebase.media_core.renderview.core.GLBaseSurfaceView;

public class GLCommonSurfaceView extends GLBaseSurfaceView {

    /**
     * False until the first detach, because boolean fields start false; true from
     * onDetachedFromWindow until the next onAttachedToWindow.
     */
    private boolean detached;
    @Nullable private ViewListener viewListener;

    public GLCommonSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GLCommonSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void onAttachedToWindow() {
        Logger.i("GLCommonTextureView", "[" + instanceId + "]onAttachedToWindow");
        super.onAttachedToWindow();
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.i("GLCommonTextureView", "[" + instanceId + "]onDetachedFromWindow");
        // Set before calling super, so the flag already reads true while the base class runs its
        // detach handling.
        detached = true;
        super.onDetachedFromWindow();
    }
}
