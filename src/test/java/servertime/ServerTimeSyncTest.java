package servertime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * The server clock taken from an ordinary API response (as the network plugin hands each response
 * over): the "yak-timeinfo" header gives base|offset; a response whose round trip took a second or
 * more is not trusted, a fast one sets the clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerTimeSyncTest {

    private static QuickHttpResult<String> response(String timeInfo, long sentAt, long receivedAt) {
        Response raw = new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/api").build())
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("OK")
                .header("yak-timeinfo", timeInfo)
                .sentRequestAtMillis(sentAt)
                .receivedResponseAtMillis(receivedAt)
                .build();
        return new QuickHttpResult<>(raw, "{}", "OK");
    }

    /**
     * The clock is one per process; other tests may have synced it.
     */
    @Before
    public void forgetClock() throws Exception {
        java.lang.reflect.Field instance = ServerTimeSync.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void clockFollowsFastResponsesOnly() {
        ServerTimeSync sync = ServerTimeSync.getInstance();
        long serverTime = 4102444800000L; // 2100-01-01, far from the device clock

        sync.syncFromResponse(response(serverTime + "|250", 1000, 2500));
        assertFalse(sync.isSynced());
        assertTrue(Math.abs(sync.getCurrentServerTime() - System.currentTimeMillis()) < 60_000);

        sync.syncFromResponse(response(serverTime + "|250", 1000, 1040));
        assertTrue(sync.isSynced());
        long now = sync.getCurrentServerTime();
        assertTrue(now >= serverTime + 250 && now < serverTime + 250 + 60_000);
    }
}
