/*
 * A GLTextureView subclass that only logs under its tag when its surface texture is destroyed and
 * reports true to the caller.
 */
package xmg.mobilebase.media_core.XmgPlayer.view;

import android.graphics.SurfaceTexture;

import log.Logger;

import xmg.mobilebase.media_core.XmgMCView.GLTextureView;

public class GiftTextureView extends GLTextureView {

    private String tag;

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture oesSurface) {

        Logger.i(tag, " onSurfaceTextureDestroyed");
        return true;
    }
}
