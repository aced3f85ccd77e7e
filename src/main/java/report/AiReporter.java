package report;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import almighty.host.AlmightyHost;
import log.Logger;
import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;

/**
 * Reports each stage of creating an AI session (param check, model, pnn, so, session) through the
 * host's reporter, and keeps the last result of each model.
 */
public class AiReporter {
    private static final String TAG = "Almighty.AiReporter";
    private static final Map<String, AlmightyAiStatus> lastResults = new ConcurrentHashMap<>();

    /**
     * Download and load details of one session creation, filled in as the stages run.
     */
    public static class Record {
        public String componentName;
        /**
         * 0 unchanged, 1 a new version arrived, 2 the download failed.
         */
        public int modelDownloadStatus;
        public int modelDownloadCost;
        public int pnnDownloadStatus;
        public int pnnDownloadCost;
        public int soDownloadStatus;
        public String soName;
        public int soDownloadCost;
        public int errorCode;
        public String errorMsg;
        /**
         * 1 success, 2 failure of the pnn load.
         */
        public int result;
        public float costMillis;
        public int stage;
        public String modelName;
        public int retryCount;
    }

    public static void report(@Nullable String modelId, @NonNull String stage, @NonNull AlmightyAiStatus status, int retry,
                              @Nullable String detail, int extra, double costMillis) {
        Logger.info(TAG, "report %s, %s, %s, retry:%d, detail:%s, extra:%d, cost:%f", modelId, stage, status, retry, detail, extra, costMillis);
        AlmightyHost host = AlmightyInstance.getHost();
        if (host == null) {
            return;
        }
        Map<String, String> tags = new HashMap<>();
        tags.put("ModelId", String.valueOf(modelId));
        tags.put("Stage", stage);
        tags.put("Result", String.valueOf(status.code.getValue()));
        tags.put("Detail", detail == null ? "" : detail);
        Map<String, Long> longs = new HashMap<>();
        longs.put("BizCode", (long) status.bizCode);
        longs.put("Retry", (long) retry);
        longs.put("Extra", (long) extra);
        Map<String, Float> floats = new HashMap<>();
        floats.put("Cost", (float) costMillis);
        host.getReporter().reportKV(10208, tags, null, longs, floats);
    }

    public static void saveResult(@NonNull String id, @NonNull AlmightyAiStatus status) {
        lastResults.put(id, status);
    }
}
