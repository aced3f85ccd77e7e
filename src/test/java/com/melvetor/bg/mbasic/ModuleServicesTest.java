package com.melvetor.bg.mbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.secure.PddIdCallback;
import com.melvetor.bg.mbasic.secure.SecureApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.mbasic.upgrade.AppUpgradeApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import pmm.PmmParamsCallback;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.pmm.interceptor.PMMInterceptorType;

/**
 * The module services as the app's start sets them up: the upgrade check remembers the newest
 * build the server offered, a custom report reaches PMM with the app's tags, and the device-id
 * lookup answers without the native secure library.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleServicesTest {

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void upgradeCheckKeepsNewestOfferedBuild() throws Exception {
        // A device has free storage (Robolectric reports none until told; stores opened then turn
        // read-only): the free space MMKV measured at the start is measured again.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Field measured = MMKVCompat.class.getDeclaredField("hasChange");
        measured.setAccessible(true);
        measured.set(null, false);
        AppUpgradeApi upgrade = ModuleApi.get(AppUpgradeApi.class);
        long current = Foundation.instance().appTools().internalNo();
        ModuleApi.get(KvStoreProvider.class).sdk().putLong("key_latest_app_internal_no", current + 1);
        waitFor(upgrade::hasAppUpgradeInfo);
        // The server (its stand-in here) offers nothing newer: the newest build is the running one.
        upgrade.checkAppUpgrade();
        assertFalse(upgrade.hasAppUpgradeInfo());
    }

    @Test
    public void customReportReachesPmmWithAppTags() throws Exception {
        Field field = PMMReporter.class.getDeclaredField("interceptors");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<PMMInterceptorType, PmmParamsCallback> interceptors = (Map<PMMInterceptorType, PmmParamsCallback>)
                field.get(PMMReporter.getInstance());
        PmmParamsCallback previous = interceptors.get(PMMInterceptorType.EXP);
        AtomicReference<PmmParams> seen = new AtomicReference<>();
        PMMReporter.getInstance().registerInterceptor(PMMInterceptorType.EXP, params -> {
            if ("90397".equals(params.getIdRawValue())) {
                seen.set(params);
            }
        });
        try {
            // Reports are dropped until the report module's background setup has run.
            waitFor(() -> {
                try {
                    Executors.newSingleThreadExecutor().submit(() -> ModuleApi.get(ReportApi.class).reportCustom(
                            90397L, Collections.singletonMap("scene", "test"), null, null, null)).get();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return seen.get() != null;
            });
        } finally {
            interceptors.put(PMMInterceptorType.EXP, previous);
        }
        assertEquals("test", seen.get().getTags().get("scene"));
        assertEquals("3.4.6", seen.get().getTags().get("app_version"));
        assertNotNull(seen.get().getExtras().get("isSupport64Bit"));
    }

    @Test
    public void deviceIdLookupAnswersWithoutNativeLibrary() {
        assertEquals("", ModuleApi.get(SecureApi.class).getAntiContent(1L));
    }
}
