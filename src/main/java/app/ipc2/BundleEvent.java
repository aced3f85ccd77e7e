package app.ipc2;

import android.os.Bundle;

import cc.suitalk.ipcinvoker.event.a_2;

/**
 * Event type whose payload is fixed to Bundle as the a_2 type argument.
 */
public class BundleEvent extends a_2<Bundle> {
    /**
     * One shared instance, created when the class is first loaded.
     */
    private static final BundleEvent instance = new BundleEvent();
}
