/*
 * Callback contract through which a non-null exception is passed to a handler.
 */
package app.callback3;

import androidx.annotation.NonNull;

public interface ErrorHandler {
    void handle(@NonNull final Exception e);
}
