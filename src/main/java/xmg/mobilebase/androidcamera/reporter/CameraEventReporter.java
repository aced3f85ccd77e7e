/*
 * Turns camera events into a string map and a float map and sends them through
 * PbReportShell.reportPmm with id 8, logging and swallowing any failure. Node events carry open,
 * close or error results. Stream events, sent every 3 seconds between startReporting and
 * stopReporting, gather frame-rate figures from the session's capture, detect and render
 * reporters, the current camera stats and any extra stringData and floatData under a "xmgeffect_"
 * prefix. The periodic runnable and the start and stop methods share the object's monitor, so no
 * repost follows a stop. Stopping while running sends one last stream report built from snapshot()
 * instead of peekStats().
 */
package xmg.mobilebase.androidcamera.reporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import callback.ReportCallback;
import log.Logger;
import camera.stats.CameraReporter;
import camera.stats.CameraStats;

import xmg.mobilebase.media_core_api.MediaShell;
import xmg.mobilebase.media_core_api.PbReportShell;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadBiz;

/**
 * Reports camera node events and periodic stream statistics.
 */
public class CameraEventReporter
{
    /**
     * Handler that runs each periodic report; start and stop clear its pending posts.
     */
    private HandlerWrapper handler = HandlerBuilder.ofMain(ThreadBiz.QUAVEFEN).create();
    /**
     * Guards stringData and floatData while they are copied into a stream report.
     */
    private Object lock = new Object();
    private Map<String, String> stringData;
    private Map<String, Float> floatData;
    private ReportCallback listener;

    /**
     * Starts true so nothing reposts before startReporting; read and written under the object's
     * monitor.
     */
    private boolean isStopped = true;
    /**
     * Set by stopReporting so the final stream report reads snapshot() instead of peekStats().
     */
    private boolean isFinalReport = false;

    private CameraReporter session;

    public CameraEventReporter(CameraReporter session, ReportCallback listener) {
        this.session = session;
        this.listener = listener;
    }

    // 查询各个阶段的帧率统计
    private void putFpsStats(Map<String, Float> map, int type) {
        FrameRateStats reporter = null;
        String reporterName = "";
        // Types 0, 1 and 2 pick the capture, detect and render reporters; any other type, or a
        // null reporter, leaves the map unchanged.
        switch (type) {
            case 0:
                reporter = session.getDefaultReporter();
                reporterName = "capture";
                break;
            case 1:
                reporter = session.getPrimaryReporter();
                reporterName = "detect";
                break;
            case 2:
                reporter = session.getSecondaryReporter();
                reporterName = "render";
                break;
            default:
                break;
        }
        if (reporter != null) {
            HashMap<String, ArrayList<Float>> fpsMap;
            if (isFinalReport) {
                fpsMap = reporter.snapshot();
            } else {
                fpsMap = reporter.peekStats();
            }
            // The stats map must hold "fps" with at least one value and "counts" and "durations"
            // with at least five each, or this throws.
            map.put(reporterName + "_avg_fps", fpsMap.get("fps").get(0));
            ArrayList<String> spanList = new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e"));
            // Five buckets tagged a to e; for the detect reporter, i = 2 gives keys
            // "detect_lc_range_frame_count" and "detect_lc_range_frame_duration".
            for (int i = 0; i < 5; i++) {
                String au = "_l" + spanList.get(i);
                map.put(reporterName + au + "_range_frame_count", fpsMap.get("counts").get(i));
                map.put(reporterName + au + "_range_frame_duration", fpsMap.get("durations").get(i));
            }
        }
    }

    /**
     * Every event gets the base session and camera fields; only "openStop", "closeStop" and
     * "error" add error codes, the first two also add their duration and success flag, and close
     * adds three stage times.
     */
    public void reportNodeEvent(NodeEvent event) {
        Map<String, String> stringMap = createStringMap(event.type);
        Map<String, Float> floatMap = createCameraFloatMap();

        if ("openStop".equals(event.type) || "closeStop".equals(event.type) || "error".equals(event.type)) {
            floatMap.put("error_code", (float)event.errorCode);
            floatMap.put("error_sub_code", (float)event.errorSubCode);

            if ("openStop".equals(event.type)) {
                floatMap.put("open_duration", (float) event.duration);
                floatMap.put("open_camera_success", (float) event.success);
            } else if ("closeStop".equals(event.type)) {
                floatMap.put("close_duration", (float) event.duration);
                floatMap.put("close_camera_success", (float) event.success);
                floatMap.put("stage_1_duration", (float) event.stage1Duration);
                floatMap.put("stage_2_duration", (float) event.stage2Duration);
                floatMap.put("stage_3_duration", (float) event.stage3Duration);
            }
        }

        try {
            Logger.i("CameraReporter_90469", "reportNodeEvents " + "90469" + ", stringMap: " + stringMap.toString() + " ,floatMap: " + floatMap.toString());
            PbReportShell.getInstance().reportPmm(8, stringMap, floatMap);
        } catch (Throwable th) {
            Logger.error("CameraReporter_90469", th);
        }
    }

    /**
     * Reports stream statistics.
     */
    public void reportStreamEvents() {
        Map<String, String> stringMap = createStringMap("stream");
        Map<String, Float> floatMap = createCameraFloatMap();

        putFpsStats(floatMap, 0);
        putFpsStats(floatMap, 1);
        putFpsStats(floatMap, 2);

        MediaShell.getInstance().getInfo();
        float cpu = -1;
        floatMap.put("cpu_usage", cpu);

        // With no stats the fields fall back to "default", -1 or an empty preview size, so the
        // report is still sent.
        CameraStats stats = session.getStats();
        stringMap.put("camera_mode", stats != null ? stats.getMode() : "default");
        floatMap.put("camera_front", stats != null ? (float) stats.getCameraId() : -1);
        stringMap.put("preview_size", (stats != null && stats.getPreviewResolution() != null ? stats.getPreviewResolution().getWidth() + "x" + stats.getPreviewResolution().getHeight() : ""));
        floatMap.put("camera_data_type", stats != null ? (float)stats.getSampleCount() : -1);


        // The prefix keeps extra keys from overwriting the base keys above.
        synchronized (lock) {
            if (stringData != null) {
                for (String key : stringData.keySet()) {
                    stringMap.put("xmgeffect_" + key, stringData.get(key));
                }
            }
            if (floatData != null) {
                for (String key : floatData.keySet()) {
                    floatMap.put("xmgeffect_" + key, floatData.get(key));
                }
            }
        }
        try {
            Logger.i("CameraReporter_90469", "reportStreamEvents " + "90469" + ", stringMap: " + stringMap.toString() + " ,floatMap: " + floatMap.toString());
            PbReportShell.getInstance().reportPmm(8, stringMap, floatMap);
        } catch (Throwable th) {
            Logger.error("CameraReporter_90469", th);
        }
    }

    /**
     * Periodically reports stream statistics until reporting is stopped.
     */
    private Runnable periodicReporter = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onReport();
            }
            reportStreamEvents();
            // 3秒一个触发点
            synchronized (CameraEventReporter.this) {
                // Checked under the same monitor as stopReporting, so once a stop has set
                // isStopped no new post is made; while reporting is on the runnable reschedules
                // itself 3000 ms later.
                if (handler != null && !isStopped) {
                    handler.postDelayed("CameraReporter_90469#runOnMainThread", periodicReporter, 3000);
                }
            }
        }
    };

    /**
     * Drops all pending posts first; the final report goes out only if reporting was running, so a
     * repeated stop sends nothing more. That report runs on the calling thread.
     */
    public synchronized void stopReporting() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            if (!isStopped) {
                isFinalReport = true;
                reportStreamEvents();
            }
            isStopped = true;
        }
    }

    /**
     * Clears pending posts first, so a second call replaces the pending run instead of adding one;
     * the first report comes 3 seconds later, not at once.
     */
    public synchronized void startReporting() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed("CameraReporter_90469#runOnMainThread", periodicReporter, 3000);
            isStopped = false;
        }
    }

    /**
     * Base float fields for both report kinds; with no stats both are 0.
     */
    protected Map<String, Float> createCameraFloatMap() {
        Map<String, Float> map = new HashMap<>();
        CameraStats stats = session.getStats();
        map.put("camera_type", stats != null ? (float) stats.getCameraType() : 0.0F);
        map.put("capture_set_fps", stats != null ? (float) stats.getCaptureFps() : 0.0F);

        return map;
    }

    /**
     * Base string fields; with no stats the session id is empty and the business id and capture
     * size are "default".
     */
    protected Map<String, String> createStringMap(String type) {
        Map<String, String> map = new HashMap<>();
        CameraStats stats = session.getStats();
        map.put("event_type", type);
        map.put("session_id", stats != null ? stats.getSessionId() : "");
        map.put("business_id", stats != null ? stats.getSessionName() : "default");
        map.put("capture_set_size", stats != null && stats.getResolution() != null ? stats.getResolution().getWidth() + "x" + stats.getResolution().getHeight() : "default");
        return map;
    }

    /**
     * Field defaults mark absent values: -1 for durations and stage times, 0 for codes and
     * success.
     */
    public static class NodeEvent
    {
        public String type;
        public int errorCode = 0;
        public int errorSubCode = 0;

        public int stage1Duration = -1;
        public int stage2Duration = -1;
        public int stage3Duration = -1;

        public int duration = -1;
        public int success = 0;

        public NodeEvent(String type) {
            this.type = type;
        }


        /**
         * Failure form: success stays 0 and durations stay -1.
         */
        public NodeEvent(String type, int code, int subCode) {
            this.type = type;
            this.errorCode = code;
            this.errorSubCode = subCode;
            this.success = 0;
        }

        /**
         * Success form without stage times, which stay -1.
         */
        public NodeEvent(String type, int duration) {
            this(type, duration, -1, -1, -1);
        }
        /**
         * Success form: success is set to 1 along with the total and stage durations.
         */
        public NodeEvent(String type, int duration, int stage1Duration, int stage2Duration, int stage3Duration) {
            this.type = type;
            this.duration = duration;
            success = 1;
            this.stage1Duration = stage1Duration;
            this.stage2Duration = stage2Duration;
            this.stage3Duration = stage3Duration;
        }
    }
}
