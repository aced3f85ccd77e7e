/*
 * Sends analytics events through ReportMarmotHelper: user_event with action login (carrying the
 * phone number as mobile) or logout, and app_event with foreground or background whenever the
 * foreground state callback fires.
 */
package analytics.report;

import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.HashMap;
import java.util.Map;

public class AppEventReporter implements AppStateMonitor.ForegroundListener {

    public static void reportLogin(String phone) {
        Map<String, String> fields = new HashMap<>();
        fields.put("mobile", phone);
        ReportMarmotHelper.newMarmot2("user_event")
                .action("login")
                .params(fields)
                .report();
    }

    public static void reportLogout() {
        ReportMarmotHelper.newMarmot2("user_event")
                .action("logout")
                .report();
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        // Each change is logged at debug level and then reported, so true gives action foreground
        // and false gives background.
        Log.d("AppEventReporter", "onAppForeground foreground=" + isForeground);
        ReportMarmotHelper.newMarmot2("app_event").action(isForeground ? "foreground" : "background").report();
    }
}
