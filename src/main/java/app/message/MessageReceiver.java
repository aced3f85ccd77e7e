/*
 * Callback MessageCenter invokes with each delivered, non-null Message2.
 */
package app.message;

import androidx.annotation.NonNull;

public interface MessageReceiver {
    void receive(@NonNull Message2 message);
}
