package xmg.mobilebase.basiccomponent.titan.api.exception;

/**
 * Stand-in for the long-link SDK's API failure, with its result code.
 */
public class TitanApiException extends Exception {
    private final int errorCode;

    public TitanApiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
