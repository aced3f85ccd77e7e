package xmg.mobilebase.app_upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import app.config6.AppContext;
import config.remote.ConfigBatchListener;
import config.remote.ConfigListener;
import config.remote.ConfigManager;
import config.remote.ConfigObserverHandle;
import config.remote.ConfigProvider;
import upgrade.util2.FileMd5Util;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The upgrade alert's picture: the one remote config names is downloaded (here from this machine)
 * and its path kept once its MD5 matches; a kept picture with the same MD5 is not fetched again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownLoadPictureManagerTest {
    static volatile String pictureConfig;

    /** The remote-config source, as the app registers one. */
    public static class LocalConfig implements ConfigProvider {
        @Override public void addListener(@NonNull ConfigBatchListener listener) { }
        @Override public void registerObserver(@NonNull ConfigObserverHandle handle) { }
        @Override public boolean getBoolean(@NonNull String key, boolean def, @NonNull ConfigListener l) { return def; }
        @Override public boolean subscribe(@NonNull String key, @NonNull ConfigListener l) { return false; }
        @Nullable @Override public String getConfiguration(@NonNull String key, @Nullable String def) {
            return "upgrade.upgrade_picture".equals(key) ? pictureConfig : def;
        }
    }

    private final byte[] picture = "PNG-bytes-of-the-upgrade-picture".getBytes();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(picture);
            }
        });
        server.start();
        ConfigManager.getInstance().setProviderClass(LocalConfig.class);
    }

    @After
    public void tearDown() {
        ConfigManager.getInstance().setProviderClass(null);
        server.stop(0);
    }

    @Test
    public void configuredPictureIsDownloadedOnceAndItsPathKept() throws Exception {
        File expected = new File(RuntimeEnvironment.getApplication().getCacheDir(), "expected.png");
        Files.write(expected.toPath(), picture);
        pictureConfig = "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png\",\"md5\":\""
                + FileMd5Util.getFileMd5(expected) + "\"}";

        DownLoadPictureManager.downloadPicture(RuntimeEnvironment.getApplication());
        String path = null;
        for (int i = 0; i < 100 && path == null; i++) {
            Thread.sleep(50);
            path = UpgradePrefs.getInstance().getPicturePath();
        }
        assertNotNull("picture path not kept", path);
        assertArrayEquals(picture, Files.readAllBytes(new File(path).toPath()));

        DownLoadPictureManager.downloadPicture(RuntimeEnvironment.getApplication());
        Thread.sleep(200);
        assertEquals(1, requests.get());
    }
}
