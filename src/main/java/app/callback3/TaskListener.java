/*
 * Contract for adding and removing non-null error handlers on a listener.
 */
package app.callback3;

import androidx.annotation.NonNull;

public interface TaskListener {

    void addErrorHandler(@NonNull ErrorHandler errorHandler);

    void removeErrorHandler(@NonNull ErrorHandler errorHandler);

}
