package xmg.mobilebase.iris.exception;

import java.io.IOException;

/**
 * A download ended because the downloaded file disappeared.
 */
public class IrisFileNotFoundException extends IOException {
    public IrisFileNotFoundException(String message) {
        super(message);
    }
}
