/*
 * Protected defaults for subclasses: ratio bounds 0.4 and 0.6, zero offset, and a 720 by 1280
 * default size.
 */
package xmg.mobilebase.media_core.util;

public abstract class VideoLayoutDefaults {
    protected float minRatio = (float) 0.4;

    protected float maxRatio = (float) 0.6;

    protected float offset = (float) 0.0;

    protected float defaultWidth = (float) 720.0;

    protected float defaultHeight = (float) 1280.0;
}
