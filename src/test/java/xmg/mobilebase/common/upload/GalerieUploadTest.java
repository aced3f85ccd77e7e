/*
 * Serves two endpoints on a local server, each logging the request as its path plus body and
 * replying with fixed JSON, and points the upload service at it by swapping in a GalerieConfig
 * whose upload and no-login hosts are both that server. setUp keeps the service's previous inner
 * impl and tearDown restores it, so the swap does not reach other tests. The test uploads a
 * one-line text file synchronously, then checks the returned URL and the listener's finish code.
 * It also checks that exactly two requests came in, the signature request first, and that the
 * logged upload request holds both the signature and the file's text.
 */
package xmg.mobilebase.common.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.annotation.NonNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.config6.AppContext;
import app.upload3.VideoUploadReq;
import app.upload3.listener.VideoUploadListener;
import galerie.GalerieConfig;
import galerie.HostInfoProvider;
import galerie.ReportCallback;
import okhttp3.Dns;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.common.upload.provider.GalerieInnerImpl;
import xmg.mobilebase.common.upload.task.GalerieService;

/**
 * A file upload as the command center asks for one: the upload service gets a signature from the
 * signature host, then sends the file with it (as a part of the request's media type) to the
 * upload host -- both on this machine, as the app's upload settings give them -- and hands back
 * the file's URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GalerieUploadTest {
    private HttpServer server;
    /**
     * Each entry is "path body"; the assertions match the path with startsWith and the signature
     * and file text with contains.
     */
    private final List<String> requests = new ArrayList<>();
    private GalerieInnerImpl savedImpl;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        // Foundation gets a fixed device id supplier before any request is made.
        Foundation.init(app, () -> "device-1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The signature returned here, sig-42, is what the test later looks for in the upload
        // request.
        server.createContext("/file/signature", exchange -> answer(exchange, "{\"signature\":\"sig-42\"}"));
        server.createContext("/v2/general_file", exchange -> answer(exchange, "{\"url\":\"https://files.test/log.txt\"}"));
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Kept so tearDown can put the service back as it was.
        savedImpl = GalerieService.getInstance().getGalerieInnerImpl();
        // Both hosts return the same local base URL, port included, so the signature call and the
        // upload call both reach this server.
        GalerieService.getInstance().setGalerieInnerImpl(new GalerieConfig() {
            @Override public boolean isTestEnv() { return false; }
            @Override public String getVersionName() { return "3.4.6"; }
            @Override public String getPlatform() { return "3"; }
            @Override public HostInfoProvider getHostInfoProvider() {
                return new HostInfoProvider() {
                    @NonNull @Override public String getUploadHost() { return host; }
                    @NonNull @Override public String getNoLoginHost() { return host; }
                };
            }
            @Override public ReportCallback getReportCallback() { return null; }
            @Override public String getExtraHeader() { return null; }
            @Override public int getSource() { return 0; }
            @Override public Dns getDns() { return Dns.SYSTEM; }
            @Override public String getChannel() { return ""; }
            @Override public String getAppId() { return ""; }
        });
    }

    @After
    public void tearDown() {
        GalerieService.getInstance().setGalerieInnerImpl(savedImpl);
        server.stop(0);
    }

    @Test
    public void fileIsSignedThenUploaded() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "log.txt");
        Files.write(file.toPath(), "log line 1\n".getBytes(StandardCharsets.UTF_8));
        // A one-element array lets the anonymous listener write the code; -1 remains if onFinish
        // is never called.
        int[] finishCode = {-1};
        VideoUploadReq req = VideoUploadReq.VideoUploadReqBuilder.builder()
                .withFilePath(file.getAbsolutePath())
                .withBucketTag("app-connect-client-provider")
                .withBusiness("app-connect")
                .withMediaType("text/plain")
                .withSliceInfo(new VideoUploadListener() {
                    @Override public void onStart(@NonNull VideoUploadReq r) { }
                    @Override public void onProgress(long progress, long total, @NonNull VideoUploadReq r) { }
                    @Override public void onFinish(int errorCode, String errorMsg, @NonNull VideoUploadReq r, String url) {
                        finishCode[0] = errorCode;
                    }
                }).build();

        // The finish code is read right after this call, so the test expects onFinish to have run
        // before syncUpload returns.
        String url = GalerieService.getInstance().syncUpload(req);

        assertEquals("https://files.test/log.txt", url);
        assertEquals(0, finishCode[0]);
        assertEquals(2, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("/file/signature"));
        String upload = requests.get(1);
        // Both the signature and the file content must appear in the same logged request, which
        // holds the path and the whole body.
        assertTrue(upload, upload.startsWith("/v2/general_file") && upload.contains("sig-42") && upload.contains("log line 1"));
    }

    /**
     * Reads the full request body before replying, so the logged entry holds everything sent, and
     * answers 200 with the exact byte length of the JSON as the content length.
     */
    private void answer(HttpExchange exchange, String json) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            requests.add(exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
