package app.scan3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

import app.channel.TmsChannel;
import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * Scan images as the PDA scanners hand them over: a code is made safe for a file name inside the
 * scan folder; with failed-scan upload switched on for this device, a failed scan's image is saved
 * and uploaded, after which the next failed upload waits for the configured gap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanUploadManagerTest {

    @After
    public void tearDown() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ModuleApi.class, "registered")).remove(RemoteConfigApi.class);
        ReflectionHelpers.setStaticField(ScanUploadManager.class, "instance", null);
    }

    @Test
    public void failedScanImageIsSavedUploadedThenThrottled() throws Exception {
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
        ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).putString("pdd_id", "7");
        String device = (Build.MANUFACTURER + Build.MODEL).toLowerCase().replaceAll("[ .-]", "_");
        ModuleApi.register(RemoteConfigApi.class, (RemoteConfigApi) Proxy.newProxyInstance(
                RemoteConfigApi.class.getClassLoader(), new Class<?>[]{RemoteConfigApi.class},
                (proxy, method, args) -> "isFlowControl".equals(method.getName())
                        ? (args[0].equals(device + "_upload_scan_failed") || (Boolean) args[1]) : args[1]));
        ScanUploadManager manager = ScanUploadManager.getInstance();

        String path = manager.buildSavePath("A/B C", false, 1000L);
        assertTrue(path, path.endsWith(File.separator + "cpgRegex-A%2FB+C_7_1000_rom"
                + Build.MODEL.toLowerCase().replaceAll("\\s", "").replace(".", "") + "_empty.bmp"));
        String failed = manager.buildSavePath(null, true, 1000L);
        assertEquals(new File(path).getParent(), new File(failed).getParent());
        assertTrue(manager.isFailedUploadEnabled());
        assertTrue(manager.isBeyondUploadGap(2));

        byte[] image = {1, 2, 3};
        Thread worker = new Thread(() -> manager.saveBytesAndUploadFailedAsync(true, failed, image, 30L));
        worker.start();
        worker.join();
        assertArrayEquals(image, Files.readAllBytes(new File(failed).toPath()));
        assertFalse(manager.isBeyondUploadGap(2));
        assertTrue(manager.isBeyondUploadGap(0));
    }
}
