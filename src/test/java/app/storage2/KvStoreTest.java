package app.storage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import app.channel.TmsChannel;
import app.config6.AppContext;
import app.debug.KvStore;
import app.location3.LocationLifecycleConfig;
import app.storage3.StorageFactory;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * The app's key-value stores as its modules get them: KvStoreProvider.custom(channel) opens an
 * MMKV module per channel name, KvStoreFactory does the same for DelegatingStorageFactory, and a
 * channel without a name gets a store that keeps nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KvStoreTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // (MMKVCompat keeps the free space it last measured: measure again)
        ReflectionHelpers.setStaticField(MMKVCompat.class, "hasChange", false);
        MMKVCompat.init(context, context.getPackageName(), true, false, false, new Initializer() {
            @Override
            public void loadSo(String name) {
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });
    }

    @Test
    public void customStoreKeepsValuesPerChannel() {
        KvStoreProvider provider = ModuleApi.get(KvStoreProvider.class);
        KvStore common = provider.custom(new TmsChannel());
        // the app's start of an earlier test may have kept its own values here
        for (String key : common.getAllKeys()) {
            common.remove(key);
        }
        common.putString("pdd_id", "abc");
        common.putLong("last", 42L);
        common.putBoolean("gray", true);

        KvStore again = provider.custom(new TmsChannel("tms_common"));
        assertEquals("abc", again.getString("pdd_id"));
        assertEquals(42L, again.getLong("last"));
        assertTrue(again.getBoolean("gray"));
        String[] keys = again.getAllKeys();
        Arrays.sort(keys);
        assertArrayEquals(new String[]{"gray", "last", "pdd_id"}, keys);

        // another channel is another store; one kept by a single process still keeps values
        KvStore lifecycle = provider.custom(new LocationLifecycleConfig());
        assertNull(lifecycle.getString("pdd_id"));
        lifecycle.putInt("count", 3);
        assertEquals(3, provider.custom(new LocationLifecycleConfig()).getInt("count"));

        again.remove("pdd_id");
        assertFalse(common.contains("pdd_id"));
    }

    @Test
    public void storeWithoutNameKeepsNothing() {
        KvStore none = ModuleApi.get(KvStoreProvider.class).custom(null);
        none.putString("k", "v");
        assertNull(none.getString("k"));
        assertEquals("d", none.getString("k", "d"));
        assertEquals(0, none.getAllKeys().length);
    }

    @Test
    public void storageFactoryOpensTheSameModules() {
        StorageFactory.Storage storage = new KvStoreFactory().openStorage("sdk_test", true);
        storage.putString("a", "1");
        storage.putInt("b", 2);
        assertEquals("1", new KvStoreFactory().openStorage("sdk_test", true).getString("a", null));
        storage.clear();
        assertEquals(0, storage.getAllKeys().length);
        assertEquals(7, storage.getInt("b", 7));
    }
}
