package app.network2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.config6.AppContext;
import event3.EventResponse;
import event3.RequestParams;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The event upload's sender (the handler the event SDK is set up with): a batch goes to the
 * event server as a form POST with its signature headers and length, and the server's answer
 * comes back as one response with its code and body; a refused batch keeps its code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkRequestHandlerTest {
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static EventResponse send(String url, String body) throws Exception {
        BlockingQueue<EventResponse> answers = new ArrayBlockingQueue<>(1);
        new NetworkRequestHandler().handle(new RequestParams(url, body,
                Collections.singletonMap("x-sign", "s1"), false), answers::add);
        EventResponse answer = null;
        for (int i = 0; i < 500 && answer == null; i++) {
            ShadowLooper.idleMainLooper();
            answer = answers.poll(10, TimeUnit.MILLISECONDS);
        }
        return answer;
    }

    @Test
    public void batchIsPostedAndTheAnswerHandedBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        BlockingQueue<String> seen = new ArrayBlockingQueue<>(2);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t.gif", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("x-sign") + " "
                    + exchange.getRequestHeaders().getFirst("t-len") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean refused = exchange.getRequestURI().getQuery() != null;
            byte[] body = (refused ? "busy" : "{\"ok\":1}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(refused ? 503 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.gif";

        EventResponse ok = send(url, "[{\"e\":1}]");
        assertTrue(ok.toString(), ok.isSuccess());
        assertTrue(ok.toString(), ok.toString().contains("body='{\"ok\":1}'"));
        assertEquals("POST s1 9 [{\"e\":1}]", seen.poll(1, TimeUnit.SECONDS));

        EventResponse refused = send(url + "?full=1", "[]");
        assertFalse(refused.isSuccess());
        assertEquals(503, refused.getCode());
    }
}
