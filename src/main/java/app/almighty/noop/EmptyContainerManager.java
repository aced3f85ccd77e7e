/*
 * Placeholder AlmightyFacade module that stores the given host at construction, reports the
 * framework process and a fixed id, and whose onStart returns false without doing any work.
 */
package app.almighty.noop;

import androidx.annotation.NonNull;

import almighty.base.AlmightyBaseModule;
import almighty.host.AlmightyHost;
import app.almighty.AlmightyFacade;
import xmg.mobilebase.almighty.sdk.AlmightyModule;

public class EmptyContainerManager extends AlmightyBaseModule implements AlmightyFacade {

    public EmptyContainerManager(@NonNull AlmightyHost host) {
        setHost(host);
    }

    @Override
    protected boolean onStart() {
        return false;
    }

    @Override
    public @NonNull AlmightyModule.Process getProcess() {
        return AlmightyModule.Process.FRAMEWORK;
    }

    @Override
    public @NonNull String getId() {
        return "EmptyAlmightyContainerManager";
    }
}
