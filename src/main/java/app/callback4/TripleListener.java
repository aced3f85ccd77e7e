/*
 * Listener that receives a name with its old and new values, each possibly null.
 */
package app.callback4;

import androidx.annotation.Nullable;

public interface TripleListener {

    void onTriple(@Nullable String name, @Nullable String oldValue, @Nullable String newValue);

}
