package xmg.mobilebase.mars.xlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Without the native appender, xlog init fails and PLog keeps its logcat logger: logs below the
 * set level are dropped, format arguments are applied, and a bad format logs an empty line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PLogTest {

    @Test
    public void withoutNativeAppenderLogsGoToLogcatByLevel() {
        Application app = RuntimeEnvironment.getApplication();
        String dir = app.getCacheDir().getPath();
        assertEquals(PLog.RET_PROCESS_NULL, PLog.init(app, null, true, 0, 0, dir, dir, true, null));
        assertEquals(PLog.RET_LOAD_LIB_FAILED, PLog.init(app, "main", true, 0, 0, dir, dir, true, null));

        PLog.setLevel(PLog.LEVEL_INFO);
        ShadowLog.clear();
        PLog.d("PLogTest", "dropped %d", 1);
        PLog.i("PLogTest", "count:%d", 3);
        PLog.e("PLogTest", "bad %d", "x");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PLogTest");
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("count:3", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertTrue(logs.get(1).msg.isEmpty());
    }
}
