/*
 * Turns one AI session load record into a key-value report. report logs the record first; then,
 * when a host is registered, it sends the load type, component, error code and message as string
 * tags. The model, PNN and so download statuses go as long values and their costs as float values,
 * all through the host's reporter.
 */
package stat;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import almighty.host.AlmightyHost;
import log.Logger;
import report.AiReporter;
import xmg.mobilebase.almighty.AlmightyInstance;

/**
 * Sends one summary per AI session load: how it was loaded and what the download stages did.
 */
public class AiStatReporter {

    public static class AiStatInfo extends AiReporter.Record {
        public int loadType;
        public String msg;
        /**
         * 0 lets the service refresh the model in the background after the load.
         */
        public int downloadState;
    }

    public static void report(@NonNull AiStatInfo info) {
        Logger.info("Almighty.AiStatReporter", "report, loadType:%d, stage:%d, errorCode:%d, msg:%s", info.loadType, info.stage, info.errorCode, info.msg);
        AlmightyHost host = AlmightyInstance.getHost();
        // Without a host nothing is sent, though the record was already logged above.
        if (host == null) {
            return;
        }
        Map<String, String> tags = new HashMap<>();
        tags.put("LoadType", String.valueOf(info.loadType));
        // String.valueOf turns a null component name into the text "null", while a null message
        // below is sent as an empty string.
        tags.put("Component", String.valueOf(info.componentName));
        tags.put("ErrorCode", String.valueOf(info.errorCode));
        tags.put("Msg", info.msg == null ? "" : info.msg);
        Map<String, Long> longs = new HashMap<>();
        longs.put("ModelDownloadStatus", (long) info.modelDownloadStatus);
        longs.put("PnnDownloadStatus", (long) info.pnnDownloadStatus);
        longs.put("SoDownloadStatus", (long) info.soDownloadStatus);
        Map<String, Float> floats = new HashMap<>();
        floats.put("ModelDownloadCost", (float) info.modelDownloadCost);
        floats.put("PnnDownloadCost", (float) info.pnnDownloadCost);
        floats.put("SoDownloadCost", (float) info.soDownloadCost);
        host.getReporter().reportKV(10208, tags, null, longs, floats);
    }
}
