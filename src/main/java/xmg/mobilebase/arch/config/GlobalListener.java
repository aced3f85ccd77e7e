/*
 * Base callback whose event, failure and update hooks do nothing until a subclass overrides them.
 */
package xmg.mobilebase.arch.config;

public abstract class GlobalListener {
    public void onEvent(@Type int type, String key) {
    }

    public void onFailed() {
    }

    public @interface Type {
    }

    public void onUpdated() {
    }
}
