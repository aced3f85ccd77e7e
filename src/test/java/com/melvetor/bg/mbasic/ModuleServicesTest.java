package com.melvetor.bg.mbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import pmm.PmmParamsCallback;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.pmm.interceptor.PMMInterceptorType;

/**
 * The module services as the app's start sets them up: a custom report reaches PMM with the app's
 * tags, and the start's device-id refresh reaches its callback.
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
    public void startDeviceIdRefreshReachesItsCallback() throws InterruptedException {
        // No server answers here, so the start's refreshPddId("1", ...) ends in its error callback.
        waitFor(() -> ShadowLog.getLogsForTag("TmsApplicationLike").stream()
                .anyMatch(item -> item.msg.startsWith("refreshPddId success") || item.msg.startsWith("refreshPddId failed")));
    }
}
