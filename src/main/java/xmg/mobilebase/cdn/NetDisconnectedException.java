package xmg.mobilebase.cdn;

/**
 * A fetch failed while the device had no network; the cause is the fetch's own error.
 */
public class NetDisconnectedException extends Exception {
    public NetDisconnectedException(Throwable cause) {
        super("network disconnected: " + cause, cause);
    }
}
