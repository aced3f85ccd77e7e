/*
 * Listener that has a non-null name and value and receives a possibly null changed value.
 */
package app.callback4;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface NamedValueListener {

    @NonNull
    String name();

    @NonNull
    String value();

    void onChange(@Nullable String value);

}
