/*
 * Static accessors return device, app and session info from a CdnProvider that is created on first
 * use from the class in CdnProviderRegistry.implClass. The provider is stored on one shared
 * CdnFacade instance. Each getter goes through getImpl, which builds that provider when none is
 * stored and falls back to a new DefaultCdnProvider when none can be built.
 */
package cdn;

import log.Logger;

public class CdnFacade {
    private static volatile CdnFacade instance;
    private CdnProvider impl;

    private CdnFacade() {}

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    static synchronized CdnFacade getInstance() {
        if (instance == null) {
            instance = new CdnFacade();
        }
        return instance;
    }

    private static CdnProvider getImpl() {
        CdnProvider currentImpl = getInstance().impl;
        if (currentImpl == null) {
            currentImpl = createImpl();
            getInstance().impl = currentImpl;
        }
        // A null impl is not cached, so later calls try createImpl again; with no registered
        // class, each call builds a fresh DefaultCdnProvider.
        return currentImpl == null ? new DefaultCdnProvider() : currentImpl;
    }

    private static CdnProvider createImpl() {
        Class<? extends CdnProvider> implCls = CdnProviderRegistry.implClass;
        if (implCls != null) {
            try {
                // Uses the no-arg constructor via reflection; any exception is only logged, impl
                // keeps its previous null, and createImpl returns null.
                getInstance().impl = implCls.newInstance();
            } catch (Exception e) {
                Logger.f("Cdn.CdnDecoupling", "implCls:%s, newInstance occur e:%s", implCls.toString(), e.toString());
            }
            return getInstance().impl;
        }
        return null;
    }

    public static String getAndroidId() {
        return getImpl().getInfo().getAndroidId();
    }

    public static String getDeviceModel() {
        return getImpl().getInfo().getDeviceModel();
    }

    public static String getCategory() {
        return getImpl().getInfo().getCategory();
    }

    public static String getAppVersion() {
        return getImpl().getInfo().getAppVersion();
    }

    public static String getUserId() {
        return getImpl().getInfo().getUserId();
    }

    public static String getNetworkType() {
        return getImpl().getInfo().getNetworkType();
    }

    public static long getTimestamp() {
        return getImpl().getInfo().getTimestamp();
    }

    public static int getErrorCode() {
        return getImpl().getInfo().getErrorCode();
    }

    public static String getSessionId() {
        return getImpl().getInfo().getSessionId();
    }

    public static String getXmgId() {
        return getImpl().getInfo().getXmgId();
    }
}
