/*
 * Lazily built singleton that returns timestamps from a TimeStampProvider created by reflection
 * from ShellImplRegistry.timeStampImplClass. It retries creation on each call while none exists.
 */
package xmg.mobilebase.media_core_api;

import log.Logger;

public class TimeStampShell {
    private static volatile TimeStampShell instance;
    private TimeStampProvider impl;

    private TimeStampShell() {
    }

    public static TimeStampShell getInstance() {
        if (instance == null) {
            synchronized (TimeStampShell.class) {
                if (instance == null) {
                    instance = new TimeStampShell();
                }
            }
        }
        return instance;
    }

    private TimeStampProvider createImpl() {
        if (ShellImplRegistry.timeStampImplClass != null) {
            try {
                return ShellImplRegistry.timeStampImplClass.newInstance();
            } catch (Exception e) {
                Logger.e("xmg.logger", "", e);
            }
        }
        return null;
    }

    /**
     * Falls back to 0L when no provider can be created, after reporting "error_interface_no_impl"
     * and logging.
     */
    public long getTimeStamp() {
        if (impl == null) {
            impl = createImpl();
        }
        if (impl != null) {
            return impl.getTimeStamp();
        }
        TrackErrorReporter.reportError("error_interface_no_impl");
        Logger.i("TimeStampShell", "no impl");
        return 0L;
    }
}
