/*
 * Builds a second copy of a fast-web page request to serve as a backup and keeps it in a static
 * map keyed by the first request's trace id. The copy gets its own RequestDetail with a new trace
 * id. Its FastWebDetailModel is marked as a backup and holds the same AtomicBoolean object as the
 * first request's model.
 */
package xmg.mobilebase.arch.quickcall;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import connect.RequestDetail;
import log.Logger;
import xmg.mobilebase.fastweb.FastWebDetailModel;
import xmg.mobilebase.putils.StringUtils;

public class BackupRetryManager {
    /**
     * Keyed by the original request's trace id; recording again under the same id replaces the
     * earlier copy.
     */
    private static HashMap<String, QuickCall> backupCalls = new HashMap();
    public static void recordBackupCall(@Nullable String traceId, @Nullable AtomicBoolean hasCallbackThisRequest, @NonNull QuickCall.Builder builder) {
        if (!TextUtils.isEmpty(traceId)) {
            RequestDetail detail = new RequestDetail();
            // A fresh RequestDetail replaces the one toBuilder carried over, so the copy gets a
            // separate trace; any id longer than 32 characters is cut to its first 32.
            String randomUuid = "fastweb" + StringUtils.randomUuid();
            if (randomUuid.length() > 32) {
                randomUuid = randomUuid.substring(0, 32);
            }
            detail.traceId = randomUuid;
            detail.traceIdGenerated = true;
            builder.requestBuilder.tag(RequestDetail.class, detail);
            QuickCall quickcall = builder.build();
            FastWebDetailModel fastWebDetailModel = FastWebRequestMonitor.getFromRequest(quickcall.getRequest());
            // Nothing is stored when traceId is empty or the built call's request has no
            // FastWebDetailModel.
            if (fastWebDetailModel != null) {
                fastWebDetailModel.isBackupRetryRequest = true;
                fastWebDetailModel.hasCallbackThisRequest = hasCallbackThisRequest;
                backupCalls.put(traceId, quickcall);
                Logger.i("FastWebQuickcallManager", "recordBackUpQuickcall:traceId:%s ,backupTrackId:%s", traceId, randomUuid);
            }

        }
    }
}
