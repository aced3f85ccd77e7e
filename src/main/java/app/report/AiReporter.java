package app.report;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import log.Logger;
import metrics2.MetricsSink;

/**
 * Reports the stages of an AI model's life in the detector (AlmightyCommonAiDetector): 0 init
 * start, 1 init done (with its status), 2 init cut off, 5 session creation cut off, 6 destroyed;
 * and the status the model answered. They go, with the model name and the cost in ms, to the
 * metrics group of the AI business reports (10680, as the OCR reporter uses).
 */
public final class AiReporter {

    private static final String TAG = "Almighty.AiReporter";
    private static final long GROUP_AI = 10680L;

    private AiReporter() {
    }

    public static void report(int type, @Nullable String modelName, @Nullable Object result, float costMs) {
        Map<String, String> tags = new HashMap<>();
        tags.put("stage", String.valueOf(type));
        tags.put("model", String.valueOf(modelName));
        Map<String, String> extras = new HashMap<>();
        if (result != null) {
            extras.put("result", String.valueOf(result));
        }
        Map<String, Float> floats = new HashMap<>();
        floats.put("cost", costMs);
        send(tags, extras, floats);
    }

    public static void reportStatus(@Nullable String modelName, int code) {
        Map<String, String> tags = new HashMap<>();
        tags.put("stage", "status");
        tags.put("model", String.valueOf(modelName));
        tags.put("code", String.valueOf(code));
        send(tags, new HashMap<String, String>(), new HashMap<String, Float>());
    }

    private static void send(Map<String, String> tags, Map<String, String> extras, Map<String, Float> floats) {
        Logger.i(TAG, "report tags=%s extras=%s floats=%s", tags, extras, floats);
        MetricsSink sink = MetricsSink.getInstance();
        if (sink == null) {
            Logger.w(TAG, "report dropped, no metrics sink");
            return;
        }
        sink.recordFloatMetrics(GROUP_AI, tags, extras, floats);
    }
}
