/*
 * Tests the component fetcher against an HTTP server on this machine. setUp zips one file, takes
 * the archive's md5, and serves a component list naming ai.ocr version 1.2.0 with that md5 and a
 * download URL on the same server. The server also serves the archive itself, and VitaManager is
 * initialised with a TestInterface pointing at the server. fetch turns the asynchronous
 * fetchLatestComps callback into a blocking result with a ten-second limit. TestInterface backs
 * every requested store with one in-memory map, whatever the id, and provides no config center and
 * no extra request headers.
 */
package xmg.mobilebase.arch.vita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.vita.storage.IVitaMMKV;
import xmg.mobilebase.putils.Md5Utils;
import xmg.mobilebase.web_asset.core.IFetcherListener;

/**
 * Component fetch against a component service on this machine: a newer version is downloaded,
 * checked and unpacked; the same version again is no update; a wrong md5 fails; a blacklisted
 * component is left alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VitaManagerTest {
    private HttpServer server;
    /**
     * The archive and its md5 are read by the handlers on every request, so a test that changes
     * md5 changes the next listing the server gives.
     */
    private byte[] zip;
    private String md5;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Foundation.init(app, () -> "device-1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("model/a.bin"));
            out.write("weights".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        zip = bytes.toByteArray();
        // The md5 covers the whole archive's bytes, which is what the download returns.
        md5 = Md5Utils.md5Bytes(zip);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/app/v1/components/latest", exchange -> {
            String json = "{\"components\":[{\"comp_id\":\"ai.ocr\",\"version\":\"1.2.0\",\"download_url\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/ocr.zip\",\"md5\":\"" + md5 + "\"}]}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/ocr.zip", exchange -> {
            // The declared length is the archive's size, and the whole archive is written.
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip);
            }
        });
        server.start();
        VitaManager.init(new TestInterface(app, "http://127.0.0.1:" + server.getAddress().getPort()), null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void fetchInstallsNewerComponentOnce() throws Exception {
        VitaManager vita = VitaManager.get();
        // A synchronized list, so the listener's adds from whichever thread runs it and the reads
        // here do not race.
        List<String> updated = Collections.synchronizedList(new java.util.ArrayList<>());
        vita.addOnCompUpdateListener(new VitaManager.OnCompUpdateListener() {
            @Override
            public void onCompStartUpdate(@Nullable java.util.Set<String> comps, boolean silent) {
            }

            @Override
            public void beforeCompUpdate(String compName, String lastVersion, String targetVersion) {
            }

            @Override
            public void onCompUpdated(String compName) {
                updated.add(compName);
            }

            @Override
            public void onCompFinishUpdate(@NonNull List<String> comps, boolean isSilent) {
            }
        });

        // The first fetch installs 1.2.0, unpacks model/a.bin into the component's directory, and
        // reports one update to the listener.
        assertEquals(IFetcherListener.UpdateResult.SUCCESS, fetch(vita, "ai.ocr"));
        assertEquals("1.2.0", vita.getComponentVersion("ai.ocr"));
        assertArrayEquals(new String[]{"model/a.bin"}, vita.getComponentFiles("ai.ocr"));
        assertTrue(new File(vita.getComponentDir("ai.ocr"), "model/a.bin").isFile());
        assertEquals(Collections.singletonList("ai.ocr"), updated);

        // Fetching the same version again is reported as NO_UPDATE, and the listener is not
        // called, so the list keeps one entry.
        assertEquals(IFetcherListener.UpdateResult.NO_UPDATE, fetch(vita, "ai.ocr"));
        assertEquals(1, updated.size());
    }

    @Test
    public void wrongMd5FailsAndBlacklistKeepsComponent() throws Exception {
        VitaManager vita = VitaManager.get();
        // The listing now advertises "0123", which does not match the archive, so the fetch fails
        // and no component directory exists.
        md5 = "0123";
        assertEquals(IFetcherListener.UpdateResult.FAIL, fetch(vita, "ai.ocr"));
        assertNull(vita.getComponentDir("ai.ocr"));

        vita.addBlacklistComps("ai.ocr");
        // While the component is blacklisted, the fetch reports NO_UPDATE even though the listing
        // offers it.
        assertEquals(IFetcherListener.UpdateResult.NO_UPDATE, fetch(vita, "ai.ocr"));
        // Taken off the blacklist at the end so it does not stay on the manager.
        vita.removeBlacklistComps("ai.ocr");
    }

    private IFetcherListener.UpdateResult fetch(VitaManager vita, String comp) throws InterruptedException {
        BlockingQueue<IFetcherListener.UpdateResult> results = new LinkedBlockingQueue<>();
        // Only the result is queued; id and message are dropped. poll returns null after 10
        // seconds, which then fails the caller's assertion.
        vita.fetchLatestComps(Arrays.asList(comp), null, (id, result, msg) -> results.add(result), false);
        return results.poll(10, TimeUnit.SECONDS);
    }

    private static class TestInterface implements IVitaInterface {
        private final Context context;
        private final String host;
        /**
         * One map backs every store the manager asks for, whatever id, multi-process flag or key
         * it passes.
         */
        private final Map<String, String> store = new HashMap<>();

        TestInterface(Context context, String host) {
            this.context = context;
            this.host = host;
        }

        @NonNull
        @Override
        public Context getContext() {
            return context;
        }

        @NonNull
        @Override
        public String providerHost() {
            return host;
        }

        @NonNull
        @Override
        public IVitaMMKV provideMmkv(@NonNull String id, boolean multiProcess, @Nullable String cryptKey) {
            return new IVitaMMKV() {
                @Nullable
                @Override
                public String getString(@NonNull String key, @Nullable String defaultValue) {
                    String value = store.get(key);
                    // A missing key, or one stored as null, reads back as the given default.
                    return value == null ? defaultValue : value;
                }

                @Override
                public void putString(@NonNull String key, @Nullable String value) {
                    store.put(key, value);
                }

                @Override
                public void remove(@NonNull String key) {
                    store.remove(key);
                }
            };
        }

        @Nullable
        @Override
        public IConfigCenter provideConfigCenter() {
            // No config center is provided.
            return null;
        }

        @Override
        public long appStartTime() {
            return 0;
        }

        @Nullable
        @Override
        public Map<String, String> assembleRequestHeader() {
            // No extra request headers are added.
            return null;
        }
    }
}
