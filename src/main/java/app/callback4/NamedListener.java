/*
 * Listener that has a non-null name and receives a possibly null changed value.
 */
package app.callback4;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface NamedListener {

    @NonNull
    String name();

    void onChange(@Nullable String value);

}
