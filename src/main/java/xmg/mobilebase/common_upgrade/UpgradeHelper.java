package xmg.mobilebase.common_upgrade;

import android.content.Context;
import android.content.SharedPreferences;

import app.config6.AppContext;

/**
 * State of the patch report flow: the transaction id that ties the reports of one patch together,
 * and when the last daily report went out (kept across restarts).
 */
public class UpgradeHelper {
    static final String PREFS = "common_upgrade_helper";
    static final String KEY_LAST_REPORT_TIME = "last_report_time";

    private volatile long transactionId;

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public long getLastReportTime() {
        return prefs().getLong(KEY_LAST_REPORT_TIME, 0L);
    }

    public void setLastReportTime(long lastReportTime) {
        prefs().edit().putLong(KEY_LAST_REPORT_TIME, lastReportTime).apply();
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
