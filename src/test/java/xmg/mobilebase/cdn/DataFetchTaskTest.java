package xmg.mobilebase.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.XmgActivityThread;

import com.sun.net.httpserver.HttpServer;

import app.network3.NetworkFacade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.cdn2.CdnConnectionFactory;
import app.config6.AppContext;
import okhttp3.Response;
import xmg.mobilebase.http.exception.UnexpectedCodeException;

/**
 * A CDN fetch, with the client the Iris connection factory builds: a failure code the CDN rules
 * name for it leads to a retry on another URL (404: the same URL without its query), and a code
 * they tell to ignore ends the fetch at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataFetchTaskTest {
    private HttpServer server;
    private final List<String> seen = new ArrayList<>();
    private CdnClient client;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            seen.add(uri);
            int code = uri.startsWith("/denied") ? 403 : uri.contains("?") ? 404 : 200;
            byte[] body = "resource".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The network state is process-wide: read it again from this test's (connected) device.
        XmgActivityThread.setApplication(app);
        NetworkFacade.onNetworkChange("test");
        for (int i = 0; i < 200 && !NetworkFacade.isConnected(app); i++) {
            Thread.sleep(10);
        }
        client = new CdnClient.CdnClientBuilder().setRequestBuilder(new CdnConnectionFactory())
                .setBusinessType("iris").setContext(app).build();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void failureCodeChoosesTheRetry() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try (Response response = client.createTask(base + "/res.bin?v=1", null).fetchResponse()) {
            assertEquals(200, response.code());
            assertEquals("resource", response.body().string());
        }
        assertEquals(2, seen.size());
        assertEquals("/res.bin", seen.get(1));

        try {
            client.createTask(base + "/denied.bin", null).fetchResponse();
            fail("403 is not retried");
        } catch (UnexpectedCodeException e) {
            assertEquals(403, e.getResponseCode());
        }
        assertEquals(3, seen.size());
    }
}
