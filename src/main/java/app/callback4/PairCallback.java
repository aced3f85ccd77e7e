/*
 * Callback that receives a key and a value, either of which may be null.
 */
package app.callback4;

import androidx.annotation.Nullable;

public interface PairCallback {
    void onPair(@Nullable String key, @Nullable String value);
}
