/*
 * Tracks one config upgrade as it moves through its steps. The constructor records which new
 * version was perceived and when the update started. The first set fills in both versions, the
 * diff choice, the transaction id, degrade and the URL. The second set adds the file's MD5 and
 * cvv. toMap turns the descriptive fields into strings for a report and leaves every timing field
 * out.
 */
package xmg.mobilebase.arch.config.base.bean;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * One config upgrade from the local version to a new one: how it is fetched, what the server said
 * about the file, and how long each step took (elapsedRealtime millis).
 */
public class UpgradeEntity {

    public String newCv;
    @Nullable
    public String perceiveType;
    public long updateStartTime;

    public String localCv;
    public boolean usingDiff;
    public String transactionId;
    public boolean isDegrade;
    public String downloadUrl;

    /** MD5 of the whole config file and its cvv, from the download's response headers. */
    @Nullable
    public String fullMd5;
    @Nullable
    public String newCvv;

    public boolean isMutilProcessSupport;

    /**
     * These step durations, like updateStartTime and downgradePreTime, are read and written
     * directly by callers; toMap never reports them.
     */
    public long startTime;
    public long downloadTime;
    public long verifySignTime;
    public long decryptTime;
    public long decompressTime;
    public long diffTime;

    /**
     * Has no setter here, so it stays null until a caller assigns it. toMap then reports it as
     * "null".
     */
    @Nullable
    public String downgradeType;
    public long downgradePreTime;

    public UpgradeEntity(String newCv, @Nullable String perceiveType, long updateStartTime) {
        this.newCv = newCv;
        this.perceiveType = perceiveType;
        this.updateStartTime = updateStartTime;
    }

    /**
     * Overwrites the newCv passed to the constructor, so toMap reports the version from the latest
     * call.
     */
    public void set(String localCv, String newCv, boolean usingDiff, String transactionId, boolean isDegrade, String downloadUrl) {
        this.localCv = localCv;
        this.newCv = newCv;
        this.usingDiff = usingDiff;
        this.transactionId = transactionId;
        this.isDegrade = isDegrade;
        this.downloadUrl = downloadUrl;
    }

    public void set(@Nullable String fullMd5, @Nullable String newCvv) {
        this.fullMd5 = fullMd5;
        this.newCvv = newCvv;
    }

    @NonNull
    public Map<String, String> toMap() {
        // String.valueOf turns a null field into the text "null" rather than dropping its key, so
        // the map always holds all nine keys.
        Map<String, String> map = new HashMap<>();
        map.put("localCv", String.valueOf(localCv));
        map.put("newCv", String.valueOf(newCv));
        map.put("newCvv", String.valueOf(newCvv));
        map.put("usingDiff", String.valueOf(usingDiff));
        map.put("isDegrade", String.valueOf(isDegrade));
        map.put("perceiveType", String.valueOf(perceiveType));
        map.put("transactionId", String.valueOf(transactionId));
        map.put("downloadUrl", String.valueOf(downloadUrl));
        map.put("downgradeType", String.valueOf(downgradeType));
        return map;
    }
}
