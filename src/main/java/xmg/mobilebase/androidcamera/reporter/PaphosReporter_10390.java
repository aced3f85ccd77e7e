/*
 * Sends camera open and close results, frame-rate figures and plane types through
 * PbReportShell.reportTrack under group 10390. Each report starts from a string map with the event
 * name and business id and a float map with the camera type, both read from the CameraStats given
 * to setCameraStats; with none set they fall back to "default" and 0. Event-specific float fields
 * are added on top, and any failure while logging or sending is caught and logged rather than
 * thrown.
 */
package xmg.mobilebase.androidcamera.reporter;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import log.Logger;
import camera.stats.CameraStats;

import xmg.mobilebase.media_core_api.PbReportShell;

@Keep
public class PaphosReporter_10390
{
    private static final String TAG = "CameraReporter_10390";

    private static final int groupID = 10390;

    private CameraStats cameraStats;

    public final ReentrantLock mMapLock = new ReentrantLock(true);

    /**
     * Carries one open or close result; stage costs default to -1 when not given and the stuck,
     * interval and detect figures to 0 unless set.
     */
    public static class OpenCloseEvent
    {
        public String event;
        public int errorCode;
        public int errorSubCode;
        public int eventCost1 = -1;
        public int eventCost2 = -1;
        public int eventCost3 = -1;

        public int eventCost4 = 0;
        public int eventCost5 = 0;
        /**
         * Plain event with error code and sub code 0 and costs left at -1.
         */
        public OpenCloseEvent(String event)
        {
            this(event, 0, 0);
        }

        public OpenCloseEvent(String event, int errorCode, int errorSubCode) {
            this.event = event;
            this.errorCode = errorCode;
            this.errorSubCode = errorSubCode;
        }

        public OpenCloseEvent(String event, int errorCode, int errorSubCode, int eventCost1,
                              int eventCost2, int eventCost3) {
            this.event = event;
            this.errorCode = errorCode;
            this.errorSubCode = errorSubCode;
            this.eventCost1 = eventCost1;
            this.eventCost2 = eventCost2;
            this.eventCost3 = eventCost3;
        }

        public float maxCaptureInterval;
        public float captureStuck;
        public float maxRenderInterval;
        public float renderStuck;
        public float maxDetectCost;
        public float averageDetectCost;
    }


    private HashMap<String, Long> mEventCostMap = new HashMap<>();

    public PaphosReporter_10390() {
    }


    /**
     * Adds the error codes, three stage costs and the six stuck, interval and detect figures held
     * by the event.
     */
    public void reportOpenClose(OpenCloseEvent event)
    {
        Map<String, String> stringMap = toStringMap(event.event);
        Map<String, Float> floatMap = toFloatMap();
        floatMap.put("errorCode", (float) event.errorCode);
        floatMap.put("errorSubCode", (float)event.errorSubCode);
        floatMap.put("eventCost1", (float) event.eventCost1);
        floatMap.put("eventCost2", (float) event.eventCost2);
        floatMap.put("eventCost3", (float) event.eventCost3);

        floatMap.put("capture_stuck", event.captureStuck);
        floatMap.put("max_capture_interval", event.maxCaptureInterval);
        floatMap.put("render_stuck", event.renderStuck);
        floatMap.put("max_render_interval", event.maxRenderInterval);
        floatMap.put("max_detect_cost", event.maxDetectCost);
        floatMap.put("average_detect_cost", event.averageDetectCost);

        try {
            Logger.i(TAG, "reportOpenClose " + groupID  + ", stringMap: " + stringMap.toString() + " ,floatMap: " + floatMap.toString());
            PbReportShell.getInstance().reportTrack(groupID, stringMap, floatMap);
        } catch (Throwable th) {
            Logger.error(TAG, th);
        }
    }

    /**
     * Reports capture and render frame statistics.
     */
    public void report_all_fps(float captureFps, float renderFps, float captureStuck, float maxCaptureInterval,
                               float renderStuck, float maxRenderInterval, float maxDetectCost, float realDetectCost)
    {
        // Each argument goes to one float key; realDetectCost is sent as "real_detect_cost".
        Map<String, String> stringMap = toStringMap("camera_fps_stats");
        Map<String, Float> floatMap = toFloatMap();
        floatMap.put("capture_fps", captureFps);
        floatMap.put("render_fps", renderFps);
        floatMap.put("capture_stuck", captureStuck);
        floatMap.put("max_capture_interval", maxCaptureInterval);
        floatMap.put("render_stuck", renderStuck);
        floatMap.put("max_render_interval", maxRenderInterval);
        floatMap.put("max_detect_cost", maxDetectCost);
        floatMap.put("real_detect_cost", realDetectCost);
        try {
            Logger.i(TAG, "reportOpenClose " + groupID + ", stringMap: " + stringMap.toString() + " ,floatMap: " + floatMap.toString());
            PbReportShell.getInstance().reportTrack(groupID, stringMap, floatMap);
        } catch (Throwable th) {
            Logger.error(TAG, th);
        }
    }

    /**
     * Sends the two plane types with the error fields fixed at 0, using the same error keys as
     * open and close reports.
     */
    public void report_plane_type(int yPlaneType, int uvPlaneType)
    {
        Map<String, String> stringMap = toStringMap("camera_plane_type");
        Map<String, Float> floatMap = toFloatMap();
        floatMap.put("errorCode", 0.0f);
        floatMap.put("errorSubCode", 0.0f);
        floatMap.put("y_plane_type", (float) yPlaneType);
        floatMap.put("uv_plane_type", (float) uvPlaneType);
        try {
            Logger.i(TAG, "reportOpenClose " + groupID + ", stringMap: " + stringMap.toString() + " ,floatMap: " + floatMap.toString());
            PbReportShell.getInstance().reportTrack(groupID, stringMap, floatMap);
        } catch (Throwable th) {
            Logger.error(TAG, th);
        }
    }

    /**
     * Builds a new map on each call, so callers may add keys freely.
     */
    protected Map<String, Float> toFloatMap() {
        Map<String, Float> map = new HashMap<>();
        map.put("camera_type", cameraStats != null ? (float) cameraStats.getCameraType() : 0.0F);
        return map;
    }

    /**
     * The event name goes under "camera_event".
     */
    protected Map<String, String> toStringMap(String type) {
        Map<String, String> map = new HashMap<>();
        map.put("camera_event", type);
        map.put("business_id", cameraStats != null ? cameraStats.getSessionName() : "default");

        return map;
    }

    /**
     * Later reports read these stats; passing null brings back the defaults.
     */
    public void setCameraStats(CameraStats cameraStats)
    {
        this.cameraStats = cameraStats;
    }
}
