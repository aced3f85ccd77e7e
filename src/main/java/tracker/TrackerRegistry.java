package tracker;

import app.trackadapter.TrackerProvider;

/**
 * The tracker provider the app gives the SDKs (PMM, metrics, counters, event track).
 */
public final class TrackerRegistry {
    private static volatile Class<? extends TrackerProvider> implClass;
    private static volatile TrackerProvider provider;

    private TrackerRegistry() {
    }

    public static void setImpl(Class<? extends TrackerProvider> clazz) {
        implClass = clazz;
        provider = null;
    }

    /**
     * The registered provider, made on first use; null when none is set or it can't be made.
     */
    public static TrackerProvider get() {
        TrackerProvider current = provider;
        Class<? extends TrackerProvider> clazz = implClass;
        if (current == null && clazz != null) {
            try {
                current = clazz.newInstance();
                provider = current;
            } catch (ReflectiveOperationException | RuntimeException e) {
                android.util.Log.e("TrackerRegistry", "create " + clazz.getName(), e);
            }
        }
        return current;
    }
}
