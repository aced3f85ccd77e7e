package xmg.mobilebase.iris.exception;

import java.io.IOException;

/**
 * A download ended because the task waited or ran longer than its limit.
 */
public class IrisTimeoutException extends IOException {
    public IrisTimeoutException(String message) {
        super(message);
    }
}
