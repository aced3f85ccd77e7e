/*
 * Drives CacheNetManager end to end against a local HTTP server that answers every location report
 * with 503, and against a port with nothing listening. setUp clears both singletons by reflection,
 * so the first getInstance call in each test builds a new manager and database; tearDown closes
 * that database before clearing them again. Each test posts through postWithCache and pumps the
 * main looper until the callback's code arrives. It then reads the cache back through
 * getCacheRequestsAsync, polling because rows may land after the callback. A direct SQL count sees
 * rows the manager no longer hands out.
 */
package app.netcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.melvetor.bg.helper.network.cache.BizType;
import com.melvetor.bg.helper.network.cache.database.RequestEntity;
import com.melvetor.bg.helper.network.cache.database.TmsRoomDataBase;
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
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.config6.AppContext;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * The network cache job (location reports): a report the server does not take is kept in the
 * app's Room database and handed back once to the sender that resends the cache; after the resend
 * the rows are deleted. A caller that wants only failed responses cached keeps nothing for a
 * refused report, but a report that never reached the server is kept all the same.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheNetManagerTest {
    /**
     * Bound to an ephemeral port in setUp; every request to the report path gets 503 with an error
     * body.
     */
    private HttpServer server;
    private String url;
    /**
     * Request bodies in arrival order; holds up to 10, and add throws once it is full.
     */
    private final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        // Cleared before anything calls getInstance, so this test's manager and database are built
        // against the application set just above.
        forgetSingletons();
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/location/report", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The body is queued before the reply is sent, so by the time the client sees 503
                // the body is already in received.
                received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = "{\"error_msg\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            // A full HTTP reply, so the client reports it through onResponse with code 503, not
            // through onFailure.
            exchange.sendResponseHeaders(503, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built after start from the port actually bound, since it is only known then.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/location/report";
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // Closed before the field is cleared, so the handle of this test's database is not left
        // open.
        TmsRoomDataBase.getInstance(AppContext.getContext()).close();
        forgetSingletons();
    }

    @Test
    public void refusedReportIsCachedHandedBackOnceThenDeleted() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("x-store", "42");
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        // The fifth argument is false here and true in the other test; with false the refused 503
        // is still cached.
        CacheNetManager.getInstance().postWithCache(BizType.LocationReport, url, headers, "lat=1.5&lng=2.5",
                false, true, new QuickCall.QuickCallback<String>() {
                    @Override
                    public void onResponse(QuickHttpResult<String> result) {
                        codes.add(result.getCode());
                    }

                    @Override
                    public void onFailure(IOException e) {
                        codes.add(-1);
                    }
                }, null);
        // await gives null if no code came within 20 seconds, so this fails instead of hanging.
        assertEquals(Integer.valueOf(503), await(codes));
        assertEquals("lat=1.5&lng=2.5", received.poll(1, TimeUnit.SECONDS));

        // Caching may finish after the callback, so this polls for up to 5 seconds until a
        // non-empty list comes back.
        List<RequestEntity> cached = awaitCached();
        assertEquals(1, cached.size());
        RequestEntity entity = cached.get(0);
        assertEquals(url, entity.url);
        assertEquals("lat=1.5&lng=2.5", entity.body);
        // The headers are stored as JSON text; the message argument prints the stored text if the
        // check fails.
        assertTrue(entity.header, entity.header.contains("\"x-store\":\"42\""));
        assertTrue(entity.post);

        // handed out rows are pending: a second sender gets none of them
        assertTrue(fetchCached().isEmpty());
        // The row is still in the table, so handing it out hid it from later fetches without
        // deleting it.
        assertEquals(1, countRows());

        // Returns before the delete is done; the loop below polls the row count every 20 ms for up
        // to 5 seconds.
        CacheNetManager.getInstance().deleteCacheListAsync(cached);
        long deadline = System.currentTimeMillis() + 5000;
        while (countRows() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(0, countRows());
    }

    @Test
    public void onlyFailedCachingKeepsUnsentReportButNotRefusedOne() throws Exception {
        CacheNetManager manager = CacheNetManager.getInstance();
        // Room for both answers, one from each post.
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(2);
        QuickCall.QuickCallback<String> callback = new QuickCall.QuickCallback<String>() {
            @Override
            public void onResponse(QuickHttpResult<String> result) {
                codes.add(result.getCode());
            }

            @Override
            public void onFailure(IOException e) {
                codes.add(-1);
            }
        };
        // Same refusing server as the first test, but with true as the fifth argument, so this 503
        // leaves no row.
        manager.postWithCache(BizType.LocationReport, url, new HashMap<>(), "refused", true, true, callback, null);
        assertEquals(Integer.valueOf(503), await(codes));

        String deadUrl;
        // Binding port 0 finds a free port, and closing the socket leaves nothing listening there,
        // so the post below cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/api/location/report";
        }
        manager.postWithCache(BizType.LocationReport, deadUrl, new HashMap<>(), "unsent", true, true, callback, null);
        // A connection failure goes to onFailure, which queues -1.
        assertEquals(Integer.valueOf(-1), await(codes));

        List<RequestEntity> cached = awaitCached();
        // Exactly one row: the unsent report is cached, the refused one is not.
        assertEquals(1, cached.size());
        assertEquals("unsent", cached.get(0).body);
        assertEquals(deadUrl, cached.get(0).url);
    }

    /**
     * QuickCall answers on the main looper: run it while waiting.
     */
    private static Integer await(BlockingQueue<Integer> codes) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // A code already queued is returned without pumping the looper.
        Integer code = codes.poll();
        while (code == null && System.currentTimeMillis() < deadline) {
            // Runs every task waiting on the main looper, which is where the callbacks are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            code = codes.poll(20, TimeUnit.MILLISECONDS);
        }
        return code;
    }

    private List<RequestEntity> awaitCached() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        List<RequestEntity> list = fetchCached();
        while (list.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            list = fetchCached();
        }
        return list;
    }

    private List<RequestEntity> fetchCached() throws Exception {
        // The callback's list goes into this queue; capacity 1 fits the single answer per call.
        BlockingQueue<List<RequestEntity>> result = new ArrayBlockingQueue<>(1);
        CacheNetManager.getInstance().getCacheRequestsAsync(BizType.LocationReport, result::add);
        // Null if the callback did not answer within 5 seconds, which the assertion below turns
        // into a failure.
        List<RequestEntity> list = result.poll(5, TimeUnit.SECONDS);
        assertNotNull(list);
        return list != null ? list : Collections.emptyList();
    }

    private int countRows() {
        // Counts every row in cache_request through the open helper, including pending ones that
        // getCacheRequestsAsync no longer returns.
        try (Cursor cursor = TmsRoomDataBase.getInstance(AppContext.getContext()).getOpenHelper().getReadableDatabase()
                .query("SELECT count(*) FROM cache_request")) {
            // count(*) yields exactly one row, so moving to it always succeeds.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * The cache and its database are per process; each test starts with its own.
     */
    private static void forgetSingletons() throws Exception {
        // Private static fields set to null by reflection; the field names must match the classes
        // or getDeclaredField throws.
        Field manager = CacheNetManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        Field db = TmsRoomDataBase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
    }
}
