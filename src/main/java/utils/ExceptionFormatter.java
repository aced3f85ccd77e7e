/*
 * Turns a throwable into one line of simple class name and message; null input, or a failure while
 * formatting, gives an empty string.
 */
package utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ExceptionFormatter {

    @NonNull
    public static String describeThrowable(@Nullable Throwable throwable){
        if (throwable == null) {
            return "";
        }

        try {
            return "exceptionType:"+throwable.getClass().getSimpleName()+" exceptionStr:"+throwable.getMessage();
        }catch (Throwable ignored) {
            return "";
        }
    }
}
