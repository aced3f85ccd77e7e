/*
 * Read-only set of the names of components currently being fetched or installed.
 */
package xmg.mobilebase.arch.vita.inner;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

/**
 * The components being fetched or installed at the moment.
 */
public class UpdateStatus {

    @NonNull
    private final Set<String> updatingComps;

    public UpdateStatus(@NonNull Set<String> updatingComps) {
        // Wraps rather than copies, so later changes to the given set show through here.
        this.updatingComps = Collections.unmodifiableSet(updatingComps);
    }

    @NonNull
    public Set<String> getUpdatingComps() {
        return updatingComps;
    }
}
