/*
 * Reports a version event for a coverage-stat command in the main process as soon as the command
 * is handled, without storing it. handleCommand passes the command to checkAndReport, which checks
 * the shared enabled flag, parses the payload and sends report_version only while the command has
 * not expired.
 */
package coverage;

import androidx.annotation.NonNull;

import log.Logger;
import xmg.mobilebase.command_center.internal.Utils;
import xmg.mobilebase.command_center.internal.command.BaseCommand;
import xmg.mobilebase.command_center.internal.command.CoverageStatCommand;

/**
 * 负责上报Version的任务
 */
public class CoverageStatBTask extends CoverageStatReporter {

    private static final String TAG = "CommandCenter.CoverageStatBTask";

    /**
     * Synchronized so concurrent handleCommand calls report one at a time. A payload that parses
     * to null sends nothing. Here the end is inclusive: at exactly endTimestamp the version is
     * still reported, while CoverageStatATask drops a command at that instant.
     */
    private synchronized void checkAndReport(BaseCommand command) {
        Logger.i(TAG, "Execute");
        if (!coverageEnabled.get()) {
            Logger.i(TAG, "CoverageStatBTask is disabled");
            return;
        }

        CoverageStatCommand coverageStatCommand = gson.get().fromJson(command.payload, CoverageStatCommand.class);
        if (coverageStatCommand == null) {
            return;
        }

        if (System.currentTimeMillis() <= coverageStatCommand.endTimestamp) {
            reportVersion(command, coverageStatCommand);
        }
    }

    public void handleCommand(@NonNull BaseCommand command) {
        if (!Utils.isMainProcess()) {
            return;
        }
        checkAndReport(command);
    }

    private void reportVersion(@NonNull BaseCommand command, @NonNull CoverageStatCommand coverageStatCommand) {
        String event = "report_version";
        report(event, command, coverageStatCommand);
    }
}
