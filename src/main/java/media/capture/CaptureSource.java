/*
 * Abstract producer of capture buffers: start2 begins delivery to the given callback, and stop
 * ends it.
 */
package media.capture;

public abstract class CaptureSource {

    public abstract void start2(CaptureCallback listener);

    public abstract void stop();
}
