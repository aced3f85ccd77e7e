package app.identifier;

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

import app.config6.AppContext;
import openid.OpenIdService;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

/**
 * The OAID job on a OnePlus/OPPO-family ROM: the provider binds the system's open-id service,
 * asks it for this package's "OUID" and keeps the answer in the "identifier" store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OplusOpenIdIdentifierTest {

    @Test
    public void oaidComesFromOpenIdServiceAndIsKept() throws Exception {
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
                new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"), new OpenIdService.Stub() {
                    @Override
                    public String getId(String pkgName, String signatureHash, String type) {
                        return "OUID".equals(type) && app.getPackageName().equals(pkgName) ? "op-oaid-51" : null;
                    }
                });

        OplusOpenIdIdentifier provider = new OplusOpenIdIdentifier();
        provider.init(app);
        for (int i = 0; i < 200 && !provider.isSupported(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(provider.isSupported());
        assertEquals("op-oaid-51", provider.getOaid());
        assertEquals("op-oaid-51", identifiers.getString("OAID"));
    }
}
