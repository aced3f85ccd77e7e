package xmg.mobilebase.arch.foundation.internal;

import android.app.Application;

import xmg.mobilebase.arch.foundation.Environment;

/**
 * The environment (prod or test) the app runs against; PROD until setEnv says otherwise.
 */
public class EnvironmentImpl implements Environment {

    private final Application app;
    private volatile Type type = Type.PROD;

    public EnvironmentImpl(Application app) {
        this.app = app;
    }

    @Override
    public Type current() {
        return type;
    }

    @Override
    public Environment setEnv(Type type) {
        if (type != null) {
            this.type = type;
        }
        return this;
    }

    @Override
    public boolean isProd() {
        return type.isProd();
    }
}
