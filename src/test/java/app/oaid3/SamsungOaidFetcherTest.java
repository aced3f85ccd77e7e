package app.oaid3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import app.config6.AppContext;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

/**
 * The OAID job on a Samsung ROM: the fetcher binds the system's device id service, asks it over
 * its binder interface off the main thread and keeps the answer in the "identifier" store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SamsungOaidFetcherTest {

    @Test
    public void oaidIsAskedFromDeviceIdServiceAndKept() throws Exception {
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
        // the system service: answers call 1 of its interface with the device's OAID
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.samsung.android.deviceidservice.IDeviceIdService");
                reply.writeNoException();
                reply.writeString(code == 1 ? "sm-oaid-51" : null);
                return true;
            }
        };
        ComponentName name = new ComponentName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service);

        SamsungOaidFetcher fetcher = new SamsungOaidFetcher();
        fetcher.init(app);
        for (int i = 0; i < 300 && !fetcher.isSupported(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(fetcher.isSupported());
        assertEquals("sm-oaid-51", fetcher.getOaid());
        assertEquals("sm-oaid-51", identifiers.getString("OAID"));
    }
}
