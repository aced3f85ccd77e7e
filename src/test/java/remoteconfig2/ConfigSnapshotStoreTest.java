package remoteconfig2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.config5.KeyValueStore;
import app.config8.LocalConfigFile;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;

/**
 * The end of a config update (what the fetcher does with a verified, gunzipped snapshot): the
 * snapshot is kept on disk encrypted with the config key, read back decrypted for the next full
 * update, and its cv becomes the local version; a snapshot with an older cv is not kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigSnapshotStoreTest {
    private Object savedStore;

    @Before
    public void setUp() {
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");
        // the engine's key-value store, as the provider hands it to the engine at start
        Map<String, Object> values = new HashMap<>();
        KeyValueStore store = (KeyValueStore) Proxy.newProxyInstance(KeyValueStore.class.getClassLoader(),
                new Class<?>[]{KeyValueStore.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("put")) {
                        values.put((String) args[0], args[1]);
                        return true;
                    }
                    if (name.equals("remove")) return (String) values.remove(args[0]);
                    if (name.equals("clear")) { values.clear(); return null; }
                    if (name.startsWith("get") && args != null && args.length == 2) return values.getOrDefault(args[0], args[1]);
                    return null;
                });
        savedStore = ReflectionHelpers.getStaticField(ConfigInitializer.class, "contextSupplier");
        ReflectionHelpers.setStaticField(ConfigInitializer.class, "contextSupplier", (Supplier<KeyValueStore>) () -> store);
        ReflectionHelpers.setStaticField(LocalConfigFile.class, "localConfigFile", null);
        new File(Foundation.instance().app().getDir("mango", 0), "raw_config_data.json").delete();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(ConfigInitializer.class, "contextSupplier", savedStore);
        ReflectionHelpers.setStaticField(LocalConfigFile.class, "localConfigFile", null);
    }

    /** An 18-char cv for this environment and app version with the given build. */
    private static String cv(String build) {
        String env = Foundation.instance().environment().isProd() ? "1" : "0";
        return "00" + "0" + env + ConfigUtils.paddedVersion() + build;
    }

    @Test
    public void snapshotIsKeptEncryptedAndOlderOnesAreRefused() throws Exception {
        byte[] snapshot = "{\"upload.chunk_size\":\"512\"}".getBytes(StandardCharsets.UTF_8);
        LocalConfigFile file = LocalConfigFile.getInstance();
        file.saveData(snapshot, false, cv("00000002"), "1");

        assertTrue(file.hasLocalConfig());
        byte[] onDisk = Files.readAllBytes(new File(Foundation.instance().app().getDir("mango", 0),
                "raw_config_data.json").toPath());
        assertFalse(Arrays.equals(snapshot, onDisk));
        assertArrayEquals(snapshot, file.loadData(true));
        assertEquals(cv("00000002"), file.getLocalVersion().cv);

        file.saveData("{}".getBytes(StandardCharsets.UTF_8), false, cv("00000001"), "1");
        assertArrayEquals(snapshot, file.loadData(true));
        assertEquals(cv("00000002"), file.getLocalVersion().cv);
    }
}
