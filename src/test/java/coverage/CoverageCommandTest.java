package coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvetor.bg.command.CommandCenterHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.commandcenter.CommandCenterRegistrar;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage;
import xmg.mobilebase.command_center.CommandCenter;
import xmg.mobilebase.command_center.NoopRcProvider;

/**
 * The coverage command the command center registers at start: a pushed "coverage_stat_version"
 * command is reported at once as report_version with its resource and transaction; one whose end
 * time has passed is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoverageCommandTest {

    /** The report sink (the app's own goes to ReportApi). */
    public static class ReportSink extends NoopRcProvider {
    }

    private static List<String> coverageReports() {
        List<String> reports = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommandCenter.BaseCoverageStatTask")) {
            reports.add(item.msg);
        }
        return reports;
    }

    /**
     * The command center is a process-wide singleton: drop it (and the handler's once-only setup of
     * it), before and after, so each test builds its own.
     */
    @Before
    @After
    public void dropCommandCenter() throws Exception {
        for (String name : new String[]{"instance", "rcProvider"}) {
            Field field = CommandCenter.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field initialized = CommandCenterHandler.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
    }

    @Test
    public void versionCommandIsReported() {
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");
        CommandCenter.setProviderClass(ReportSink.class);
        CommandCenter.getInstance();
        CommandCenterRegistrar.registerCommandCenter();

        long future = System.currentTimeMillis() + 3_600_000L;
        TitanPushMessage message = new TitanPushMessage();
        message.bizType = 100020005;
        message.msgBody = "[{\"id\":7,\"type\":\"coverage_stat_version\",\"payload\":\"{\\\"resource_type\\\":\\\"config\\\","
                + "\\\"resource_id\\\":\\\"cfg-1\\\",\\\"target_version\\\":\\\"12\\\",\\\"end_timestamp\\\":" + future
                + ",\\\"transaction_id\\\":5}\"},"
                + "{\"id\":8,\"type\":\"coverage_stat_version\",\"payload\":\"{\\\"resource_type\\\":\\\"config\\\","
                + "\\\"resource_id\\\":\\\"cfg-2\\\",\\\"end_timestamp\\\":1}\"}]";
        assertTrue(new CommandCenterHandler().handleMessage(message));

        List<String> reports = coverageReports();
        assertEquals(reports.toString(), 1, reports.size());
        String report = reports.get(0);
        assertTrue(report, report.contains("event=report_version"));
        assertTrue(report, report.contains("resource_id=cfg-1"));
        assertTrue(report, report.contains("resource_version=12"));
        assertTrue(report, report.contains("transaction_id=5"));
        assertTrue(report, report.contains("\"command_task_id\":\"7\""));
    }
}
