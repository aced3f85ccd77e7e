/*
 * Turns the end of an upload into one event, upload_finish, upload_cancel or upload_error. The
 * event carries string tags from the request and the error entity, and numeric values for retries,
 * size and cost. Each event is logged first, then passed to the app's extension when one is set.
 */
package xmg.mobilebase.common.upload.task;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import app.upload3.BaseUploadReq;
import log.Logger;
import xmg.mobilebase.common.upload.entity.UploadErrorEntity;
import xmg.mobilebase.common.upload.provider.GalerieExtension;

/**
 * Reports the end of an upload (finish, cancel or error) with the request's bucket, the error
 * entity, the cost and size, to the app's GalerieExtension; every event is logged.
 */
public class UploadEventReporter {
    private static final String TAG = "Galerie.Upload.EventReporter";

    public static void reportFinish(@NonNull BaseUploadReq req, @NonNull UploadErrorEntity entity) {
        report("upload_finish", req, entity);
    }

    public static void reportCancel(@NonNull BaseUploadReq req, @NonNull UploadErrorEntity entity) {
        report("upload_cancel", req, entity);
    }

    public static void reportError(@NonNull BaseUploadReq req, @NonNull UploadErrorEntity entity) {
        report("upload_error", req, entity);
    }

    private static void report(@NonNull String event, @NonNull BaseUploadReq req, @NonNull UploadErrorEntity entity) {
        Map<String, String> tags = new HashMap<>();
        // String.valueOf turns a null bucket tag or url into the text "null" rather than leaving
        // the tag out.
        tags.put("bucket_tag", String.valueOf(req.getBucketTag()));
        tags.put("error_code", String.valueOf(entity.getErrorCode()));
        tags.put("error_msg", entity.getErrorMsg());
        tags.put("res_code", String.valueOf(entity.getResCode()));
        tags.put("url", String.valueOf(entity.getUrl()));
        tags.put("ip_replaced", String.valueOf(entity.isIpReplaced()));
        Map<String, Long> values = new HashMap<>();
        values.put("retry_count", (long) req.getRetryCount());
        values.put("upload_size", req.getUploadSize());
        // Cost is sent only when a start time was recorded; for example, a start of 1000 and a
        // current time of 1800 gives 800.
        if (req.getStartTime() > 0) {
            values.put("cost", System.currentTimeMillis() - req.getStartTime());
        }
        Logger.i(TAG, event + " " + tags + " " + values);
        // With no extension set, the event is only logged.
        GalerieExtension extension = GalerieService.getInstance().getGalerieInnerImpl().getExtension();
        if (extension != null) {
            extension.report(event, tags, values);
        }
    }
}
