/*
 * Holds the shared state of one upload request: configuration set by subclasses or their builders,
 * progress counters, and handles to the network calls in flight so they can be cancelled. Which
 * handle is used depends on the last call to setQuickCall, setCaller or addCaller, because each
 * one records a requestType that cancelAll and clearCall switch on. cancel sets the volatile
 * cancelled flag before it stops the calls, so threads polling isCancelled see the request as
 * cancelled even while the cancel is still running.
 */
package app.upload3;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.common.factory.network.NetworkCall;

public abstract class BaseUploadReq {
    private boolean signed;
    public QuickCall quickCall;
    public NetworkCall caller;
    private long startTime;
    protected boolean speedLimited;
    protected Map<String, String> headers;
    protected String fileName;
    /**
     * VideoUploadReq replaces this with its builder's counter object, so every request built from
     * one builder increments the same counter.
     */
    protected AtomicInteger attemptCounter = new AtomicInteger(0);
    protected String accessTokenKey;
    /**
     * Part sizes keyed by an integer. getPartSizes returns this live map, not a copy.
     */
    protected Map<Integer, Long> partSizes = new HashMap<>();
    public Runnable progressListener;
    protected boolean debug;
    public int uploadType;
    protected String bucketTag;
    protected boolean enableVerify;
    /**
     * Volatile, like cancelled, so a write from one thread is visible to threads that read the
     * flag without locking.
     */
    public volatile boolean finished;
    public String localPath;
    protected boolean cdnSign;
    protected String objectKey;
    protected String apiHost;
    protected long uploadSize;
    protected boolean enableAntiToken;
    protected int maxRetryCount;
    protected int retryCount;
    protected long totalBytesSent;
    /**
     * High-water mark that only grows, through updateMaxUploadedBytes.
     */
    protected long maxUploadedBytes;
    private boolean uploadPaused;
    public volatile boolean cancelled;
    protected ApplicationHostEntity hostEntity;
    protected Long speedLimitKB;
    protected String uploadHost;
    protected Map<String, String> extraInfo;
    protected String mediaType;
    protected String deviceId;
    protected String appId;
    protected String business;
    protected boolean signPrivate;
    /**
     * Stays 0 until setQuickCall, setCaller or addCaller runs. With 0, cancelAll and clearCall do
     * nothing.
     */
    public int requestType;
    /**
     * Copy-on-write, so the iterator in cancelAll walks a snapshot of the list.
     */
    private CopyOnWriteArrayList<NetworkCall> callers;
    protected String uploadRegion;
    protected String filePath;
    protected String accessTokenValue;
    boolean supportMultiSet;
    protected int networkEnvironment;
    protected int bigPartMaxRetryCount;

    public BaseUploadReq() {
        this.totalBytesSent = 0;
        this.cancelled = false;
        this.finished = false;
        this.callers = new CopyOnWriteArrayList<>();
        this.uploadPaused = false;
    }

    /**
     * Sets the three base settings and returns this, so it can be chained after construction.
     */
    public BaseUploadReq configure(String appId, int networkEnvironment, boolean debug) {
        this.networkEnvironment = networkEnvironment;
        this.appId = appId;
        this.debug = debug;
        return this;
    }

    /**
     * Synchronized on the request, like addCaller and cancelAll, so a removal cannot interleave
     * with the cancel loop. requestType stays 3 even when the list becomes empty.
     */
    public synchronized void removeCaller(NetworkCall caller) {
        this.callers.remove(caller);
        Logger.i("Galerie.Upload.BaseUploadReq", "remove caller");
    }

    /**
     * Replaces any earlier caller. A quickCall set before this stays stored, but cancelAll no
     * longer cancels it because requestType now reads 2.
     */
    public void setCaller(NetworkCall caller) {
        this.caller = caller;
        this.requestType = 2;
    }

    public void setQuickCall(QuickCall quickCall) {
        this.quickCall = quickCall;
        this.requestType = 1;
    }

    /**
     * Appends instead of replacing, so several calls can be live at once. All of them are
     * cancelled together by cancelAll.
     */
    public synchronized void addCaller(NetworkCall caller) {
        this.callers.add(caller);
        this.requestType = 3;
    }

    /**
     * The flag is set before cancelAll runs, so code checking isCancelled stops even while
     * cancelAll waits for the lock held by addCaller or removeCaller.
     */
    public void cancel() {
        this.cancelled = true;
        cancelAll();
    }

    // requestType: 1 = single quick call, 2 = single caller, 3 = caller list
    public synchronized void cancelAll() {
        // Each branch also checks its handle for null, so a second cancelAll after the handle was
        // cleared does nothing.
        if (this.requestType == 1 && this.quickCall != null) {
            this.quickCall.cancel();
            this.quickCall = null;
            Logger.i("Galerie.Upload.BaseUploadReq", "cancel quick");
        } else if (this.requestType == 2 && this.caller != null) {
            this.caller.cancel();
            this.caller = null;
            Logger.i("Galerie.Upload.BaseUploadReq", "cancel caller");
        } else if (this.requestType == 3 && this.callers != null) {
            // Every listed call is cancelled, then the list is cleared so a later cancelAll does
            // not cancel the same calls again.
            Iterator<NetworkCall> it = this.callers.iterator();
            while (it.hasNext()) {
                it.next().cancel();
            }
            Logger.i("Galerie.Upload.BaseUploadReq", "cancel callerList");
            this.callers.clear();
        }
    }

    /**
     * Drops the single handle without cancelling it, so a later cancelAll finds null and skips it.
     * A caller list under requestType 3 is left untouched.
     */
    public void clearCall() {
        if (this.requestType == 2) {
            this.caller = null;
        } else if (this.requestType == 1) {
            this.quickCall = null;
        }
    }

    /**
     * Keeps the largest value seen. With 500 stored, an argument of 300 returns 500; an argument
     * of 800 stores and returns 800.
     */
    public long updateMaxUploadedBytes(long bytes) {
        if (bytes > this.maxUploadedBytes) {
            this.maxUploadedBytes = bytes;
        }
        return this.maxUploadedBytes;
    }

    public int getMaxRetryCount() {
        return this.maxRetryCount;
    }

    @NonNull
    public String getMediaType() {
        return this.mediaType;
    }

    public int getNetworkEnvironment() {
        return this.networkEnvironment;
    }

    public Map<Integer, Long> getPartSizes() {
        return this.partSizes;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getObjectKey() {
        return this.objectKey;
    }

    public Long getSpeedLimitKB() {
        return this.speedLimitKB;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public String getUploadHost() {
        return this.uploadHost;
    }

    public long getUploadSize() {
        return this.uploadSize;
    }

    public int getUploadType() {
        return this.uploadType;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both give false.
     */
    public boolean hasLocalPath() {
        return !TextUtils.isEmpty(this.localPath);
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isCdnSign() {
        return this.cdnSign;
    }

    public boolean isDebug() {
        return this.debug;
    }

    public boolean isEnableAntiToken() {
        return this.enableAntiToken;
    }

    public boolean isEnableVerify() {
        return this.enableVerify;
    }

    public boolean isSignPrivate() {
        return this.signPrivate;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setHostEntity(ApplicationHostEntity hostEntity) {
        this.hostEntity = hostEntity;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setSpeedLimited(boolean speedLimited) {
        this.speedLimited = speedLimited;
    }

    /**
     * Running total without locking that returns the sum after adding: 1000 then 500 returns 1500.
     */
    public long addBytesSent(long byte_sent) {
        this.totalBytesSent += byte_sent;
        return this.totalBytesSent;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /**
     * Atomic, and returns the value after the increment, so the first call on a fresh counter
     * returns 1.
     */
    public int incrementAttempt() {
        return this.attemptCounter.addAndGet(1);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * A plain increment, not atomic like incrementAttempt.
     */
    public void incrementRetry() {
        this.retryCount++;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUploadHost(String uploadHost) {
        this.uploadHost = uploadHost;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
    }

    public void setAccessTokenValue(String accessTokenValue) {
        this.accessTokenValue = accessTokenValue;
    }

    public String getAccessTokenValue() {
        return this.accessTokenValue;
    }

    public String getAccessTokenKey() {
        return this.accessTokenKey;
    }

    @Deprecated
    public String getApiHost() {
        return this.apiHost;
    }

    public String getAppId() {
        return this.appId;
    }

    public ApplicationHostEntity getHostEntity() {
        return this.hostEntity;
    }

    public int getAttemptCount() {
        return this.attemptCounter.get();
    }

    public int getBigPartMaxRetryCount() {
        return this.bigPartMaxRetryCount;
    }

    @NonNull
    public String getBucketTag() {
        return this.bucketTag;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public UploadResultListener getUploadResultListener() {
        return null;
    }

    /**
     * Like getUploadResultListener, always null in this class: a request keeps no result of its
     * own; the result goes to its listener.
     */
    public Object getUploadResult() {
        return null;
    }

    public Map<String, String> getExtraInfo() {
        return this.extraInfo;
    }

    public String getUploadRegion() {
        return this.uploadRegion;
    }

    @NonNull
    public String getFilePath() {
        return this.filePath;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public boolean isSpeedLimited() {
        return this.speedLimited;
    }

    public boolean isUploadPaused() {
        return this.uploadPaused;
    }

    public boolean isSigned() {
        return this.signed;
    }

    /**
     * Lists the configuration fields for logging, including the access token key and value.
     */
    public String toString() {
        return "UploadReq{networkEnvironment=" + this.networkEnvironment + ", appId='" + this.appId + "', isDebug=" + this.debug + "', uploadType=" + this.uploadType + "', uploadSize=" + this.uploadSize + "', accessTokenValue='" + this.accessTokenValue + "', accessTokenKey='" + this.accessTokenKey + "', filePath='" + this.filePath + "', bucketTag='" + this.bucketTag + "', mediaType='" + this.mediaType + "', apiHost='" + this.apiHost + "', uploadHost='" + this.uploadHost + "', maxRetryCount=" + this.maxRetryCount + ", bigPartMaxRetryCount=" + this.bigPartMaxRetryCount + "', extraInfo=" + this.extraInfo + "', isCdnSign=" + this.cdnSign + "', isSignPrivate=" + this.signPrivate + "', isSupportMultiSet=" + this.supportMultiSet + "', isEnableAntiToken=" + this.enableAntiToken + "', speedLimitKB=" + this.speedLimitKB + "', enableVerify=" + this.enableVerify + "', business='" + this.business + "', headers=" + this.headers + '}';
    }
}
