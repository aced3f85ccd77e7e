/*
 * Callback contract for patch events: start and completion for each patch type, changes to the
 * enabled state, and report actions with an elapsed time.
 */
package valrobex;

import xmg.mobilebase.common_upgrade.AppUtil;
import xmg.mobilebase.common_upgrade.PatchType;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;

public interface PatchListener {
    void onStart(PatchType patchType);

    void onComplete(PatchType patchType, AppUtil appUtil);

    void onEnableChanged(boolean enable);

    void onReport(PatchReportAction reportAction, PatchType patchType, long deltaTime);
}
