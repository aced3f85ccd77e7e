package app.commandcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.melvetor.bg.command.CommandCenterHandler;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.command_center.CommandCenter;
import xmg.mobilebase.command_center.RcProvider;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * The command center's provider the app's start registers: the commands' reports go to the app's
 * ReportApi as custom reports (string props as extras, numbers as longs) and their stores keep
 * what is put in them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandCenterUploadProviderTest {

    @After
    public void tearDown() throws Exception {
        for (String name : new String[]{"instance", "rcProvider"}) {
            Field field = CommandCenter.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field initialized = CommandCenterHandler.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        Field registered = ModuleApi.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Map<?, ?>) registered.get(null)).remove(ReportApi.class);
    }

    @Test
    public void reportsGoToReportApiAndStoresKeepValues() {
        Application app = RuntimeEnvironment.getApplication();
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
        List<Object[]> reports = new ArrayList<>();
        ModuleApi.register(ReportApi.class, (ReportApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ReportApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("reportCustom")) {
                        reports.add(args);
                    }
                    return null;
                }));

        CommandCenterRegistrar.registerCommandCenter();
        RcProvider provider = CommandCenter.getRcProvider();
        assertTrue(provider instanceof CommandCenterUploadProvider);

        provider.report(10151L, Collections.singletonMap("event", "report_version"), Collections.singletonMap("cost", 5L));

        assertEquals(1, reports.size());
        assertEquals(10151L, reports.get(0)[0]);
        assertNull(reports.get(0)[1]);
        assertEquals(Collections.singletonMap("event", "report_version"), reports.get(0)[2]);
        assertEquals(Collections.singletonMap("cost", 5L), reports.get(0)[4]);

        RcProvider.KeyValueStore store = provider.createStorage("cc_test", false).get();
        assertTrue(store.putString("pending", "[7]"));
        store.putBoolean("done", true);
        RcProvider.KeyValueStore again = provider.createStorage("cc_test", false).get();
        assertEquals("[7]", again.get("pending", null));
        assertTrue(again.getBoolean("done", false));
    }
}
