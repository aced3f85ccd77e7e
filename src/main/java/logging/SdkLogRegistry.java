package logging;

import logfactory.LoggerFactory;

/**
 * The logger factory the app gives the SDKs (SdkLog); until one is set, SDK logs go to logcat.
 */
public final class SdkLogRegistry {
    private static volatile Class<? extends LoggerFactory> implClass;
    private static volatile app.log3.Logger logger;

    private SdkLogRegistry() {
    }

    public static void setImpl(Class<? extends LoggerFactory> clazz) {
        implClass = clazz;
        logger = null;
    }

    /**
     * The logger of the registered factory; null when none is set or it can't be made.
     */
    static app.log3.Logger getLogger() {
        app.log3.Logger current = logger;
        Class<? extends LoggerFactory> clazz = implClass;
        if (current == null && clazz != null) {
            try {
                current = clazz.newInstance().createLogger();
                logger = current;
            } catch (ReflectiveOperationException | RuntimeException e) {
                android.util.Log.e("SdkLogRegistry", "create logger of " + clazz.getName(), e);
            }
        }
        return current;
    }
}
