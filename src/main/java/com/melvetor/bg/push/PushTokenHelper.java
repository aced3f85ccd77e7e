/*
 * Reports the device's push tokens to the server and records what was last reported, so later
 * changes trigger a new report. init stores the account provider, subscribes to foreground changes
 * and starts a first report. bindPushToken runs reportToken on a worker thread, which checks login
 * and account state, builds a request from PushApi's token map and device info, and sends it
 * through the provider. It then reports an outcome event and, on success, stores the reported
 * values. checkNotifyPermission and checkDeviceInfoChanged compare current state with those stored
 * values and re-report when they differ.
 */
package com.melvetor.bg.push;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.melvetor.bg.base.util.AppInfo;
import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.base.util.NetStatusUtil;
import com.melvetor.bg.utils.NotificationUtils;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.push.base.ChannelType;
import com.melvetor.bg.mbasic.push_interface.PushApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.push.model.req.DeviceTokenReportReq;
import com.melvetor.bg.push.model.resp.DeviceTokenReportResp;

import app.auth.AccountManager;
import app.config6.AppContext;
import app.channel.TmsChannel;
import app.channel.TmsPushChannel;
import app.debug.KvStore;
import app.thread.ThreadUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 负责推送token 的上报和管理
 */
public class PushTokenHelper {
    private static final String TAG = "Account.PushTokenHelper";

    /**
     * Set by init. Until then bindPushToken returns early, which keeps reportToken from ever
     * running with a null provider.
     */
    PushAccountProvider provider;

    /**
     * 根据各种条件上报token
     */
    @WorkerThread
    private synchronized void reportToken(String from) {
        // Each guard below skips the report with only a log line. The method is synchronized on
        // the singleton, so reports triggered from several scenes at once run one at a time.
        if (TextUtils.isEmpty(provider.getUserId())) {
            Log.info(TAG, "reportTokenInner ignore not login");
            return;
        }

        if (TextUtils.isEmpty(provider.getBgIdCompat())) {
            Log.info(TAG, "reportTokenInner pId empty");
            return;
        }

        // Org type 101 is skipped only when the remote flow-control switch for it also holds.
        if (AccountManager.getInstance().getCurOrgType() == 101L &&
                ModuleApi.get(RemoteConfigApi.class).isFlowControl("disableRegisterOrgReportDeviceId", true)) {
            Log.info(TAG, "reportTokenInner orgType is 101");
            return;
        }

        Map<ChannelType, String> regIdMap = ModuleApi.get(PushApi.class).getRegIdMap();
        DeviceTokenReportReq req = buildDeviceTokenReq(regIdMap);
        Log.info(TAG, "reportTokenInner scene=%s req=%s", from, req);

        DeviceTokenReportResp reportResp = null;
        // Any exception becomes a failed response carrying the mapped HTTP code and the exception
        // message. A null return from reportDeviceToken still reaches handleReportResponse as
        // null.
        try {
            reportResp = provider.reportDeviceToken(req);
        } catch (Exception ex) {
            Log.errorWithThrowable(TAG, "reportTokenInner onException", ex);
            reportResp = new DeviceTokenReportResp();
            reportResp.setSuccess(false);
            reportResp.setHttpCode(NetStatusUtil.getErrorCode(ex));
            reportResp.setErrorMsg(ex.getMessage());
        }

        Log.info(TAG, "reportToken reportResp=%s", reportResp);
        handleReportResponse(regIdMap, req, reportResp);
    }

    /**
     * 对上报结果的处理
     */
    private void handleReportResponse(Map<ChannelType, String> regIdMap, DeviceTokenReportReq req, @Nullable DeviceTokenReportResp reportResp) {
        // oldTokenValid means the stored token text, which is a map's toString, contains the
        // default channel's name. newTokenValid means the current map has a token for the default
        // channel. isFirstReport means no PID was ever stored, since LAST_PDD_ID is written only
        // after a successful report.
        ChannelType defaultChannel = ModuleApi.get(PushApi.class).getDefaultChannel();
        String lastToken = getKvStore().getString("LAST_DEVICE_TOKEN");
        boolean oldTokenValid = !TextUtils.isEmpty(lastToken) && lastToken.contains(defaultChannel.getStrName());
        boolean newTokenValid = regIdMap.containsKey(defaultChannel);
        boolean isFirstReport = TextUtils.isEmpty(getKvStore().getString("LAST_PDD_ID"));

        Map<String, String> reportParams = new HashMap<>();
        reportParams.put("isFirstReport", String.valueOf(isFirstReport));
        reportParams.put("oldTokenValid", String.valueOf(oldTokenValid));
        reportParams.put("newTokenValid", String.valueOf(newTokenValid));
        reportParams.put("channel", defaultChannel.getStrName());

        // A null response takes the failure branch.
        if (reportResp != null && reportResp.isSuccess()) {
            //上报成功
            String tokenLog = regIdMap.toString();
            // These stored values are what checkNotifyPermission, checkDeviceInfoChanged and
            // isUserChanged compare against later.
            saveLastReported(provider.getUserId(), req.isIsNotifyEnabled(), req.getAppVersion(),
                    req.getSystemVersion(), req.getPid(), tokenLog);

            // The success event is sent only on a first report, or when the default channel's
            // token appears where the previous report lacked it. Routine re-reports only update
            // the stored values.
            if ((isFirstReport || (!oldTokenValid && newTokenValid))) {
                reportParams.put("result", String.valueOf(true));
                ModuleApi.get(ReportApi.class).newMarmot().setGroupId(11000).setEventName("bindPushToken").setPayload(reportParams).report();
            }
        } else {
            //上报失败
            reportParams.put("result", String.valueOf(false));
            // With a null response, the network error is reported with httpCode 200 and errorCode
            // -1.
            int httpCode = reportResp == null ? 200 : reportResp.getHttpCode();
            int errorCode = reportResp == null ? -1 : reportResp.getErrorCode();
            String errorMsg = reportResp == null ? "" : reportResp.getErrorMsg();

            ModuleApi.get(ReportApi.class).newMarmot().setGroupId(11000).setEventName("bindPushToken").setErrorCode(errorCode).setErrorMsg(errorMsg).
                    setPayload(reportParams).report();
            CmtvReportUtils.reportManualNetworkError("/bg/volador/api/device/report/dapp", httpCode, errorCode, errorMsg,
                    false);
        }
    }

    /**
     * 组装上报req
     */
    private DeviceTokenReportReq buildDeviceTokenReq(Map<ChannelType, String> regIdMap) {
        DeviceTokenReportReq req = new DeviceTokenReportReq();
        Context context = AppContext.getContext();
        req.setPid(provider.getBgIdCompat());
        req.setPlatform("android");
        req.setAppVersion(AppInfo.getVersionName(context));
        req.setSystemVersion(String.valueOf(Build.VERSION.SDK_INT));
        req.setManufacturer(Build.MANUFACTURER);
        req.setModel(Build.MODEL);
        req.setIsNotifyEnabled(NotificationUtils.isNotificationEnabled(context));

        List<DeviceTokenReportReq.DeviceTokensBean> beanList = new ArrayList<>();
        for (Map.Entry<ChannelType, String> entry : regIdMap.entrySet()) {
            DeviceTokenReportReq.DeviceTokensBean bean = new DeviceTokenReportReq.DeviceTokensBean();
            bean.setVendor(entry.getKey().getStrName());
            bean.setDeviceToken(entry.getValue());
            // Vendors whose token is empty are left out of the request.
            if (StringUtil.isNotEmpty(bean.getDeviceToken())) {
                beanList.add(bean);
            }
        }
        req.setDeviceTokens(beanList);
        return req;
    }

    private boolean isUserChanged() {
        // Compares the user id in the TmsChannel store with the last reported user id. A
        // never-reported user reads as "".
        return !TextUtils.equals(ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("user_id"),
                getKvStore().getString("LAST_USER_ID", ""));
    }

    private void saveLastReported(String userId, boolean permissionOn, String appVersion,
                                  String systemVersion, String pId, String tokenLog) {
        getKvStore().putBoolean("LAST_NOTIFY_PERMISSION", permissionOn);
        getKvStore().putString("LAST_APP_VERSION", appVersion);
        getKvStore().putString("LAST_SYSTEM_VERSION", systemVersion);
        getKvStore().putString("LAST_PDD_ID", pId);
        getKvStore().putString("LAST_USER_ID", userId);
        getKvStore().putString("LAST_DEVICE_TOKEN", tokenLog);
    }

    public void checkNotifyPermission() {
        boolean enable = NotificationUtils.isNotificationEnabled(AppContext.getContext());
        // The current value is the default, so with nothing stored yet no change is seen and no
        // report is triggered.
        boolean lastEnable = getKvStore().getBoolean("LAST_NOTIFY_PERMISSION", enable);
        if (lastEnable != enable) {
            Log.info(TAG, "notification permission changed,old=%s,now=%s", lastEnable, enable);
            bindPushToken("notifyPermissionChange");
        }
    }

    /**
     * 在工作线程中上报token
     */
    public void bindPushToken(final String scene) {
        // A call made before init does nothing.
        if (provider == null) {
            Log.info(TAG, "bindPushToken ignore provider == null");
            return;
        }
        // Keeps the network report off the caller's thread, matching reportToken's worker-thread
        // annotation.
        ThreadUtil2.execute(new Runnable() {
            @Override
            public void run() {
                reportToken(scene);
            }
        });
    }

    public void checkDeviceInfoChanged(String accountId) {
        String lastReportAccountId = getKvStore().getString("LAST_PDD_ID", "");
        Log.info(TAG, "checkDeviceInfoChanged acmeId=%s,lastReportAcmeId=%s", accountId, lastReportAccountId);
        // Re-reports when the account id differs from the last reported PID (an unset PID reads as
        // ""), or when the stored user id changed.
        if (!TextUtils.equals(lastReportAccountId, accountId) || isUserChanged()) {
            bindPushToken("acmeIdChange");
        }
    }

    private PushTokenHelper() {
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM's class
     * initialization makes that creation happen once.
     */
    public static PushTokenHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final PushTokenHelper INSTANCE = new PushTokenHelper();
    }

    public void init(PushAccountProvider provider) {
        this.provider = provider;

        // Only a move to the foreground rechecks the permission; a move to the background does
        // nothing.
        AppStateMonitor.getInstance().addListener(state -> this.onAppStateChanged(state));

        bindPushToken("init");
    }

    private void onAppStateChanged(boolean appIsForeground) {
        if (appIsForeground) {
            checkNotifyPermission();
        }
    }

    KvStore getKvStore() {
        // All LAST_* keys live in this store, which is separate from the TmsChannel store that
        // isUserChanged reads user_id from.
        return ModuleApi.get(KvStoreProvider.class).custom(new TmsPushChannel());
    }
}
