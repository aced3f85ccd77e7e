package xmg.mobilebase.basiccomponent.titan.util;

import androidx.annotation.NonNull;

import xmg.mobilebase.basiccomponent.titan.api.exception.TitanApiException;

/**
 * Stand-in for the long-link SDK's helper that turns an API failure into its result code.
 */
public class TitanUtil {
    public static int titanApiExceptionToErrorCode(@NonNull TitanApiException e) {
        return e.getErrorCode();
    }
}
