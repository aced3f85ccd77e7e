/*
 * Holds each debugger's switch and store; the store starts as a no-op store that subclasses
 * replace when enabled.
 */
package remoteconfig.debug;

import androidx.annotation.NonNull;

import app.config5.KeyValueStore;
import remoteconfig2.NoopKvStore;

public abstract class BaseDebugger {

    protected KeyValueStore store = new NoopKvStore();

    protected volatile boolean enabled;

    protected String name;

    public boolean isEnabled(@NonNull String namespace) {
        return enabled;
    }

}
