/*
 * Maps a network failure to a numeric error code. When the remote flag is on, getErrorCode sorts
 * exceptions into connection errors, TLS or stream errors, and everything else; when it is off it
 * returns one code for all of them. getErrorCodeWithContext first tries the global
 * customErrorMapper, then a caller-supplied function given the app context, and falls back to
 * getErrorCode. An unsupported request maps to 1004 ahead of every other check in both paths.
 */
package app.network9;

import android.content.Context;

import androidx.arch.core.util.Function;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.model.UnSupportRequestException;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import app.config6.AppContext;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.StreamResetException;

public class NetworkErrorCodes {

    /**
     * Global hook shared by all callers; null, or a null return, means no override.
     */
    public static Function<Throwable, Integer> customErrorMapper;

    public static int getErrorCode(Throwable e) {
        final boolean unsupportedRequest = isUnsupportedRequest(e);
        if (unsupportedRequest) {
            return 1004;
        }
        final boolean isFlowControlOpened = ModuleApi.get(RemoteConfigApi.class).isFlowControl("new_network_error_code", true);
        // Example with the flag on: SocketTimeoutException gives 1005, SSLHandshakeException gives
        // 1006 as an SSLException, and IllegalStateException gives 1007. With the flag off, all
        // three give 1003.
        return isFlowControlOpened
                ? isConnectionError(e)
                ? 1005
                : (e instanceof SSLException || isStreamError(e))
                ? 1006
                : 1007
                : 1003;
    }

    public static int getErrorCodeWithContext(Throwable e, Function<Context, Integer> contextFn) {
        final boolean unsupportedRequest = isUnsupportedRequest(e);
        if (unsupportedRequest) {
            return 1004;
        }

        if (customErrorMapper != null) {
            final Integer customError = customErrorMapper.apply(e);
            if (customError != null) {
                return customError;
            }
        }

        final Integer errCode = contextFn.apply(AppContext.getContext());
        if (errCode != null) {
            return errCode;
        }

        return getErrorCode(e);
    }

    public static  boolean isConnectionError(Throwable throwable) {
        return  throwable instanceof SocketTimeoutException
                || throwable instanceof UnknownHostException
                || throwable instanceof SocketException;
    }

    public static boolean isStreamError(Throwable throwable) {
        return throwable instanceof ConnectionShutdownException
                || throwable instanceof StreamResetException;
    }

    public static boolean isUnsupportedRequest(Throwable t) {
        // Checks the exception and its direct cause only, not deeper causes.
        return t instanceof UnSupportRequestException
                || t != null && t.getCause() instanceof UnSupportRequestException;
    }

}
