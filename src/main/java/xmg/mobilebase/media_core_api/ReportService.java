/*
 * Reporting back end that PbReportShell forwards each of its six report calls to. The two
 * Map-based methods pair string tags with float fields.
 */
package xmg.mobilebase.media_core_api;

import android.os.Bundle;

import java.util.Map;

public interface ReportService {
    void reportTrack(long groupId, Map<String, String> tags, Map<String, Float> fields);

    void reportThrowable(Throwable throwable);

    void reportCode(int code, String message);

    void reportCmt(String content);

    void reportPmm(long timestamp, Map<String, String> tags, Map<String, Float> fields);

    void reportBundle(Bundle bundle);
}
