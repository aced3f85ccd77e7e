package vita.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import app.config6.AppContext;
import app.host.BgVitaHostProvider;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.vita.VitaManager;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.putils.Md5Utils;
import xmg.mobilebase.web_asset.core.IFetcherListener;

/**
 * The component manager run with the app's host glue (BgVitaHostProvider over VitaInterfaceImpl):
 * a component fetched from the component service is unpacked under the app's files, and what is
 * installed is kept in the app's MMKV store, so a later start of the manager still knows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VitaInterfaceImplTest {
    private HttpServer server;

    /** The app's host glue, with the component service on this machine. */
    private static class LocalHost extends BgVitaHostProvider {
        private final String host;

        LocalHost(String host) {
            this.host = host;
        }

        @NonNull
        @Override
        public String providerHost() {
            return host;
        }
    }

    @Before
    public void setUp() throws Exception {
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
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("face/model.bin"));
            out.write("weights".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        byte[] zip = bytes.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/app/v1/components/latest", exchange -> {
            String json = "{\"components\":[{\"comp_id\":\"ai.face\",\"version\":\"3.1.0\",\"download_url\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/face.zip\",\"md5\":\"" + Md5Utils.md5Bytes(zip) + "\"}]}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/face.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void fetchedComponentIsInstalledAndRemembered() throws Exception {
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        VitaManager.init(new LocalHost(host), null);
        BlockingQueue<IFetcherListener.UpdateResult> results = new LinkedBlockingQueue<>();

        VitaManager.get().fetchLatestComps(Collections.singletonList("ai.face"), null,
                (id, result, msg) -> results.add(result), false);

        assertEquals(IFetcherListener.UpdateResult.SUCCESS, results.poll(10, TimeUnit.SECONDS));
        Context context = RuntimeEnvironment.getApplication();
        String dir = VitaManager.get().getComponentDir("ai.face");
        assertTrue(dir, dir.startsWith(context.getFilesDir().getPath()) && new File(dir, "face/model.bin").isFile());

        VitaManager.init(new LocalHost(host), null);
        assertEquals("3.1.0", VitaManager.get().getComponentVersion("ai.face"));
    }
}
