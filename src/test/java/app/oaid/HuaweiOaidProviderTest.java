package app.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import app.config2.AbTestClient;
import app.config6.AppContext;
import app.exp.ExpConfigManager;
import exp.ExpService;
import hms.OpenIdsService;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

/**
 * The OAID job on a Huawei device with the new-method switch off: the provider binds the HMS
 * open-id service, reads its OAID off the main thread and keeps it in the "identifier" store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HuaweiOaidProviderTest {

    @Test
    public void oaidComesFromHmsServiceAndIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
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
        MMKVPreferences identifiers = MMKVCompat.moduleWithBusiness(MMKVModuleSource.CS, "identifier", true);
        identifiers.remove("OAID");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.huawei.hwid", "com.huawei.hms.opendevice.OpenIdsService"), new OpenIdsService.Stub() {
                    @Override
                    public String getOaid() {
                        return "hw-oaid-3c";
                    }
                });
        // the AB service answers every switch "off" (here: ab_hw_oaid_new_method_5150)
        AbTestClient off = (AbTestClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AbTestClient.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        Object manager = ReflectionHelpers.callStaticMethod(ExpConfigManager.class, "getInstance");
        Object saved = ReflectionHelpers.getField(manager, "expConfig");
        ReflectionHelpers.setField(manager, "expConfig", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ExpService.class}, (p, m, a) -> "getExpClient".equals(m.getName()) ? off : null));
        HuaweiOaidProvider provider = new HuaweiOaidProvider();
        try {
            provider.init(app);
            for (int i = 0; i < 200 && !provider.isSupported(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            ReflectionHelpers.setField(manager, "expConfig", saved);
        }
        String kept = identifiers.getString("OAID");
        identifiers.remove("OAID");
        identifiers.remove("OAID_update");

        assertTrue(provider.isSupported());
        assertEquals("hw-oaid-3c", provider.getOaid());
        assertEquals("hw-oaid-3c", kept);
    }
}
