package com.melvetor.bg.flutterplugin.wifireport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.pdascan.PdaScanManager;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import app.wifi.WifiScanManager;

/**
 * The app's start on a PDA ROM (Shanghai region) with the internal Wi-Fi report switched on: the
 * report is asked for once the start's delayed work runs, and again after its interval.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WifiInternalReportManagerTest {

    private RemoteConfigApi config;

    @After
    public void tearDown() {
        // switched off, the manager ends its thread
        ModuleApi.register(RemoteConfigApi.class, config);
        WifiInternalReportManager.getInstance().refreshReport();
        WifiReportPlugin.pendingBizInfos.clear();
        ShadowSystemProperties.reset();
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WifiScanManager.class, "instance", null);
    }

    @Test
    public void pdaRomReportsFromTheStartAndAgainAfterTheInterval() throws Exception {
        ShadowSystemProperties.override("ro.product.pda", "true");
        RuntimeEnvironment.getApplication();
        config = ModuleApi.get(RemoteConfigApi.class);
        ModuleApi.register(RemoteConfigApi.class, (RemoteConfigApi) Proxy.newProxyInstance(
                RemoteConfigApi.class.getClassLoader(), new Class<?>[]{RemoteConfigApi.class},
                (proxy, method, args) -> "isFlowControl".equals(method.getName()) && "wifi_internal_report".equals(args[0])
                        ? Boolean.TRUE : method.invoke(config, args)));
        WifiReportPlugin.pendingBizInfos.clear();

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, WifiReportPlugin.pendingBizInfos.size());
        assertEquals(-88, WifiReportPlugin.pendingBizInfos.get(0).bizType);
        assertEquals("internal", WifiReportPlugin.pendingBizInfos.get(0).bizParams.get("type"));

        // no report was taken (no scan), so the check after 5 min 5 s asks again
        shadowOf(Looper.getMainLooper()).idleFor(305, TimeUnit.SECONDS);
        for (int i = 0; i < 200 && WifiReportPlugin.pendingBizInfos.size() < 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, WifiReportPlugin.pendingBizInfos.size());
    }
}
