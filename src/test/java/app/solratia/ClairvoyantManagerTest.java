package app.solratia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melvetor.bg.mbasic.solratia.clairvoyant.IClairvoyant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.Serializable;
import java.util.List;

/**
 * The device-management bridge the app sets up at start: init tells the management app's start
 * receiver that the app is up; a JSON request is turned into the clairvoyant's request type, and
 * its answer comes back as JSON (an answer it cannot give is empty).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClairvoyantManagerTest {

    public static class Info implements Serializable {
        String sn;
        String id;
    }

    @Test
    public void startIsAnnouncedAndRequestsAreAnsweredAsJson() {
        Application app = RuntimeEnvironment.getApplication();
        ClairvoyantManager manager = ClairvoyantManager.getInstance();
        manager.init(app, new IClairvoyant<Info, Info>() {
            @Override
            public Info seeContent(Info request) {
                Info answer = new Info();
                answer.id = "id-" + request.sn;
                return answer;
            }
        }, "com.melvetor.bgmdm");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent start = sent.get(sent.size() - 1);
        assertEquals("com.melvetor.bg.ACTION_CLAIRVOYANT_START", start.getAction());
        assertEquals("com.melvetor.bgmdm", start.getComponent().getPackageName());

        assertEquals("{\"id\":\"id-SN1\"}", manager.seeContent("{\"sn\":\"SN1\"}"));
        assertEquals("", manager.seeContent("not json"));
    }
}
