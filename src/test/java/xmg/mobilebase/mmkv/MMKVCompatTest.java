package xmg.mobilebase.mmkv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.tencent.mmkv.MMKVDataWithCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

/**
 * MMKVCompat, set up as the app's start does, hands out per-module stores that keep what is
 * written (also across two handles of one module); with the native side not ready it falls back
 * to SharedPreferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MMKVCompatTest {

    private static void init(boolean ready) {
        Context context = RuntimeEnvironment.getApplication();
        // enough free space, else every module opens read-only
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        MMKVCompat.init(context, context.getPackageName(), true, false, false, new Initializer() {
            @Override
            public void loadSo(String name) {
                System.loadLibrary(name);
            }

            @Override
            public boolean isReady() {
                return ready;
            }
        });
    }

    @Test
    public void moduleKeepsValuesPerModule() {
        init(true);
        MMKVPreferences prefs = MMKVCompat.moduleWithBusiness(MMKVModuleSource.BS, "config", false, false);
        assertTrue(prefs instanceof MMKVProxy);
        prefs.putString("k", "v").putInt("n", 7).putBoolean("b", true);

        MMKVPreferences again = MMKVCompat.moduleWithBusiness(MMKVModuleSource.BS, "config", false, false);
        assertEquals("v", again.getString("k", null));
        assertEquals(7, again.getInt("n", 0));
        assertTrue(again.getBoolean("b", false));
        assertEquals("", MMKVCompat.moduleWithBusiness(MMKVModuleSource.CS, "config", false, false).getString("k"));

        MMKVDataWithCode written = prefs.encodeStringWithCode("ab", "1");
        assertEquals(0, written.getCode());
        assertTrue(written.isPutDataState());
        MMKVDataWithCode read = again.decodeStringWithCode("ab", null);
        assertEquals("1", read.getResponseData());

        prefs.remove("k");
        assertFalse(again.contains("k"));
    }

    @Test
    public void lowStorageBlocksEncodeStringWithCode() {
        init(true);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 1, 1);
        MMKVCompat.isStorageEnough();
        try {
            MMKVPreferences prefs = MMKVCompat.moduleWithBusiness(MMKVModuleSource.BS, "low", false, false);
            prefs.encodeStringWithCode("ab", "1");
            assertNull(prefs.decodeStringWithCode("ab", null).getResponseData());
        } finally {
            init(true);
            MMKVCompat.isStorageEnough();
        }
    }

    @Test
    public void notReadyFallsBackToSharedPreferences() {
        init(false);
        MMKVPreferences prefs = MMKVCompat.moduleWithBusiness(MMKVModuleSource.Network, "sp", false, false);
        assertTrue(prefs instanceof SharedPreferenceProxy);
        prefs.putString("k", "v").commit();
        assertEquals("v", RuntimeEnvironment.getApplication()
                .getSharedPreferences(MMKVCompat.createMMKVModule("Network", "sp"), Context.MODE_PRIVATE)
                .getString("k", null));
    }
}
