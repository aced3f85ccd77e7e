/*
 * Holds one download as plain fields: id and url are fixed at construction, and the rest are set
 * through setters, most of which return the task so a record can be rebuilt in one chain. The
 * stored fields match the columns DownloadTaskManager writes and reads, while the runtime fields
 * start from their defaults on every load. getFile and toCallerInfo turn the folder and name
 * fields into a path for callers.
 */
package xmg.mobilebase.iris;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Map;

import xmg.mobilebase.irisinterface.IrisCallerInfo;

/**
 * The stored record of one download (DownloadTaskManager): what was asked for, where the file
 * is kept while it downloads (cache_filename under the default save path) and where it goes at
 * the end (save folder / file name). Status: 1 pending, 2 running, 4 paused, 8 success, 16 failed.
 */
public class DownloadTask {
    /**
     * Primary key of the stored record, so saving another task with the same id replaces the
     * stored one.
     */
    private final String id;
    private final String url;
    private String businessId;
    private String fileName;
    private String saveFolder;
    private String cacheFilename;
    /**
     * One of the codes in the class comment; it stays 0 until set.
     */
    private int status;
    private String appData;
    private String callerTag;
    private int mode;
    private int taskType;
    private String taskConfig;
    private boolean keepRecord;
    private String verifyMd5;
    private int innerId;
    /**
     * Milliseconds since the epoch. Rows are ordered by this value, and getTasksBefore compares
     * against it.
     */
    private long createTime;
    // Runtime state of a running download, not stored.
    private int irisPriority;
    private long startTime;
    /**
     * Stays -1 until the download records the network it started on.
     */
    private int networkType = -1;
    private long currentBytes;
    private long totalBytes;

    /**
     * Stamps the creation time here, so a new task has one even if it is never saved; a loaded
     * record gets its stored time back through setCreateTime.
     */
    public DownloadTask(@NonNull String id, @NonNull String url) {
        this.id = id;
        this.url = url;
        this.createTime = System.currentTimeMillis();
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    public String getBusinessId() {
        return businessId;
    }

    public DownloadTask setBusinessId(String businessId) {
        this.businessId = businessId;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Returns void, unlike most setters here, so it cannot sit in a setter chain; setStatus and
     * the byte-count setters are the same.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSaveFolder() {
        return saveFolder;
    }

    public DownloadTask setSaveFolder(String saveFolder) {
        this.saveFolder = saveFolder;
        return this;
    }

    public String getCacheFilename() {
        return cacheFilename;
    }

    public DownloadTask setCacheFilename(String cacheFilename) {
        this.cacheFilename = cacheFilename;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAppData() {
        return appData;
    }

    public DownloadTask setAppData(String appData) {
        this.appData = appData;
        return this;
    }

    public String getCallerTag() {
        return callerTag;
    }

    public DownloadTask setCallerTag(String callerTag) {
        this.callerTag = callerTag;
        return this;
    }

    public int getMode() {
        return mode;
    }

    public DownloadTask setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public int getTaskType() {
        return taskType;
    }

    public DownloadTask setTaskType(int taskType) {
        this.taskType = taskType;
        return this;
    }

    public String getTaskConfig() {
        return taskConfig;
    }

    public DownloadTask setTaskConfig(String taskConfig) {
        this.taskConfig = taskConfig;
        return this;
    }

    public boolean isKeepRecord() {
        return keepRecord;
    }

    public DownloadTask setKeepRecord(boolean keepRecord) {
        this.keepRecord = keepRecord;
        return this;
    }

    public String getVerifyMd5() {
        return verifyMd5;
    }

    public DownloadTask setVerifyMd5(String verifyMd5) {
        this.verifyMd5 = verifyMd5;
        return this;
    }

    public int getInnerId() {
        return innerId;
    }

    public DownloadTask setInnerId(int innerId) {
        this.innerId = innerId;
        return this;
    }

    public long getCreateTime() {
        return createTime;
    }

    public DownloadTask setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    public int getIrisPriority() {
        return irisPriority;
    }

    public DownloadTask setIrisPriority(int irisPriority) {
        this.irisPriority = irisPriority;
        return this;
    }

    /**
     * The business the request named (the result's biz type).
     */
    public String getBizType() {
        return businessId;
    }

    public long getStartTime() {
        return startTime;
    }

    public DownloadTask setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    /**
     * The connectivity type (ConnectivityManager.TYPE_*) when the download started, -1 with no network.
     */
    public int getNetworkType() {
        return networkType;
    }

    public DownloadTask setNetworkType(int networkType) {
        this.networkType = networkType;
        return this;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * Sets both counts in one call, for example (512, 2048) for a quarter done; the task stores no
     * percentage of its own.
     */
    public void updateProgress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }

    /**
     * The name of the download in the default save path: the cache file.
     */
    public String getDefaultFileName() {
        return cacheFilename;
    }

    // A request names no app id, extras, response header carrying the MD5, broadcast, weak or
    // main-thread callback: callbacks are held strongly and run on the download thread.
    @Nullable
    public String getAppId() {
        return null;
    }

    @Nullable
    public Map<String, String> getExtras() {
        return null;
    }

    @Nullable
    public String getVerifyKey() {
        return null;
    }

    public boolean needBroadcast() {
        return false;
    }

    public boolean isWeakCallback() {
        return false;
    }

    public boolean isCallbackOnMainThread() {
        return false;
    }

    /**
     * The file as far as it is known: the final file once named, else the cache file.
     */
    @Nullable
    public File getFile() {
        // Folder and name both non-empty give the final file whatever cacheFilename holds, for
        // example "/data/dl" and "a.zip" give /data/dl/a.zip; an empty folder or name falls
        // through.
        if (!TextUtils.isEmpty(saveFolder) && !TextUtils.isEmpty(fileName)) {
            return new File(saveFolder, fileName);
        }
        // Only the cache name is known, so the file is under IrisUtils.getDefaultSavePath(), for
        // example cacheFilename "t1.tmp" gives that path plus /t1.tmp.
        if (!TextUtils.isEmpty(cacheFilename)) {
            return new File(IrisUtils.getDefaultSavePath(), cacheFilename);
        }
        // Neither pair is set, as for a task just created from id and url.
        return null;
    }

    @NonNull
    public IrisCallerInfo toCallerInfo() {
        File file = getFile();
        // An unknown file becomes an empty path rather than null; id, url, status and appData pass
        // through as they are.
        return new IrisCallerInfo(id, url, file != null ? file.getAbsolutePath() : "", status, appData);
    }

    @Override
    public String toString() {
        // Leaves out the other fields, among them appData, mode and the byte counts.
        return "DownloadTask{id=" + id + ", url=" + url + ", businessId=" + businessId + ", status=" + status
                + ", cacheFilename=" + cacheFilename + ", saveFolder=" + saveFolder + ", fileName=" + fileName + "}";
    }
}
