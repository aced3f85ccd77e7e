/*
 * Starts a local HTTP server on a free port and runs DownloadFileApi against it twice. The first
 * download should save the body under the given name, and the second should report the error
 * status. The server serves one known path with a fixed body and answers any other path with 404.
 * Each download gets its own latch, so the test thread can wait for the asynchronous callback. A
 * shared two-slot array carries the saved path and the error text back to the assertions.
 */
package com.melvetor.bg.helper.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvetor.bg.api.download.DownloadFileApi;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.config6.AppContext;
import download.DownloadCallback;

/**
 * A file download through the DownloadFileApi service: the body is saved under the type's folder
 * with the given name; an error status is reported as a failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadFileApiTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The download module reads its context from AppContext, so the holder is set before any
        // download runs.
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        // Port 0 lets the system choose a free port; getAddress().getPort() reads the chosen one
        // when the URLs are built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /label.txt is found; any other path, such as /other.txt below, gets status 404
            // with the body "missing".
            boolean found = exchange.getRequestURI().getPath().equals("/label.txt");
            byte[] body = (found ? "label-42" : "missing").getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the encoded body, e.g. 8 for "label-42" in UTF-8.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once and frees its port for the next test.
        server.stop(0);
    }

    @Test
    public void savesBodyOrReportsStatus() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Slot 0 receives the saved path from onSuccess; slot 1 receives the message from
        // onFailed.
        String[] result = new String[2];

        CountDownLatch done = new CountDownLatch(1);
        ModuleApi.get(DownloadFileApi.class).downloadFile(base + "/label.txt", "file", false, "label.txt",
                callback(result, done));
        // Fails the test instead of hanging if no callback arrives within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        File file = new File(result[0]);
        assertEquals("label.txt", file.getName());
        assertEquals("label-42", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        CountDownLatch failed = new CountDownLatch(1);
        // Cleared so that a stale path from the first download cannot pass for a result of the
        // second.
        result[0] = null;
        ModuleApi.get(DownloadFileApi.class).downloadFile(base + "/other.txt", "file", false, null,
                callback(result, failed));
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        // Pins the exact wording and spacing the service uses for a failed HTTP status.
        assertEquals("failed httpCode =404", result[1]);
    }

    /**
     * Either callback counts the latch down, so await returns on success or failure alike, and the
     * assertions then check which slot was filled.
     */
    private static DownloadCallback callback(String[] result, CountDownLatch latch) {
        return new DownloadCallback() {
            @Override
            public void onSuccess(String path) {
                result[0] = path;
                latch.countDown();
            }

            @Override
            public void onFailed(String errorMsg) {
                result[1] = errorMsg;
                latch.countDown();
            }
        };
    }
}
