package xmg.mobilebase.app_upgrade;

import app.exp.ExpConfigManager;

/**
 * Switches of the upgrade UI.
 */
public final class UpgradeConfig {
    private UpgradeConfig() {
    }

    /**
     * The second layout of the upgrade alert (with the "solution" link).
     */
    public static boolean useAlertLayoutV2() {
        return ExpConfigManager.getExpProvider().isFlowControl("ab_upgrade_alert_layout_v2", false);
    }
}
