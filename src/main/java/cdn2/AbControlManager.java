/*
 * Reads two feature flags from the experiment provider, one keyed by the network type and one by
 * the user id, and reports them through two getters. The static allOpen switch can force both
 * getters to true. The flags are read once, when the holder class first builds the instance, and
 * getInstance then keeps that instance in a static field.
 */
package cdn2;

import app.config2.AbTestListener;
import app.exp.ExpConfigManager;
import cdn.CdnFacade;
import log.Logger;

public class AbControlManager {
    private static final String TAG = "Cdn.AbControlManager";

    private boolean monitorOpen = false;
    private boolean marmotOpen = false;

    /**
     * When set to true, both getters return true whatever the loaded flags are.
     */
    public static boolean allOpen = false;

    private AbControlManager() {
        this.initFlags();
    }

    public static AbControlManager getInstance() {
        if (instance == null) {
            instance = FlagHolder.instance;
        }
        return instance;
    }

    private void initFlags() {
        loadMonitorFlag();
        loadMarmotFlag();

        ExpConfigManager.getExpProvider().addConfigListener(new AbTestListener() {
        });
    }

    private void loadMarmotFlag() {
        String marmotReportKey = CdnFacade.getNetworkType();
        marmotOpen = ExpConfigManager.getExpProvider().isFlowControl(marmotReportKey, false);
        Logger.info(TAG, "isOpenMarmot:" + marmotOpen + ", marmotReportKey:" + marmotReportKey);
    }


    private void loadMonitorFlag() {
        String zeusReportKey = CdnFacade.getUserId();
        monitorOpen = ExpConfigManager.getExpProvider().isFlowControl(zeusReportKey, false);
        Logger.info(TAG, "isOpenMonitor:" + monitorOpen + ", zeusReportKey:" + zeusReportKey);
    }

    public boolean isMarmotEnabled() {
        return allOpen || marmotOpen;
    }

    public boolean isMonitorEnabled() {
        return allOpen || monitorOpen;
    }

    private static AbControlManager instance;

    private static class FlagHolder {
        static AbControlManager instance = new AbControlManager();
    }

}
