package xmg.mobilebase.http.exception;

import java.io.IOException;

/**
 * An HTTP response whose status code the caller does not accept (400 and above); carries the code
 * and the response message.
 */
public class UnexpectedCodeException extends IOException {

    private final int responseCode;

    public UnexpectedCodeException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
