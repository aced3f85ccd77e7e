package xmg.mobilebase.arch.quickcall;

/**
 * Thrown by a business response parser when it has dealt with the response itself: the call ends
 * there, without a callback.
 */
public class NeedReturnException extends RuntimeException {

    public NeedReturnException(String message) {
        super(message);
    }
}
