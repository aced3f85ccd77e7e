package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvetor.bg.helper.network.AppContextHolder;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.upload.UploadImageFileReq;
import com.melvetor.bg.helper.upload.UploadImageFileResp;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * The image upload the Flutter side asks for: a signature for the bucket comes from the API
 * server, then the image goes as a multipart form with that signature to the store endpoint, and
 * the stored image's URL comes back; each step is reported. A refused signature ends the upload
 * with the server's error before any image is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UploadManagerTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    private HttpServer server;
    private volatile String signAnswer;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> uploadSteps = new CopyOnWriteArrayList<>();
    private Object appDomains;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/general_auth/get_signature", exchange -> answer(exchange, signAnswer));
        server.createContext("/api/galerie/v3/store_image", exchange -> answer(exchange, "{\"url\":\"https://img.test/a.png\"}"));
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();

        Field delegate = DomainManager.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        appDomains = delegate.get(DomainManager.getInstance());
        // the API server's URL points at this server; the bare API host stays the app's own answer
        DomainManager.getInstance().setDelegate((AppContextHolder) Proxy.newProxyInstance(
                AppContextHolder.class.getClassLoader(), new Class<?>[]{AppContextHolder.class},
                (proxy, method, args) -> "getApiHost".equals(method.getName()) ? method.invoke(appDomains, args)
                        : method.getReturnType() == String.class ? host : null));
        // the app's report service: the upload steps it is told of
        ModuleApi.register(ReportApi.class, (ReportApi) Proxy.newProxyInstance(ReportApi.class.getClassLoader(),
                new Class<?>[]{ReportApi.class}, (proxy, method, args) -> {
                    if ("reportCustom".equals(method.getName()) && args[2] != null) {
                        uploadSteps.add(String.valueOf(((Map<?, ?>) args[2]).get("upload_step")));
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        DomainManager.getInstance().setDelegate((AppContextHolder) appDomains);
        Field registered = ModuleApi.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Map<?, ?>) registered.get(null)).remove(ReportApi.class);
    }

    @Test
    public void imageIsSignedThenStored() {
        signAnswer = "{\"signature\":\"sig-9\"}";
        UploadImageFileReq req = UploadManager.newRequestBuilder().setFileBytes(PNG).setBucketTag("tms-img")
                .buildImageRequest();

        QuickHttpResult<UploadImageFileResp> result = new UploadManager().uploadImage(req);

        assertTrue(result.getMessage(), result.isSuccessful());
        assertEquals("https://img.test/a.png", result.getBody().getUrl());
        assertEquals(2, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("/general_auth/get_signature ")
                && requests.get(0).contains("\"bucket_tag\":\"tms-img\""));
        String store = requests.get(1);
        assertTrue(store, store.startsWith("/api/galerie/v3/store_image "));
        assertTrue(store, store.contains("name=\"image\"; filename=") && store.contains("png")
                && store.contains("name=\"upload_sign\"") && store.contains("sig-9"));
        assertEquals(2, uploadSteps.size());
        assertEquals("upload_start", uploadSteps.get(0));
        assertEquals("upload_success", uploadSteps.get(1));
    }

    @Test
    public void refusedSignatureEndsUploadWithServerError() {
        signAnswer = "{\"error_code\":40001,\"error_msg\":\"bucket not allowed\"}";
        UploadImageFileReq req = UploadManager.newRequestBuilder().setFileBytes(PNG).setBucketTag("other")
                .buildImageRequest();

        QuickHttpResult<UploadImageFileResp> result = new UploadManager().uploadImage(req);

        assertEquals(40001, result.getBody().getErrorCode());
        assertEquals("bucket not allowed", result.getBody().getErrorMsg());
        assertNull(result.getBody().getUrl());
        assertEquals(1, requests.size());
        assertEquals("get_sign_failure", uploadSteps.get(uploadSteps.size() - 1));
    }

    private void answer(HttpExchange exchange, String json) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            requests.add(exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
