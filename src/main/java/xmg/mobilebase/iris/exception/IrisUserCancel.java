package xmg.mobilebase.iris.exception;

import java.io.IOException;

/**
 * A download ended because the caller cancelled the task.
 */
public class IrisUserCancel extends IOException {
    public IrisUserCancel(String message) {
        super(message);
    }
}
