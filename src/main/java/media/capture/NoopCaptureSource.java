/*
 * A source that never calls the callback, so listeners get no frames.
 */
package media.capture;

public class NoopCaptureSource extends CaptureSource {

    @Override
    public void start(CaptureCallback listener) {
    }

    @Override
    public void stop() {
    }
}
