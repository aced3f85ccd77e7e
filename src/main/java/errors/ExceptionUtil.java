/*
 * errorCodeOf walks a fixed chain of instanceof checks and returns the code of the first match.
 * Callers holding a wrapped exception should pass it through unwrap first, since a wrapper itself
 * matches none of the checks and maps to CODE_UNKNOWN.
 */
package errors;

import androidx.annotation.NonNull;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;

import xmg.mobilebase.http.exception.UnexpectedCodeException;

/**
 * Error codes of a failed CDN fetch, as the code lists of the CDN config use them: an HTTP status
 * for an unexpected response, else a negative network code.
 */
public final class ExceptionUtil {
    public static final int CODE_UNKNOWN = -1;
    public static final int CODE_TIMEOUT = -1001;
    public static final int CODE_SSL = -1002;
    public static final int CODE_UNKNOWN_HOST = -1003;
    public static final int CODE_CANCELED = -1005;
    public static final int CODE_CONNECT = -1006;
    public static final int CODE_CONNECTION_RESET = -1007;
    public static final int CODE_PROTOCOL = -1008;

    private ExceptionUtil() {
    }

    /**
     * The real error behind wrappers of other threads and reflection.
     */
    @NonNull
    public static Exception unwrap(@NonNull Exception e) {
        Throwable t = e;
        // Peels nested wrappers while a cause exists, e.g. ExecutionException around
        // InvocationTargetException around SocketTimeoutException gives the
        // SocketTimeoutException.
        while ((t instanceof ExecutionException || t instanceof InvocationTargetException) && t.getCause() != null) {
            t = t.getCause();
        }
        // If the innermost cause is an Error rather than an Exception, the original argument is
        // returned instead.
        return t instanceof Exception ? (Exception) t : e;
    }

    public static int errorCodeOf(Exception e) {
        if (e instanceof UnexpectedCodeException) {
            // The HTTP status is returned as is, so it stays apart from the negative network
            // codes.
            return ((UnexpectedCodeException) e).getResponseCode();
        }
        if (e instanceof SocketTimeoutException) {
            return CODE_TIMEOUT;
        }
        if (e instanceof SSLException) {
            return CODE_SSL;
        }
        if (e instanceof UnknownHostException) {
            return CODE_UNKNOWN_HOST;
        }
        // Both are SocketExceptions, so this check has to come before the SocketException one to
        // yield CODE_CONNECT instead of CODE_CONNECTION_RESET.
        if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
            return CODE_CONNECT;
        }
        if (e instanceof ProtocolException) {
            return CODE_PROTOCOL;
        }
        if (e instanceof EOFException || e instanceof SocketException) {
            return CODE_CONNECTION_RESET;
        }
        // SocketTimeoutException is itself an InterruptedIOException but was matched earlier; this
        // catches the other interrupted I/O cases.
        if (e instanceof InterruptedIOException) {
            return CODE_TIMEOUT;
        }
        // Matching "anceled" catches both "Canceled" and "canceled" in the message.
        if (e instanceof IOException && e.getMessage() != null && e.getMessage().contains("anceled")) {
            return CODE_CANCELED;
        }
        // Everything else, null included, since instanceof is false for null.
        return CODE_UNKNOWN;
    }
}
