/*
 * Holds per-request HTTP options: a set of flags and counters, a long-link retry type, and a
 * thread-safe string map for extra keyed settings. The defaults are sdk true, policy 3, retry
 * count 0, priority 0 and DEFAULT_RETRY. clone builds a new object with its own extension map, so
 * later changes to either copy's extensions do not reach the other. Two setters store booleans in
 * that map as the text "true" or "false" under fixed keys.
 */
package xmg.mobilebase.basekit.http.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Options implements Cloneable {
    private boolean sdk;
    private boolean needCmt;
    private boolean gzip;
    private int retryCnt;
    private int policy;
    private int priority;
    private boolean standaloneCookie;
    private LongLinkRetryType longLinkRetryType;
    @NonNull
    private final Map<String, String> extensionMap;

    public Options() {
        this.sdk = true;
        this.needCmt = false;
        this.gzip = false;
        this.retryCnt = 0;
        this.policy = 3;
        this.priority = 0;
        this.standaloneCookie = false;
        this.longLinkRetryType = LongLinkRetryType.DEFAULT_RETRY;
        this.extensionMap = new ConcurrentHashMap<>();
    }

    @NonNull
    public Options clone() {
        // Scalar fields are copied by value, while the private constructor copies the map's
        // entries into a fresh map.
        return new Options(this.sdk, this.needCmt, this.gzip, this.retryCnt, this.policy, this.priority, this.standaloneCookie, this.longLinkRetryType, this.extensionMap);
    }

    @Nullable
    public String getExtension(@NonNull String key) {
        return this.extensionMap.get(key);
    }

    public int getPolicy() {
        return this.policy;
    }

    public int getRetryCnt() {
        return this.retryCnt;
    }

    public boolean isGzip() {
        return this.gzip;
    }

    public boolean isNeedCmt() {
        return this.needCmt;
    }

    public boolean isSdk() {
        return this.sdk;
    }

    public void putExtension(@NonNull String key, @NonNull String value) {
        this.extensionMap.put(key, value);
    }

    /**
     * A null map is ignored; entries in map replace any existing values under the same keys.
     */
    public void putExtensions(@Nullable Map<String, String> map) {
        if (map != null) {
            this.extensionMap.putAll(map);
        }

    }

    public void setAutoRetryIfLoginSucc(boolean isAutoRetry) {
        // Stored as text, so getExtension("AutoRetryIfLoginSuccKey") returns "true" or "false".
        this.extensionMap.put("AutoRetryIfLoginSuccKey", String.valueOf(isAutoRetry));
    }

    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }

    public void setLaunchLoginIfNeed(boolean isLaunchLoginIfNeed) {
        this.extensionMap.put("LaunchLoginIfNeedKey", String.valueOf(isLaunchLoginIfNeed));
    }

    public void setNeedCmt(boolean needCmt) {
        this.needCmt = needCmt;
    }

    public void setPolicy(int policy) {
        this.policy = policy;
    }

    public void setRetryCnt(int retryCnt) {
        this.retryCnt = retryCnt;
    }

    public void setSdk(boolean sdk) {
        this.sdk = sdk;
    }

    public void setStandaloneCookie(boolean standaloneCookie) {
        this.standaloneCookie = standaloneCookie;
    }

    @NonNull
    public String toString() {
        return "Options{isSdk=" + this.sdk + ", needCmt=" + this.needCmt + ", gzip=" + this.gzip + ", retryCnt=" + this.retryCnt + ", policy=" + this.policy + ", priority=" + this.priority + ", standaloneCookie=" + this.standaloneCookie + ", longLinkRetryType=" + this.longLinkRetryType + ", extensionMap=" + this.extensionMap + "}";
    }

    /**
     * Each field is first set to the public constructor's defaults and then overwritten from the
     * arguments.
     */
    private Options(boolean isSDK, boolean isNeedCMT, boolean isGZip, int retryCount, int policy, int priority, boolean isStandaloneCooike, LongLinkRetryType longLinkRetryType, @NonNull Map<String, String> extensions) {
        this.sdk = true;
        this.needCmt = false;
        this.gzip = false;
        this.retryCnt = 0;
        this.policy = 3;
        this.priority = 0;
        this.standaloneCookie = false;
        this.longLinkRetryType = LongLinkRetryType.DEFAULT_RETRY;
        this.sdk = isSDK;
        this.needCmt = isNeedCMT;
        this.gzip = isGZip;
        this.retryCnt = retryCount;
        this.policy = policy;
        this.priority = priority;
        this.standaloneCookie = isStandaloneCooike;
        this.longLinkRetryType = longLinkRetryType;
        this.extensionMap = new ConcurrentHashMap<>();
        this.putExtensions(extensions);
    }

    /**
     * Each constant carries an int code: 1 for DEFAULT_RETRY and 0 for NO_RETRY.
     */
    public static enum LongLinkRetryType {
        DEFAULT_RETRY(1),
        NO_RETRY(0);

        final int type;

        private LongLinkRetryType(int type) {
            this.type = type;
        }
    }

    /**
     * SOURCE retention means the compiler discards this annotation, so reflection cannot see it at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Policy {
    }
}
