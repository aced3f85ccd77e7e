/*
 * Keeps the AlmightyHost given at construction in a final field.
 */
package app.holder;

import androidx.annotation.NonNull;

import almighty.host.AlmightyHost;

public class SourceHolder {
    private final AlmightyHost delegate;

    public SourceHolder(@NonNull AlmightyHost delegate) {
        this.delegate = delegate;
    }

}
