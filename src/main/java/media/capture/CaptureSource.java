package media.capture;

/**
 * The controller passes its callback through start; stop ends delivery.
 */
public abstract class CaptureSource {

    public abstract void start(CaptureCallback listener);

    public abstract void stop();
}
