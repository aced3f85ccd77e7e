/*
 * Posts upgrade progress events to the upgrade report endpoint. reportAction sends the action code
 * and the target build, internal number and version. For an installation success it may add values
 * saved before the upgrade. Only a download start gets a callback, which hands the HTTP code or
 * failure message to UpgradeTracker. reportInstalled builds the target info from the running app
 * for that installation case.
 */
package app.upgrade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.HttpUrl;

import xmg.mobilebase.app_upgrade.UpgradePrefs;
import xmg.mobilebase.app_upgrade.UpgradeTracker;
import xmg.mobilebase.common_upgrade.app_upgrade.bean.AppUpgradeInfo;
import xmg.mobilebase.app_upgrade.http.ReportAction;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.ResourceSupplier;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.common_upgrade.UpgradeHostProvider;

public class AppUpgradeReporter {

    /**
     * Held statically, which is why getInstance stores the application context rather than the
     * caller's context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile AppUpgradeReporter instance;
    private final Context context;

    public AppUpgradeReporter(Context context) {
        this.context = context;
    }

    /**
     * Does nothing when UpgradePrefs has no instance. The saved subtype is sent only when the
     * running app reports an empty subtype, and the saved internal number, as both internal_no and
     * to_internal_no, only when the running one is zero or negative.
     */
    private void addUpgradeParams(ResourceSupplier.JsonBodyBuilder builder) {
        UpgradePrefs prefs = UpgradePrefs.getInstance();
        if (prefs == null) {
            return;
        }
        if (TextUtils.isEmpty(Foundation.instance().appTools().subtype())) {
            //上报升级前的subtype
            builder.put("sub_type", prefs.getUpgradeSubType());
        }
        if (Foundation.instance().appTools().internalNo() <= 0) {
            //上报升级前的internalNo
            builder.put("internal_no", prefs.getUpgradeInternalNo());
            builder.put("to_internal_no", prefs.getUpgradeInternalNo());
        }
    }

    public static AppUpgradeReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (AppUpgradeReporter.class) {
                if (instance == null) {
                    instance = new AppUpgradeReporter(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Same request shape as the check call: manual option, JSON body, one retry, and
     * fire-and-forget when callback is null.
     */
    private <T> void execute(HttpUrl.Builder builder, ResourceSupplier.JsonBodyBuilder bodyBuilder, boolean isManualCheckUpgrade, QuickCall.ResponseCallback<T> callback) {
        QuickCall req = QuickCall.newBuilderWithDefaults(builder.build().toString())
                .putOption("manual", isManualCheckUpgrade ? "1" : "0")
                .setBody(bodyBuilder.build())
                .setRetryCnt(1)
                .build();
        if (callback != null) {
            req.enqueue(callback);
        } else {
            req.enqueueIgnoringResult();
        }
    }

    public void reportAction(ReportAction action, AppUpgradeInfo info) {
        String url = UpgradeHostProvider.getHost() + "/api/app/v1/upgrade/report";
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        ResourceSupplier.JsonBodyBuilder json = Foundation.instance().resourceSupplier().newJsonBuilder()
                .put("code", String.valueOf(action.code))
                .put("to_build_no", String.valueOf(info.buildNo))
                .put("to_internal_no", info.upgradeInternalNo)
                .put("to_version", info.version);
        // Only installation success gets the pre-upgrade values.
        if (action.equals(ReportAction.InstallOk)) {
            addUpgradeParams(json);
        }
        // Manual is always false here; every action other than DownloadBegin passes a null
        // callback, so its result is discarded.
        execute(builder, json, false, action.equals(ReportAction.DownloadBegin) ?
                new QuickCall.ResponseCallback<Void>() {
                    @Override
                    public void onResponse(QuickHttpResult<Void> quickHttpResult) {
                        // The HTTP status code is forwarded as text, e.g. 200 becomes "200".
                        int code = quickHttpResult.getCode();
                        UpgradeTracker.onReportResult(action, info, String.valueOf(code));
                    }

                    @Override
                    public void onFailure(IOException e) {
                        UpgradeTracker.onReportResult(action, info, e.getMessage());
                    }
                }
                : null);
    }

    public void reportInstalled(int buildNo) {
        AppUpgradeInfo info = new AppUpgradeInfo();
        info.buildNo = buildNo;
        // Target fields come from the running app, so the report describes the version now
        // installed.
        info.upgradeInternalNo = Foundation.instance().appTools().internalNo();
        info.version = Foundation.instance().appTools().versionName();
        reportAction(ReportAction.InstallOk, info);
    }
}
