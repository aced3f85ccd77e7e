/*
 * Contract for an event handler: it receives request parameters and answers through the callback.
 */
package event3;

import androidx.annotation.NonNull;

public interface EventHandler {

    void handle(@NonNull RequestParams params, @NonNull Callback callback);

    interface Callback {
        void onResponse(@NonNull EventResponse eventResponse);
    }
}
