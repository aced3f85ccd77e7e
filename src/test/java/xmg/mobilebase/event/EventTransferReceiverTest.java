package xmg.mobilebase.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melvetor.bg.app.provider.TmsReportInfoProvider;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config6.AppContext;
import app.event2.EventManager;
import app.netfilter.UrlChecker;
import event.report.ReportEvent;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.event.annotation.PriorityDef;
import xmg.mobilebase.event.entity.Event;
import xmg.mobilebase.event.receiver.EventTransferReceiver;

/**
 * A tracking event sent from another process travels by broadcast to the manifest's
 * EventTransferReceiver, which hands it to the dispatcher: the event, with its own fields, is kept
 * in the event store under its URL until it is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventTransferReceiverTest {

    @Test
    public void broadcastEventIsStoredForItsUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        Foundation.init(app, () -> "device-1");
        ModuleApi.get(ReportApi.class).init(new TmsReportInfoProvider());
        UrlChecker.init(null); // no call-check config left by another test: the URL is not deprecated
        Map<String, String> data = new HashMap<>();
        data.put("op", "click");
        data.put("log_id", "log-1");
        String url = "127.0.0.1/com/t.gif";

        EventTransferReceiver.transfer(app, url, PriorityDef.NORMAL, new Event(data, false, true, new HashMap<>()));
        shadowOf(Looper.getMainLooper()).idle();

        List<? extends ReportEvent> stored = null;
        for (int i = 0; i < 100 && (stored == null || stored.isEmpty()); i++) {
            Thread.sleep(50);
            stored = EventManager.queryEvents(url, PriorityDef.NORMAL, 0, 10);
        }
        assertEquals(1, stored.size());
        assertEquals("log-1", stored.get(0).getLogId());
        assertTrue(stored.get(0).getEventString(), stored.get(0).getEventString().contains("\"op\":\"click\""));
    }
}
