/*
 * Holds mutable call options: flags for sdk, gzip and needCmt, a retry count, a policy, a
 * priority, a standalone-cookie flag, and a map of string extensions for further keyed settings.
 * Some setters store their flag in the map as a "true" or "false" string instead of in a field.
 * clone() builds an independent copy, so a shared template can be adjusted for one use without
 * touching the original.
 */
package xmg.mobilebase.arch.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Options implements Cloneable {
    private boolean gzip;

    @NonNull
    private Map<String, String> extensionMap;
    private boolean needCmt;
    private int policy;
    private boolean sdk;
    private int retryCnt = 0;
    private int priority = 0;
    private boolean standaloneCookie = false;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Policy {
    }

    /**
     * retryCnt, priority and standaloneCookie keep their field initialisers here, so a new
     * instance has 0, 0 and false.
     */
    public Options() {
        this.sdk = true;
        this.needCmt = false;
        this.gzip = false;
        this.policy = 3;
        this.extensionMap = new ConcurrentHashMap();
    }

    private Options(boolean sdk, boolean needCmt, boolean gzip, int retryCnt, int policy, int priority, boolean standaloneCookie, @NonNull Map<String, String> map) {
        this.sdk = sdk;
        this.needCmt = needCmt;
        this.gzip = gzip;
        this.retryCnt = retryCnt;
        this.policy = policy;
        this.priority = priority;
        this.standaloneCookie = standaloneCookie;
        this.extensionMap = new ConcurrentHashMap();
        // Entries are copied into a fresh map rather than sharing the caller's, so later puts on
        // either Options do not reach the other.
        putExtensions(map);
    }

    public void putExtensions(@Nullable Map<String, String> map) {
        // A null map is ignored, but a map holding a null key or value makes putAll throw.
        if (map != null) {
            this.extensionMap.putAll(map);
        }
    }

    public void putExtension(@NonNull String key, @NonNull String value) {
        this.extensionMap.put(key, value);
    }

    @Override // java.lang.Object
    @NonNull
    public Options clone() {
        // For example, clone a template whose extensions hold "a" -> "1", then call
        // putExtension("b", "2") on the clone; the template still holds only "a".
        return new Options(this.sdk, this.needCmt, this.gzip, this.retryCnt, this.policy, this.priority, this.standaloneCookie, this.extensionMap);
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

    public void setAutoRetryIfLoginSucc(boolean autoRetry) {
        // The flag is stored as the string "true" or "false" under a fixed key, so it travels with
        // the extensions rather than as a field and is read back through getExtension.
        this.extensionMap.put("AutoRetryIfLoginSuccKey", String.valueOf(autoRetry));
    }

    public void setGzip(boolean gzip) {
        this.gzip = gzip;
    }

    public void setLaunchLoginIfNeed(boolean launchLogin) {
        // Follows the same pattern as setAutoRetryIfLoginSucc, under its own key.
        this.extensionMap.put("LaunchLoginIfNeedKey", String.valueOf(launchLogin));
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
        return "Options{isSdk=" + this.sdk + ", needCmt=" + this.needCmt + ", gzip=" + this.gzip + ", retryCnt=" + this.retryCnt + ", policy=" + this.policy + ", priority=" + this.priority + ", standaloneCookie=" + this.standaloneCookie + ", extensionMap=" + this.extensionMap + '}';
    }
}
