package pmm.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.config6.AppContext;
import net.jaldetor.OkHttpClientHolder;
import net.jaldetor.QuickCallBizLogic;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.pmm.PmmEnvironment;

/**
 * The metrics upload the PMM reporter falls back to when its native collector cannot take a
 * report (cacheReport): the gzip'd metric bytes are POSTed once over https to the report URL's
 * host and path, marked as gzip, with the x-pmm-info header naming the request and its length.
 * The https host is served on this machine through the default QuickCall client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiCloudRequestManagerTest {
    private HttpServer server;
    private OkHttpClient savedClient;
    private Object savedDelegate;
    private Object savedEnvironment;
    private Object savedEnvironmentClass;
    private final BlockingQueue<String[]> seen = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            seen.add(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("X-Asked"), exchange.getRequestHeaders().getFirst("Content-Encoding"),
                    exchange.getRequestHeaders().getFirst("x-pmm-info"), new String(body, "ISO-8859-1")});
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        OkHttpClientHolder holder = OkHttpClientHolder.getInstance();
        savedClient = ReflectionHelpers.getField(holder, "okHttpClient");
        ReflectionHelpers.setField(holder, "okHttpClient", savedClient.newBuilder().addInterceptor(chain -> {
            HttpUrl asked = chain.request().url();
            HttpUrl url = asked.newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url).header("X-Asked", asked.scheme() + "://" + asked.host()).build());
        }).build());
        // QuickCall takes the default client when no business hooks are installed
        savedDelegate = ReflectionHelpers.getStaticField(QuickCallBizLogic.class, "delegate");
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", null);
        // no PMM environment: the reporter's own (foreground-only) answers
        savedEnvironment = ReflectionHelpers.getField(PMMReporter.getInstance(), "callback");
        ReflectionHelpers.setField(PMMReporter.getInstance(), "callback", null);
        savedEnvironmentClass = ReflectionHelpers.getStaticField(PMMReporter.class, "callbackClass");
        ReflectionHelpers.setStaticField(PMMReporter.class, "callbackClass", null);
    }

    @After
    public void tearDown() {
        server.stop(0);
        ReflectionHelpers.setField(OkHttpClientHolder.getInstance(), "okHttpClient", savedClient);
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", savedDelegate);
        ReflectionHelpers.setField(PMMReporter.getInstance(), "callback", savedEnvironment);
        ReflectionHelpers.setStaticField(PMMReporter.class, "callbackClass", savedEnvironmentClass);
    }

    @Test
    public void cachedReportIsPostedAsGzipWithItsInfo() throws Exception {
        byte[] metric = {0x1f, (byte) 0x8b, 8, 0, 1, 2, 3, 4, 5};
        PMMReporter.getInstance().cacheReport("https://pmm.report.test/api/pmm/defined?p=1", metric, "77");

        String[] request = seen.poll(5, TimeUnit.SECONDS);
        assertNotNull("no upload reached the report host", request);
        assertEquals("POST /api/pmm/defined", request[0]);
        assertEquals("https://pmm.report.test", request[1]);
        assertEquals("gzip", request[2]);
        assertEquals("app=&pid=&reqId=0&length=9", request[3]);
        assertArrayEquals(metric, request[4].getBytes("ISO-8859-1"));
        // a cached report is sent once only
        assertEquals(null, seen.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void cachedReportOfAnAppAllowingBackgroundIsPostedInForeground() throws Exception {
        Object dummy = ReflectionHelpers.getStaticField(PMMReporter.class, "dummyCallback");
        PMMReporter.getInstance().setCallback((PmmEnvironment) Proxy.newProxyInstance(PmmEnvironment.class.getClassLoader(),
                new Class<?>[]{PmmEnvironment.class},
                (proxy, method, args) -> method.getName().equals("isBackgroundAllowed") ? Boolean.TRUE : method.invoke(dummy, args)));
        PMMReporter.getInstance().cacheReport("https://pmm.report.test/api/pmm/defined?p=1", new byte[]{1, 2}, "78");

        String[] request = seen.poll(5, TimeUnit.SECONDS);
        assertNotNull("no upload reached the report host", request);
        assertEquals("POST /api/pmm/defined", request[0]);
    }
}
