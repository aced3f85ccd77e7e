/*
 * Builds one valid MetricProto.Data item and one buffer that cannot be parsed as an item, passes
 * both to makeReportData with a URL carrying app, biz_side and p, and decodes what comes back. The
 * first half of the returned pair is gzip bytes, which gunzip unpacks and Metric.parseFrom reads.
 * The second half is a string that the test only checks for the item's id. A second call holding
 * only the broken item is expected to give null.
 */
package xmg.mobilebase.pmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

import xmg.mobilebase.basiccomponent.reporter.pmm.MetricProto;

/**
 * Items the native collector hands back are packed into one gzip'd Metric upload body: the URL's
 * app/biz_side/p query overrides the environment, broken items are skipped, no item -> null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PMMReporterTest {

    @Test
    public void collectedItemsArePackedIntoOneMetric() throws Exception {
        // The app's start sets the context holder; the downgrade report of the bad item needs it.
        app.config6.AppContext.setApplication(RuntimeEnvironment.getApplication());
        // The id "10001" and the extra logId "L1" are both checked after the round trip, so the
        // item must pass through unchanged.
        MetricProto.Data data = MetricProto.Data.newBuilder().setCategory(4).setType(400).setIdRawValue("10001")
                .putTags("custom_k", "v").putAllExtras(java.util.Collections.singletonMap("logId", "L1")).build();
        ByteBuffer good = ByteBuffer.wrap(data.toByteArray());
        // Two bytes the test expects makeReportData to skip as a broken item.
        ByteBuffer bad = ByteBuffer.wrap(new byte[]{(byte) 0xff, (byte) 0xff});
        String url = "/api/pmm/defined?app=7&biz_side=shop&p=6";

        // The 3 passed here is expected back as the Metric version, and "timer" as the
        // reportStrategy common tag.
        Pair<Object, String> result = PMMReporter.getInstance().makeReportData(url, new ByteBuffer[]{good, bad}, 3, 1L, "timer");

        // The first half is typed Object, so it is cast to byte[] before unzipping.
        MetricProto.Metric metric = MetricProto.Metric.parseFrom(gunzip((byte[]) result.first));
        assertEquals(1, metric.getDatasCount());
        assertEquals("10001", metric.getDatasList().get(0).getIdRawValue());
        assertEquals("L1", metric.getDatasList().get(0).getExtrasOrDefault("logId", "empty"));
        assertEquals(3, metric.getVersion());
        assertEquals("7", metric.getApp());
        assertEquals("shop", metric.getBizSide());
        assertEquals("6", metric.getCommonTagsMap().get("p"));
        assertEquals("timer", metric.getCommonTagsMap().get("reportStrategy"));
        assertTrue(result.second.contains("10001"));

        // With its only item broken there is nothing to pack, and null is expected, even with a
        // null strategy.
        assertNull(PMMReporter.getInstance().makeReportData(url, new ByteBuffer[]{bad}, 3, 1L, null));
    }

    /**
     * Reads 4096-byte chunks until read returns end of stream (-1), then returns all bytes
     * gathered.
     */
    private static byte[] gunzip(byte[] zipped) throws Exception {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
