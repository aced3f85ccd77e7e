/*
 * Maps the exception that ended a download to one of ten int codes. It tests types from the most
 * specific to the broadest. Null maps to SUCCESS, and anything outside IOException maps to
 * UNKNOWN.
 */
package xmg.mobilebase.iris;

import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import xmg.mobilebase.iris.exception.IrisFileNotFoundException;
import xmg.mobilebase.iris.exception.IrisTimeoutException;
import xmg.mobilebase.iris.exception.IrisUserCancel;
import xmg.mobilebase.iris.exception.IrisVerifyFailedException;

/**
 * Error codes of a finished download (IrisResult.getErrorCode); 0 is success.
 */
public final class IrisErrorCode {
    public static final int SUCCESS = 0;
    public static final int UNKNOWN = 1;
    public static final int NETWORK = 2;
    public static final int NETWORK_TIMEOUT = 3;
    public static final int UNKNOWN_HOST = 4;
    public static final int FILE_IO = 5;
    public static final int FILE_NOT_FOUND = 6;
    public static final int TASK_TIMEOUT = 7;
    public static final int USER_CANCEL = 8;
    public static final int VERIFY_FAILED = 9;

    private IrisErrorCode() {
    }

    public static int fromException(@Nullable Throwable e) {
        if (e == null) {
            return SUCCESS;
        }
        // The four Iris exceptions all extend IOException, so they must be tested before the
        // IOException fallback below, which would otherwise turn each of them into FILE_IO.
        if (e instanceof IrisTimeoutException) {
            return TASK_TIMEOUT;
        }
        if (e instanceof IrisUserCancel) {
            return USER_CANCEL;
        }
        if (e instanceof IrisVerifyFailedException) {
            return VERIFY_FAILED;
        }
        if (e instanceof IrisFileNotFoundException || e instanceof FileNotFoundException) {
            return FILE_NOT_FOUND;
        }
        // SocketTimeoutException and UnknownHostException are IOExceptions too; a socket timeout,
        // for example, returns 3 here and never reaches the FILE_IO branch's 5.
        if (e instanceof SocketTimeoutException) {
            return NETWORK_TIMEOUT;
        }
        if (e instanceof UnknownHostException) {
            return UNKNOWN_HOST;
        }
        if (e instanceof java.net.SocketException || e instanceof java.net.ProtocolException) {
            return NETWORK;
        }
        // Any IOException not matched above, including subclasses from other libraries, ends up as
        // FILE_IO.
        if (e instanceof IOException) {
            return FILE_IO;
        }
        return UNKNOWN;
    }
}
