/*
 * Singleton that forwards experiment and config lookups to an ExpService created by reflection
 * from ShellImplRegistry.expImplClass. It retries creation on every call while none exists and
 * returns the caller's value argument as the fallback.
 */
package xmg.mobilebase.media_core_api;

import log.Logger;

public class ExpShell {
    private ExpService impl;

    private ExpShell() {
    }

    /**
     * The holder class is initialized on first access, so the instance is built lazily and only
     * once, with the JVM's class-initialization lock providing the synchronization.
     */
    public static ExpShell getInstance() {
        return InstanceHolder.instance;
    }

    private ExpService createImpl() {
        if (ShellImplRegistry.expImplClass != null) {
            try {
                return ShellImplRegistry.expImplClass.newInstance();
            } catch (Exception e) {
                Logger.e("xmg.logger", "", e);
            }
        }
        return null;
    }

    public String getExpValueOrDefault(String key, String value) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.getExpValue(key, value);
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        return value;
    }

    public String getConfig(String key, String value) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.getConfig(key, value);
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        return value;
    }

    private static class InstanceHolder {
        private static final ExpShell instance = new ExpShell();
    }
}
