package coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvetor.bg.command.CommandCenterHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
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
import xmg.mobilebase.arch.vita.VitaManager;
import xmg.mobilebase.arch.vita.model.IVitaComponent;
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

    @Test
    public void componentAlreadyAtTargetVersionIsReportedUpdated() throws Exception {
        Field foundation = Foundation.class.getDeclaredField("INSTANCE"); // it holds an earlier test's app
        foundation.setAccessible(true);
        foundation.set(null, null);
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");
        CommandCenter.setProviderClass(ReportSink.class);
        CommandCenter.getInstance();
        CommandCenterRegistrar.registerCommandCenter();
        IVitaComponent comp = new IVitaComponent() {
            public String uniqueName() { return "comp-1"; }
            public String version() { return "1.2.0"; }
        };
        VitaManager.init(null, Collections.singletonList(comp));
        try {
            TitanPushMessage message = new TitanPushMessage();
            message.bizType = 100020005;
            message.msgBody = "[{\"id\":9,\"type\":\"coverage_stat\",\"payload\":\"{\\\"resource_type\\\":\\\"component\\\","
                    + "\\\"resource_id\\\":\\\"comp-1\\\",\\\"target_version\\\":\\\"1.2.0\\\",\\\"end_timestamp\\\":"
                    + (System.currentTimeMillis() + 3_600_000L) + "}\"}]";
            assertTrue(new CommandCenterHandler().handleMessage(message));

            String reports = coverageReports().toString();
            assertTrue(reports, reports.contains("event=report_effective"));
        } finally {
            Field instance = VitaManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
