/*
 * Forwards shell failure types to PbReportShell.reportCode with code 30518. It skips
 * PbReportShell's own failure type, which keeps that shell from calling back into itself.
 */
package xmg.mobilebase.media_core_api;

import android.text.TextUtils;

public class TrackErrorReporter {
    public static void reportError(String type) {
        if (!TextUtils.equals(type, "error_interface_no_track_impl")) {
            PbReportShell.getInstance().reportCode(30518, type);
        }
    }
}
