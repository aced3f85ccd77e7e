package xmg.mobilebase.nova.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import config.remote.ConfigBatchListener;
import config.remote.ConfigListener;
import config.remote.ConfigManager;
import config.remote.ConfigObserverHandle;
import config.remote.ConfigProvider;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's OkHttp client resolves hosts through HttpDns: the HttpDNS server the DNS config names
 * (here on this machine) answers, unusable and banned IPs are dropped, the answer is cached for
 * its ttl; with HttpDNS switched off by a config change the system resolver answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpDnsTest {
    static final Map<String, String> values = new HashMap<>();
    static final List<ConfigListener> listeners = new ArrayList<>();

    /** The remote-config source, as the app registers one. */
    public static class LocalConfig implements ConfigProvider {
        @Override public void addListener(@NonNull ConfigBatchListener listener) { }
        @Override public void registerObserver(@NonNull ConfigObserverHandle handle) { }
        @Override public boolean getBoolean(@NonNull String key, boolean def, @NonNull ConfigListener l) { return def; }
        @Override public boolean subscribe(@NonNull String key, @NonNull ConfigListener l) { listeners.add(l); return true; }
        @Nullable @Override public String getConfiguration(@NonNull String key, @Nullable String def) {
            return values.containsKey(key) ? values.get(key) : def;
        }
    }

    private HttpServer server;
    private final AtomicInteger dnsQueries = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app.config6.AppContext.setApplication(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/d", exchange -> {
            dnsQueries.incrementAndGet();
            String host = exchange.getRequestURI().getQuery();
            String json = "host=api.shop.test".equals(host)
                    ? "{\"ips\":[\"127.0.0.9\",\"not-an-ip\",\"127.0.0.1\"],\"ttl\":300}" : "{\"ips\":[]}";
            send(exchange, json);
        });
        server.createContext("/hello", exchange -> send(exchange, "hi"));
        server.start();
        values.put("nova.httpdns-config", "{\"enabled\":true,\"server\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/d\",\"blackIps\":[\"127.0.0.9\"]}");
        ConfigManager.getInstance().setProviderClass(LocalConfig.class);
        for (ConfigListener l : new ArrayList<>(listeners)) l.onConfigChanged("nova.httpdns-config", null, null);
    }

    @After
    public void tearDown() {
        ConfigManager.getInstance().setProviderClass(null);
        server.stop(0);
    }

    @Test
    public void requestsResolveThroughHttpDnsServer() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().dns(new HttpDns()).build();
        String url = "http://api.shop.test:" + server.getAddress().getPort() + "/hello";
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals("hi", response.body().string());
        }

        List<InetAddress> ips = new HttpDns().lookup("api.shop.test");
        assertEquals(1, ips.size());
        assertEquals("127.0.0.1", ips.get(0).getHostAddress());
        assertEquals(1, dnsQueries.get());

        values.put("nova.httpdns-config", "{\"enabled\":false}");
        for (ConfigListener l : new ArrayList<>(listeners)) l.onConfigChanged("nova.httpdns-config", null, null);
        assertTrue(new HttpDns().lookup("localhost").get(0).isLoopbackAddress());
        assertEquals(1, dnsQueries.get());
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, String text) throws java.io.IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
