package com.melvetor.bg.mbasic.mbasic;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import xmg.mobilebase.mars.xlog.PLog;

/**
 * The logger the app gives the SDKs writes each message at the level its method names, so the
 * log level set on PLog keeps or drops it as such.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PLogAdapterTest {

    @Test
    public void messagesAreLoggedAtTheLevelTheirMethodNames() {
        int level = PLog.getLogLevel();
        PLog.setLevel(PLog.LEVEL_WARNING);
        ShadowLog.clear();
        try {
            PLogAdapter logger = new PLogAdapter();
            logger.fatal("PLogAdapterTest", "disk full");
            logger.warn("PLogAdapterTest", "slow start");
            logger.info("PLogAdapterTest", "refresh done");
        } finally {
            PLog.setLevel(level);
        }

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PLogAdapterTest");
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("disk full", logs.get(0).msg);
        assertEquals(Log.WARN, logs.get(1).type);
        assertEquals("slow start", logs.get(1).msg);
    }
}
