package app.net.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.melvetor.bg.mbasic.network.model.CallCheckConfig;
import com.melvetor.bg.mbasic.network.model.UnSupportRequestException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config6.AppContext;
import app.netfilter.UrlChecker;
import app.netmonitor.NetworkConfig;
import app.netmonitor.NetworkConfigManager;
import app.network4.TimedCall;
import okhttp3.Request;
import okhttp3.Response;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.http.api.Options;

/**
 * The app's own HTTP calls (TimedCall, as QuickCall's delegate makes them) after the network
 * module was set up with the host's config: a call to an address on the call-check white list
 * goes out with the app's common headers, a call to any other address is refused before it
 * reaches the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkCallTest {

    private HttpServer server;
    /**
     * The server's handler runs on its own thread, so the seen header is handed over in an
     * AtomicReference.
     */
    private final AtomicReference<String> seenAppName = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");
        // Port 0 picks a free port, which the test reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenAppName.set(exchange.getRequestHeaders().getFirst("p-appname"));
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        final CallCheckConfig check = new CallCheckConfig();
        check.domainWhiteList = Collections.singletonList(".shopmain.example");
        // The local server's address is white-listed, which is what lets the first call go out.
        check.ipWhiteList = Collections.singletonList("127.0.0.1");
        check.pathWhiteList = Collections.singletonList("/api/app/v2/abtest");
        final Map<String, String> headers = new HashMap<>();
        // This header is expected on every outgoing call; the server records it for the check
        // after the call.
        headers.put("p-appname", "cpgapp");
        // the host's NetworkConfig: only what the network module reads here is answered
        NetworkConfig config = (NetworkConfig) Proxy.newProxyInstance(NetworkConfig.class.getClassLoader(),
                new Class<?>[]{NetworkConfig.class}, (proxy, method, args) -> {
                    // Dispatch goes by method name only, so overloads of one name get the same
                    // answer.
                    switch (method.getName()) {
                        case "getCallCheckConfig":
                            return check;
                        case "getCommonHeaders":
                            return headers;
                        case "getBlackList":
                            return Collections.singletonList("/api/app/v2/abtest");
                        case "getConnectTimeout":
                        case "getReadTimeout":
                        case "getWriteTimeout":
                            return 10;
                        // A proxy handler that returns null for a primitive return type throws a
                        // NullPointerException, so booleans, ints and longs get zero values
                        // instead. Lists get an empty list and all other types get null.
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) {
                                return false;
                            }
                            if (type == int.class) {
                                return 0;
                            }
                            if (type == long.class) {
                                return 0L;
                            }
                            return type == List.class ? Collections.emptyList() : null;
                    }
                });
        // as NetworkApi.init does
        NetworkConfigManager.getInstance().setConfig(config);
        UrlChecker.init(config);
        // The same path is both white-listed for calls and put on the black list that isBlocked
        // reads.
        UrlChecker.setBlackList(config.getBlackList());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Options sdkOptions() {
        Options options = new Options();
        options.setSdk(true);
        return options;
    }

    @Test
    public void whiteListedCallsGoOutWithCommonHeadersOthersAreRefused() throws Exception {
        String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/order/list";
        Response response = new TimedCall(new Request.Builder().url(local).build(), sdkOptions()).execute();
        assertEquals(200, response.code());
        response.close();
        // The header came from the config's common headers, not from the request built above.
        assertEquals("cpgapp", seenAppName.get());

        try {
            new TimedCall(new Request.Builder().url("http://192.0.2.7/api/order/list").build(), sdkOptions()).execute();
            fail("a call off the white list went out");
        } catch (UnSupportRequestException expected) {
            // The refusal names the host as the reason.
            assertTrue(expected.getMessage().contains("unsupported Host"));
        }
        // a white-listed api path is allowed whatever the host; it is kept off the long link
        assertTrue(!UrlChecker.matches("http://192.0.2.7/api/app/v2/abtest", "", "yolo"));
        // The black-listed path is blocked even on a white-listed domain.
        assertTrue(UrlChecker.isBlocked("https://api.shopmain.example/api/app/v2/abtest", "", "titan"));
        // Another path on the same domain is not blocked, so the black list matches by path.
        assertTrue(!UrlChecker.isBlocked("https://api.shopmain.example/api/order/list", "", "titan"));
    }
}
