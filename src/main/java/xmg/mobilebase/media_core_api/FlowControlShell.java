/*
 * A singleton that forwards flow-control queries to an instance of
 * ShellImplRegistry.flowControlImplClass, created on first use and retried while creation fails.
 * Unlike the other shells, it reports a missing implementation without logging "no impl".
 */
package xmg.mobilebase.media_core_api;

import log.Logger;

public class FlowControlShell {
    private FlowControl impl;

    private FlowControlShell() {
    }

    public static FlowControlShell getInstance() {
        return InstanceHolder.instance;
    }

    private FlowControl createImpl() {
        if (ShellImplRegistry.flowControlImplClass != null) {
            try {
                return ShellImplRegistry.flowControlImplClass.newInstance();
            } catch (Exception e) {
                Logger.e("xmg.logger", "", e);
            }
        }
        return null;
    }

    /**
     * Returns defaultValue when no implementation exists.
     */
    public boolean isFlowControl(String key, boolean defaultValue) {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.isFlowControl(key, defaultValue);
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        return defaultValue;
    }

    /**
     * Holder idiom: the JVM initializes this class on its first access from getInstance. This
     * gives lazy, thread-safe singleton creation without explicit locking.
     */
    private static class InstanceHolder {
        private static final FlowControlShell instance = new FlowControlShell();
    }
}
