/*
 * Application entry point that hands startup to Tinker's loader, which then delegates to
 * TmsApplicationLike by class name.
 */
package com.melvetor.bg.app;

import com.tencent.tinker.loader.app.TinkerApplication;

public class TmsApplication extends TinkerApplication {
    public TmsApplication() {
        super(15, "com.melvetor.bg.app.TmsApplicationLike", "com.tencent.tinker.loader.TinkerLoader", false, true, false);
    }
}
