package app.ipc2;

import android.os.Bundle;

import cc.suitalk.ipcinvoker.event.IPCDispatcher;

/**
 * Event type whose payload is fixed to Bundle as the IPCDispatcher type argument.
 */
public class BundleEvent extends IPCDispatcher<Bundle> {
    /**
     * One shared instance, created when the class is first loaded.
     */
    private static final BundleEvent instance = new BundleEvent();
}
