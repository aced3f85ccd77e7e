package com.melvetor.bg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.melvetor.bg.R;
import com.melvetor.bg.activity.test.TestNetStatusActivity;
import com.melvetor.bg.debug.activity.PmmTestActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import screenshot.ScreenShotListenManager;

/**
 * The debug hub's test screens under the app's own start: the location screen's distance check,
 * the network screen's refresh after a network change, the PMM screen's crash-point files and the
 * plugin screen's screenshot tester (closed at once for non-testers).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTestScreensTest {

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content))
                .getText().toString();
    }

    @Test
    public void locationScreenMeasuresDistance() {
        TestLocationActivity screen = Robolectric.buildActivity(TestLocationActivity.class).setup().get();
        // The same point both ways: each distance is the offset between the two coordinate systems.
        ((EditText) screen.findViewById(R.id.edt_coord_1)).setText("116.40,39.90");
        ((EditText) screen.findViewById(R.id.edt_coord_2)).setText("116.40,39.90");
        screen.findViewById(R.id.btn_start_cal_distance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] meters = toastText().replaceAll("[^0-9,]", "").split(",");
        int gps = Integer.parseInt(meters[0]);
        assertTrue(toastText(), gps > 100 && Math.abs(gps - Integer.parseInt(meters[1])) <= 5);
    }

    @Test
    public void netStatusScreenRefreshesAfterNetworkChange() throws Exception {
        TestNetStatusActivity screen = Robolectric.buildActivity(TestNetStatusActivity.class).setup().get();
        // as the connectivity registry the screen joined tells it (that registry is one per process)
        screen.onNetworkChanged(true, null);
        TextView status = screen.findViewById(R.id.tv_net_dorraro);
        for (int i = 0; i < 100 && status.getText().toString().split("\n").length < 11; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        String text = status.getText().toString();
        assertTrue(text, text.contains("网络是否连接：true") && text.contains("是否连接wifi："));
    }

    @Test
    public void pmmScreenCreatesAndCleansCrashPoints() {
        PmmTestActivity screen = Robolectric.buildActivity(PmmTestActivity.class).setup().get();
        File level2 = new File(screen.getFilesDir(), "safemode/test_crash");
        screen.findViewById(R.id.btn_generate_level2_crash_point).performClick();
        assertTrue(level2.exists());
        screen.findViewById(R.id.btn_clean_crash_point).performClick();
        assertFalse(level2.exists());
    }

    @Test
    public void pluginScreenClosesForNonTestersAndFiresScreenshot() {
        DebugPluginActivity screen = Robolectric.buildActivity(DebugPluginActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        List<String> shots = new ArrayList<>();
        ScreenShotListenManager.ScreenShotListener listener = shots::add;
        ScreenShotListenManager.getInstance().addListener(listener);
        try {
            screen.findViewById(R.id.screen_shot_plugin).performClick();
        } finally {
            ScreenShotListenManager.getInstance().removeListener(listener);
        }
        assertEquals("88888888.png", shots.get(0));
    }
}
