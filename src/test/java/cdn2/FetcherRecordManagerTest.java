package cdn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CDN domain downgrade, as the fetch task drives it: a domain that fails with a downgrade code of
 * the CDN config three times is no longer used; after three more asks it is probed through the
 * business's connectivity checker and comes back when the probe succeeds. Connection failures
 * close a downgrade IP the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FetcherRecordManagerTest {

    @Test
    public void failingDomainIsDowngradedThenProbedBack() throws Exception {
        String domain = "img.cdn.test";
        List<String> probed = new CopyOnWriteArrayList<>();
        ConnectivityCheckerRegistry.getInstance().registerChecker("image", url -> probed.add(url));

        for (int i = 0; i < 3; i++) {
            assertTrue(FetcherRecordManager.checkDomainEnabled("image", domain));
            FetcherRecordManager.onFetchFailed(domain, 502, "Bad Gateway");
        }
        for (int i = 0; i < 4; i++) {
            assertFalse(FetcherRecordManager.checkDomainEnabled("image", domain));
        }

        for (int i = 0; i < 50 && !FetcherRecordManager.checkDomainEnabled("image", domain); i++) {
            Thread.sleep(100);
        }
        assertEquals("http://img.cdn.test/notdel.jpg", probed.get(0));
        assertTrue(FetcherRecordManager.checkDomainEnabled("image", domain));
    }

    @Test
    public void connectionFailuresCloseAnIp() {
        String ip = "10.0.0.7";
        FetcherRecordManager.onFetchFailed(ip, -1007, "reset");
        FetcherRecordManager.onFetchFailed(ip, -1007, "reset");
        assertTrue(FetcherRecordManager.isConnectiveDomainOpen(ip));
        FetcherRecordManager.onFetchFailed(ip, -1007, "reset");
        assertFalse(FetcherRecordManager.isConnectiveDomainOpen(ip));

        FetcherRecordManager.onFetchSucceeded(ip);
        assertTrue(FetcherRecordManager.isConnectiveDomainOpen(ip));
    }
}
