package com.melvetor.bg.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.push.model.req.DeviceTokenReportReq;
import com.melvetor.bg.push.model.resp.DeviceTokenReportResp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import app.channel.TmsChannel;

import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * The push module reports the device's push token with the account's device id when it starts, and
 * again only when that id (or the user) changes.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTokenReportTest {

    private final List<DeviceTokenReportReq> reported = new CopyOnWriteArrayList<>();

    /**
     * Waits (at most 5 s) until a report for the device id came, then a little longer; returns the
     * number of reports.
     */
    private int awaitReportFor(String deviceId) throws InterruptedException {
        for (int i = 0; i < 200 && reported.stream().noneMatch(req -> deviceId.equals(req.getPid())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        Thread.sleep(300);
        return reported.size();
    }

    @Test
    public void tokenIsReportedAtStartAndWhenTheDeviceIdChanges() throws Exception {
        // A device has free storage (else the stores open read-only); then the app starts.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // (MMKVCompat keeps the free space it last measured: measure again)
        ReflectionHelpers.setStaticField(MMKVCompat.class, "hasChange", false);
        RuntimeEnvironment.getApplication();
        // What the vendor channel stored when it registered, and the logged-in user.
        ModuleApi.get(KvStoreProvider.class).sdk().putString("v_push_token_xiaomi", "mi-token-1");
        ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).putString("user_id", "u-1");
        String[] deviceId = {"pid-1"};
        PushAccountProvider account = new PushAccountProvider() {
            @Override
            public String getUserId() {
                return "u-1";
            }

            @Override
            public String getBgIdCompat() {
                return deviceId[0];
            }

            @Override
            public DeviceTokenReportResp reportDeviceToken(DeviceTokenReportReq req) {
                reported.add(req);
                DeviceTokenReportResp resp = new DeviceTokenReportResp();
                resp.setSuccess(true);
                return resp;
            }
        };

        // (the app's own start may also have asked for a report: it finds this account too)
        PushManager.init(RuntimeEnvironment.getApplication(), account);
        int reports = awaitReportFor("pid-1");
        assertTrue(reports >= 1);
        DeviceTokenReportReq req = reported.get(0);
        assertEquals("pid-1", req.getPid());
        assertEquals("android", req.getPlatform());
        assertEquals(1, req.getDeviceTokens().size());
        assertEquals("xiaomi", req.getDeviceTokens().get(0).getVendor());
        assertEquals("mi-token-1", req.getDeviceTokens().get(0).getDeviceToken());

        PushTokenHelper.getInstance().checkDeviceInfoChanged("pid-1");
        assertEquals(reports, awaitReportFor("pid-1"));

        deviceId[0] = "pid-2";
        PushTokenHelper.getInstance().checkDeviceInfoChanged("pid-2");
        assertEquals(reports + 1, awaitReportFor("pid-2"));
    }
}
