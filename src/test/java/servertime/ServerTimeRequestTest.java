package servertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melvetor.bg.helper.network.AppContextHolder;
import com.melvetor.bg.helper.network.DomainManager;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.config6.AppContext;
import net.jaldetor.QuickCallBizLogic;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The app's start asks the API server for its clock (ServerTimeSync.requestServerTime, GET
 * /api/server/_stm): the answer's server_time becomes the process's server clock; a server that
 * keeps failing is asked again four times, then left alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerTimeRequestTest {
    private static final long SERVER_TIME = 4102444800000L; // 2100-01-01, far from the device clock

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile int status = 200;
    private Object appDomains;
    private final Object appCalls = ReflectionHelpers.getStaticField(QuickCallBizLogic.class, "delegate");

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", null);
        // the clock is one per process: start unsynced
        ReflectionHelpers.setStaticField(ServerTimeSync.class, "instance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/server/_stm", exchange -> {
            requests.incrementAndGet();
            byte[] body = ("{\"server_time\":" + SERVER_TIME + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String api = "http://127.0.0.1:" + server.getAddress().getPort();
        appDomains = ReflectionHelpers.getField(DomainManager.getInstance(), "delegate");
        DomainManager.getInstance().setDelegate((AppContextHolder) Proxy.newProxyInstance(
                AppContextHolder.class.getClassLoader(), new Class<?>[]{AppContextHolder.class},
                (proxy, method, args) -> method.getReturnType() == String.class ? api : null));
    }

    @After
    public void tearDown() {
        server.stop(0);
        DomainManager.getInstance().setDelegate((AppContextHolder) appDomains);
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", appCalls);
        ReflectionHelpers.setStaticField(ServerTimeSync.class, "instance", null);
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void serverAnswerSetsTheClock() throws Exception {
        ServerTimeSync sync = ServerTimeSync.getInstance();

        assertTrue(sync.requestServerTime());

        assertTrue("clock not synced", await(sync::isSynced));
        long now = sync.getCurrentServerTime();
        assertTrue(String.valueOf(now), now >= SERVER_TIME && now < SERVER_TIME + 60_000);
        assertEquals(1, requests.get());
    }

    @Test
    public void failingServerIsAskedFiveTimesInAll() throws Exception {
        status = 500;
        ServerTimeSync sync = ServerTimeSync.getInstance();

        sync.requestServerTime();

        await(() -> requests.get() >= 5);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, requests.get());
        assertFalse(sync.isSynced());
    }
}
