/*
 * Creates one FetchSession per load, tagging it with this factory's business type and process;
 * when the caller passes -1, the load id comes from a per-factory counter.
 */
package app.cdn;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;

public class BusinessSessionFactory implements FetchSession.SessionFactory {

    /**
     * Shared by every create call; getAndIncrement hands out 0, 1, 2 and so on, so two concurrent
     * -1 requests never receive the same id.
     */
    final AtomicLong loadIdCounter = new AtomicLong(0);
    private final String businessType;
    private final String process;

    public BusinessSessionFactory(String businessType, String process) {
        this.businessType = businessType;
        this.process = process;
        if (TextUtils.isEmpty(businessType)) {
            throw new IllegalArgumentException("businessType represent image or iris or config and so on, can't be empty");
        }
    }

    @NonNull
    @Override
    public FetchSession create(long loadId) {
        if (loadId == -1) {
            loadId = loadIdCounter.getAndIncrement();
        }
        return new FetchSession(loadId,businessType, process);
    }
}
