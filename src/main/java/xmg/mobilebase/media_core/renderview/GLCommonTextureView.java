/*
 * Extends the TextureView-based GL view with a detached flag that tracks whether the view is in a
 * window. The flag is cleared only after the base class has finished its attach handling. On
 * detach it is set before the base class runs. Both transitions are logged with the inherited
 * instanceId.
 */
package xmg.mobilebase.media_core.renderview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;

import hj.ViewListener;

import xmg.mobilebase.media_core.renderview.core.GLBaseTextureView;

public class GLCommonTextureView extends GLBaseTextureView {

    /**
     * Starts false and stays false until the first detach; it is true from onDetachedFromWindow
     * until the following onAttachedToWindow.
     */
    private boolean detached;
    @Nullable private ViewListener viewListener;

    public GLCommonTextureView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GLCommonTextureView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
        // Set before super runs, so anything reading the flag during base detach handling sees the
        // view as already detached.
        detached = true;
        super.onDetachedFromWindow();
    }
}
