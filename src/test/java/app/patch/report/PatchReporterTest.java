/*
 * Checks PatchReporter2 in two ways. First, a step report must reach a local HTTP server that the
 * test installs as the UPGRADE_API domain: setUp replaces the registered DomainApi with a proxy
 * that returns the server's host for that type and forwards every other call to the app's own
 * DomainApi. tearDown puts the app's DomainApi back and clears the reporter singleton, so the next
 * getInstance builds against the restored domains. Second, download results are checked without
 * the network: a success goes to the PatchListener with path and version, a failure deletes the
 * file set in fileManager.
 */
package app.patch.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.common_upgrade.PatchListener;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;

/**
 * Patch reporting as the upgrade module drives it: each step of a hot patch is told to the
 * upgrade server (the app's UPGRADE_API domain); a downloaded patch goes to the listener the
 * patch config set (which installs it), a failed download leaves no partial file behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PatchReporterTest {
    private HttpServer server;
    /**
     * The DomainApi registered before the test, kept so the proxy can forward to it and tearDown
     * can restore it.
     */
    private DomainApi appDomains;
    /**
     * Each entry is the HTTP method, a space and the body; holds up to 4 reports.
     */
    private final BlockingQueue<String> reports = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the request before replying, so the report is already queued when the client
        // sees the reply.
        server.createContext("/api/app/v1/patch/report", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                reports.add(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Length -1 sends 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        appDomains = ModuleApi.get(DomainApi.class);
        // The args null check covers methods called with no arguments; only getDomain with
        // UPGRADE_API is answered with the local host.
        ModuleApi.register(DomainApi.class, (DomainApi) Proxy.newProxyInstance(DomainApi.class.getClassLoader(),
                new Class<?>[]{DomainApi.class}, (proxy, method, args) ->
                        "getDomain".equals(method.getName()) && args != null && args[0] == DomainType.UPGRADE_API
                                ? host : method.invoke(appDomains, args)));
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ModuleApi.register(DomainApi.class, appDomains);
        // Private static field cleared by reflection; the name must match the class or
        // getDeclaredField throws.
        Field instance = PatchReporter2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void stepIsReportedToUpgradeServer() throws Exception {
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        // Reports the InstallFail step for patch version 7; the map's entries are sent in the same
        // JSON body.
        PatchReporter2.getInstance(AppContext.getContext()).report(PatchReportAction.InstallFail, 7L,
                new QuickCall.ResponseCallback<Void>() {
                    @Override
                    public void onResponse(QuickHttpResult<Void> result) {
                        codes.add(result.getCode());
                    }

                    @Override
                    public void onFailure(IOException e) {
                        codes.add(-1);
                    }
                }, Collections.singletonMap("error_code", "-3"));

        long deadline = System.currentTimeMillis() + 10000;
        // The callback is delivered on the main looper, so the loop pumps it every 20 ms for up to
        // 10 seconds.
        while (codes.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // poll gives null if no code came, which fails the comparison.
        assertEquals(Integer.valueOf(200), codes.poll());
        String report = reports.poll(1, TimeUnit.SECONDS);
        assertTrue(report, report.startsWith("POST "));
        // substring(5) drops the "POST " prefix the server added, leaving the JSON body.
        JSONObject body = new JSONObject(report.substring(5));
        assertEquals("InstallFail", body.getString("action"));
        assertEquals(7L, body.getLong("patch_version"));
        assertEquals("-3", body.getString("error_code"));
        // Only checked to be present; its value is not fixed by the test.
        assertTrue(body.has("internal_no"));
    }

    @Test
    public void downloadedPatchGoesToListenerAndFailedOneIsDeleted() throws Exception {
        List<String> installs = new ArrayList<>();
        PatchReporter2 reporter = PatchReporter2.create(AppContext.getContext());
        reporter.setPatchListener(new PatchListener() {
            @Override
            public void onPatchDownload(String patchFilePath, long patchVersion) {
                installs.add(patchFilePath + "@" + patchVersion);
            }

            @Override
            public void onReport(PatchReportAction action) {
            }

            @Override
            public void onPatchClean() {
            }

            @Override
            public void onPatchReceived(PatchUpgradeInfo patchUpgradeInfo) {
            }
        });
        PatchUpgradeInfo info = new PatchUpgradeInfo();
        info.patchVersion = 12L;
        File patch = new File(AppContext.getContext().getCacheDir(), "patch_12.apk");
        // createNewFile returns false if the file already exists, so this also proves it starts
        // new and empty.
        assertTrue(patch.createNewFile());

        // A failed result must not reach the listener.
        reporter.onDownloadResult(false, info, patch.getPath());
        assertTrue(installs.isEmpty());
        reporter.onDownloadResult(true, info, patch.getPath());
        // A successful result passes the file path and patch version 12, joined here as path@12.
        assertEquals(Collections.singletonList(patch.getPath() + "@12"), installs);

        // Points the file manager at the test file, so the failure handler below deletes that
        // file.
        reporter.fileManager.setPatchPath(patch.getPath());
        reporter.onDownloadFailed(info);
        assertFalse(patch.exists());
    }
}
