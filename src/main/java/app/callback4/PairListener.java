/*
 * Listener that receives two related strings, either of which may be null.
 */
package app.callback4;

import androidx.annotation.Nullable;

public interface PairListener {

    void onPair(@Nullable String first, @Nullable String second);

}
