/*
 * Runs the patch result service against a real local HTTP server and checks its two effects on a
 * successful patch. setUp installs the Robolectric application, starts a server on a free loopback
 * port that queues every request body, and points the bg.server.host property at it. The test
 * hands the service a successful result for a fresh cache file. It then polls until a report has
 * arrived and the file is gone. tearDown restores the property and stops the server.
 */
package xmg.mobilebase.tinker_upgrade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tinker.lib.service.PatchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.tinker_upgrade.tinkerhelper.BGTinkerResultService;

/**
 * When Tinker hands the result service a patch result, the result goes to the upgrade server (here
 * on this machine, by the bg.server.host setting) and a successful patch's raw file is removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BGTinkerResultServiceTest {
    private HttpServer server;
    private String savedHost;
    /**
     * Written by the server's handler thread and read by the test thread; the blocking poll lets
     * the test wait for a report with a timeout.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        // Port 0 lets the system pick a free port, so parallel runs do not clash; the real port is
        // read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/app/v1/patch/report", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                reports.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            // The length is given up front, so the client reads exactly these two bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The property is JVM-wide, so its old value is kept for tearDown to put back.
        savedHost = System.getProperty("bg.server.host");
        System.setProperty("bg.server.host", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // System.setProperty throws on a null value, so a property that was absent is cleared
        // instead.
        if (savedHost != null) {
            System.setProperty("bg.server.host", savedHost);
        } else {
            System.clearProperty("bg.server.host");
        }
        server.stop(0);
    }

    @Test
    public void patchResultIsReportedAndRawPatchRemoved() throws Exception {
        File raw = new File(RuntimeEnvironment.getApplication().getCacheDir(), "patch.apk");
        // createNewFile is false if the file already exists, so this proves the file is new and
        // its later absence comes from the service.
        assertTrue(raw.createNewFile());
        PatchResult result = new PatchResult();
        result.isSuccess = true;
        result.rawPatchFilePath = raw.getAbsolutePath();

        BGTinkerResultService service = Robolectric.buildService(BGTinkerResultService.class).create().get();
        service.onPatchResult(result);

        String report = null;
        // At most 200 rounds of about 50 ms each, roughly 10 s; the loop stops once a report is in
        // and the file is gone.
        for (int i = 0; i < 200 && (report == null || raw.exists()); i++) {
            // Robolectric's main looper does not run posted work by itself, so each round drains
            // it in case the service posts there.
            ShadowLooper.idleMainLooper();
            if (report == null) {
                report = reports.poll(50, TimeUnit.MILLISECONDS);
            } else {
                // Once the report is in, only the deletion is awaited, so a plain sleep stands in
                // for the poll.
                Thread.sleep(50);
            }
        }
        assertNotNull("no report", report);
        // The report is the failure message, so a failing run shows the body that was sent.
        assertTrue(report, report.contains("InstallOk"));
        assertFalse(raw.exists());
    }
}
