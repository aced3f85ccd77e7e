package xmg.mobilebase.iris.exception;

import java.io.IOException;

/**
 * A download ended because the downloaded file failed its check (MD5 or verify header).
 */
public class IrisVerifyFailedException extends IOException {
    public IrisVerifyFailedException(String message) {
        super(message);
    }
}
