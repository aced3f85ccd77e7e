package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import app.channel.TmsChannel;
import app.config6.AppContext;
import app.diagnostics.DiagnosticReport;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * The environment switch of the debug hub: choosing the test environment drops the logged-in user
 * and the Dart mock switch, is kept for the restarted app (whose start report names it) and turns
 * on the test-only rules (all logs, pinning switchable); a type outside 0..2 is ignored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebugHelperTest {

    @After
    public void backToProduction() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("SharedPrefDebugKv", Context.MODE_PRIVATE).edit().clear().commit();
        DebugHelper.init(app);
    }

    @Test
    public void testEnvironmentIsKeptAndClearsUserCaches() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        MMKVCompat.init(app, app.getPackageName(), true, false, false, new Initializer() {
            @Override
            public void loadSo(String name) {
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });
        KvStoreProvider stores = ModuleApi.get(KvStoreProvider.class);
        stores.custom(new TmsChannel()).putString("userPersistKey", "{\"uid\":\"u1\"}");
        stores.custom(new TmsChannel("tms_flutter")).putBoolean("keyMockSwitch", true);
        DebugHelper.init(app);
        assertFalse(DebugFacade.isDebugEnv());
        assertEquals(2, DebugHelper.getLogLevel());
        assertTrue(DebugHelper.isSslPinEnabled());

        DebugHelper.setEnvType(1);
        DebugHelper.setEnvType(7);

        assertNull(stores.custom(new TmsChannel()).getString("userPersistKey"));
        assertFalse(stores.custom(new TmsChannel("tms_flutter")).contains("keyMockSwitch"));
        DebugHelper.init(app);
        assertTrue(DebugFacade.isDebugEnv());
        assertEquals(1, DebugHelper.getEnvFlag());
        assertEquals(0, DebugHelper.getLogLevel());
        assertTrue(DebugHelper.isLogcatEnabled());
        DebugHelper.setSslPinEnabled(false);
        assertFalse(DebugHelper.isSslPinEnabled());
        assertTrue(DiagnosticReport.buildEnvReport(app).endsWith("\nenv:1"));
    }
}
