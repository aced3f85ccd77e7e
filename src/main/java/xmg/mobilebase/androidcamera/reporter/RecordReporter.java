/*
 * Sends one video recording result per call through PbReportShell.reportTrack under id 90438,
 * mapping the fields of a RecordEvent to string and float keys and logging any failure instead of
 * throwing.
 */
package xmg.mobilebase.androidcamera.reporter;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import log.Logger;

import xmg.mobilebase.media_core_api.PbReportShell;

/**
 * Reports video recording metrics.
 */
public class RecordReporter
{
    /**
     * Mutable record for one recording; reset starts a new one and the caller fills in the rest
     * before reporting.
     */
    public static class RecordEvent
    {
        public String event;
        public String businessId;
        public long startTime;
        public long endTime;
        public float fps;
        public String videoPixel;
        public boolean isSoftCodec;

        public float fileSize;
        public float duration;
        public float bitrate;

        public int result = 0;

        public float blockTimes;
        public float maxInputInterval;

        /**
         * Stamps startTime from SystemClock.elapsedRealtime, so endTime must come from the same
         * clock; event, businessId, fps, videoPixel, isSoftCodec and endTime keep their values.
         */
        public void reset() {
            this.result = 0;
            this.startTime = SystemClock.elapsedRealtime();

            this.fileSize = 0.0f;
            this.duration = 0.0f;
            this.bitrate = 0.0f;

            this.blockTimes = 0.0f;
            this.maxInputInterval = 0.0f;
        }
    }

    /**
     * Reports stop recording event.
     */
    public void reportStopRecord(RecordEvent event)
    {
        Map<String, String> stringMap = toRecordStringMap(event.event);
        // A null business id is sent as "default".
        stringMap.put("business_id", event.businessId != null ? event.businessId : "default");

        stringMap.put("video_pixel", event.videoPixel);

        Map<String, Float> floatMap = createRecordFloatMap();
        // Milliseconds between start and end; for example a start of 10000 and an end of 25500
        // give 15500.
        floatMap.put("record_cost", (float)(event.endTime - event.startTime));
        floatMap.put("record_result", (float)event.result);
        floatMap.put("record_fps", event.fps);
        // The codec flag is sent as 1 or 0.
        floatMap.put("is_soft_codec", event.isSoftCodec ? (float) 1 : (float) 0);

        floatMap.put("block_times", event.blockTimes);
        floatMap.put("max_input_interval", event.maxInputInterval);

        floatMap.put("video_file_size", event.fileSize);
        floatMap.put("video_duration", event.duration);
        floatMap.put("video_bitrate", event.bitrate);

        try {
            Logger.i("CameraReporter_90438", "reportStopRecord, stringMap: " + stringMap.toString() + " ,floatMap: " + floatMap.toString());
            PbReportShell.getInstance().reportTrack(90438L, stringMap, floatMap);
        } catch (Throwable th) {
            Logger.error("CameraReporter_90438", th);
        }
    }


    protected Map<String, String> toRecordStringMap(String type)
    {
        Map<String, String> map = new HashMap<>();
        map.put("record_event", type);
        return map;
    }

    protected Map<String, Float> createRecordFloatMap()
    {
        return new HashMap<>();
    }
}
