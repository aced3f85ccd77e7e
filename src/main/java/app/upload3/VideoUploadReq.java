/*
 * Upload request for a video file, created only through its nested builder, which fills in
 * defaults and passes everything to the private constructor. Beyond the base state, it tracks
 * multipart progress, per-part managers for parallel upload, an OSS bucket and offset, an optional
 * latch, and pipeline flags such as compressed, verifyDone and completed. Most of these extra
 * fields are set after construction through plain setters and read back through getters.
 */
package app.upload3;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import app.upload4.ParallelUploadManager;
import app.uploader.UploadConfig;
import app.upload3.listener.VideoUploadListener;
import app.uploadutil.MediaTypeUtils;
import xmg.mobilebase.common.upload.constants.UploadFileConstant;

public class VideoUploadReq extends BaseUploadReq {

    private boolean requireVerify;
    private boolean compressed;
    private boolean skipCompress;
    /**
     * Per-part managers keyed by an integer index. The map is concurrent so that several threads
     * can add entries, and getPartResults returns it live.
     */
    private ConcurrentHashMap<Integer, ParallelUploadManager> partResults;
    private Map<String, String> extraHeaders;
    private boolean verifyDone;
    private String partTag;
    private String ossBucket;
    private String ossUrl;
    private int pipelineIndex;
    private VideoUploadListener sliceInfo;
    private UploadConfig uploadConfig;
    private String uploadKey;
    private boolean completed;
    private boolean uploadStarted;
    private UploadFileConstant.VideoPipelineUploadBoostType boostType;
    private long ossOffset;
    /**
     * Kept apart from the base retryCount and attemptCounter. It is atomic and returned live by
     * getRetryCounter, so callers update it directly.
     */
    private AtomicInteger retryCounter;
    private boolean forceOverwrite;
    /**
     * Stays null until setLatch runs, so code calling getLatch has to handle null.
     */
    private CountDownLatch latch;
    private boolean resumable;
    private boolean parallelMode;
    private boolean mergeRequired;
    private MultipartUploadState multipartState;
    private String sessionId;
    private long startOffset;


    /**
     * Copies the builder's fields into the base and own fields. retryCounter, multipartState and
     * partResults are new for each request, but extraHeaders is replaced a few lines later by the
     * builder's map.
     */
    private VideoUploadReq(VideoUploadReqBuilder builder) {
        this.retryCounter = new AtomicInteger(0);
        this.extraHeaders = new HashMap<>();
        this.multipartState = new MultipartUploadState();
        this.partResults = new ConcurrentHashMap<>();
        this.networkEnvironment = builder.networkEnvironment;
        this.appId = builder.appId;
        this.uploadType = builder.uploadType;
        this.debug = builder.debug;
        this.accessTokenValue = builder.accessTokenValue;
        this.accessTokenKey = builder.accessTokenKey;
        this.filePath = builder.filePath;
        this.bucketTag = builder.bucketTag;
        // TextUtils.isEmpty treats null and "" alike, so an empty media type from the builder also
        // falls back to deriving the type from filePath.
        if (!TextUtils.isEmpty(builder.mediaType)) {
            this.mediaType = builder.mediaType;
        } else {
            this.mediaType = MediaTypeUtils.getMediaType(builder.filePath);
        }
        // the builder's apiHost value ends up as the upload host, its uploadHost value as the api host
        this.apiHost = builder.uploadHost;
        this.uploadHost = builder.apiHost;
        this.retryCount = 0;
        this.maxRetryCount = builder.maxRetryCount;
        this.bigPartMaxRetryCount = builder.bigPartMaxRetryCount;
        // Shares the builder's counter object rather than copying its value, so requests from one
        // builder count attempts together.
        this.attemptCounter = builder.attemptCounter;
        this.sliceInfo = builder.sliceInfo;
        this.uploadRegion = builder.uploadRegion;
        this.enableVerify = builder.enableVerify;
        this.compressed = builder.compressed;
        this.localPath = builder.localPath;
        this.supportMultiSet = builder.supportMultiSet;
        this.enableAntiToken = builder.enableAntiToken;
        this.parallelMode = builder.parallelMode;
        this.ossBucket = builder.ossBucket;
        this.ossOffset = builder.ossOffset;
        this.uploadConfig = builder.uploadConfig;
        // Stores the builder's own map instance, so every request built from the same builder
        // shares one extraHeaders map.
        this.extraHeaders = builder.extraHeaders;
        this.boostType = builder.boostType;
        this.extraInfo = builder.extraInfo;
        this.cdnSign = builder.cdnSign;
        this.signPrivate = builder.signPrivate;
        // Boxes the builder's primitive value, so speedLimitKB is never null here. A builder that
        // never set it gives 0.
        this.speedLimitKB = Long.valueOf(builder.speedLimitKB);
        this.fileName = builder.fileName;
        this.business = builder.business;
        // The builder's map, which is null unless withHeaders ran. prepareRequest creates a map
        // when it needs one.
        this.headers = builder.headers;
        this.progressListener = builder.progressListener;
    }

    /**
     * Runs before the request's headers are read: an access token set on the request goes into
     * the headers under its key.
     */
    public void prepareRequest() {
        // Both key and value must be non-empty. With the builder defaults of empty strings,
        // nothing is added.
        if (!TextUtils.isEmpty(accessTokenKey) && !TextUtils.isEmpty(accessTokenValue)) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            // Overwrites any header already stored under the same key, including one passed in
            // through withHeaders.
            headers.put(accessTokenKey, accessTokenValue);
        }
    }

    public Map<String, String> getExtraHeaders() {
        return this.extraHeaders;
    }

    public boolean isForceOverwrite() {
        return this.forceOverwrite;
    }

    public boolean isCompressed() {
        return this.compressed;
    }

    public boolean isParallelMode() {
        return this.parallelMode;
    }

    public boolean isSkipCompress() {
        return this.skipCompress;
    }

    public void setMultipartState(MultipartUploadState multipartUploadState) {
        this.multipartState = multipartUploadState;
    }

    public void setOssUrl(String url) {
        this.ossUrl = url;
    }

    public void setForceOverwrite(boolean forceOverwrite) {
        this.forceOverwrite = forceOverwrite;
    }

    public void setPartTag(String tag) {
        this.partTag = tag;
    }

    public void setResumable(boolean tag) {
        this.resumable = tag;
    }

    public void setRequireVerify(boolean requireVerify) {
        this.requireVerify = requireVerify;
    }

    public void setMergeRequired(boolean mergeRequired) {
        this.mergeRequired = mergeRequired;
    }

    public void setVerifyDone(boolean done) {
        this.verifyDone = done;
    }

    public void setSkipCompress(boolean skipCompress) {
        this.skipCompress = skipCompress;
    }

    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUploadKey(String uploadKey) {
        this.uploadKey = uploadKey;
    }

    public void setPipelineIndex(int index) {
        this.pipelineIndex = index;
    }

    public void setUploadStarted(boolean start) {
        this.uploadStarted = start;
    }


    public UploadFileConstant.VideoPipelineUploadBoostType getBoostType() {
        return this.boostType;
    }

    /**
     * Returns the live object, so progress recorded through it stays on this request.
     */
    public MultipartUploadState getMultipartState() {
        return this.multipartState;
    }

    public String getOssUrl() {
        return this.ossUrl;
    }

    public VideoUploadListener getSliceInfo() {
        return this.sliceInfo;
    }

    public String getPartTag() {
        return this.partTag;
    }

    public AtomicInteger getRetryCounter() {
        return this.retryCounter;
    }

    public UploadConfig getUploadConfig() {
        return this.uploadConfig;
    }

    public boolean isResumable() {
        return this.resumable;
    }

    public boolean isRequireVerify() {
        return this.requireVerify;
    }

    public boolean isMergeRequired() {
        return this.mergeRequired;
    }

    public boolean isVerifyDone() {
        return this.verifyDone;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public CountDownLatch getLatch() {
        return this.latch;
    }

    public long getStartOffset() {
        return this.startOffset;
    }

    public long getOssOffset() {
        return this.ossOffset;
    }

    public boolean isSupportMultiSet() {
        return this.supportMultiSet;
    }

    public boolean isUploadStarted() {
        return this.uploadStarted;
    }

    public String getOssBucket() {
        return this.ossBucket;
    }

    public int getPipelineIndex() {
        return this.pipelineIndex;
    }

    public ConcurrentHashMap<Integer, ParallelUploadManager> getPartResults() {
        return this.partResults;
    }

    /**
     * Each with-method stores one value and returns this builder. Fields without a with-method
     * keep the constructor defaults below, or Java's null, 0 or false.
     */
    public static class VideoUploadReqBuilder {
        private UploadFileConstant.VideoPipelineUploadBoostType boostType;
        private boolean compressed;
        private boolean enableVerify;
        private long speedLimitKB;
        private Map<String, String> extraInfo;
        private UploadConfig uploadConfig;
        private String accessTokenKey;
        private String accessTokenValue;
        private boolean cdnSign;
        private String apiHost;
        private boolean debug;
        private boolean enableAntiToken;
        private Map<String, String> extraHeaders;
        private String filePath;
        private String fileName;
        private String localPath;
        private Runnable progressListener;
        private String mediaType;
        private int networkEnvironment;
        private String bucketTag;
        private String appId;
        private String uploadHost;
        private boolean parallelMode;
        private String ossBucket;
        private long ossOffset;
        private boolean supportMultiSet;
        private Map<String, String> headers;
        private int retryCount;
        private int maxRetryCount;
        private int bigPartMaxRetryCount;
        private int uploadType;
        private AtomicInteger attemptCounter;
        private VideoUploadListener sliceInfo;
        private String uploadRegion;
        private String business;
        private boolean signPrivate;

        /**
         * Defaults are two retries for both normal and big parts, empty token strings, network
         * environment 0 and debug off. The counter and header map created here are shared by every
         * request this builder builds.
         */
        private VideoUploadReqBuilder() {
            this.retryCount = 0;
            this.maxRetryCount = 2;
            this.bigPartMaxRetryCount = 2;
            this.attemptCounter = new AtomicInteger(0);
            this.supportMultiSet = false;
            this.enableAntiToken = false;
            this.networkEnvironment = 0;
            this.appId = "3";
            this.debug = false;
            this.accessTokenValue = "";
            this.accessTokenKey = "";
            this.extraHeaders = new HashMap<>();
        }

        public static VideoUploadReqBuilder builder() {
            return new VideoUploadReqBuilder();
        }

        public VideoUploadReqBuilder withAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public VideoUploadReqBuilder withBucketTag(@NonNull String bucketTag) {
            this.bucketTag = bucketTag;
            return this;
        }

        public VideoUploadReq build() {
            return new VideoUploadReq(this);
        }

        public VideoUploadReqBuilder withBusiness(@NonNull String business) {
            this.business = business;
            return this;
        }

        public VideoUploadReqBuilder withSliceInfo(VideoUploadListener videoUploadListener) {
            this.sliceInfo = videoUploadListener;
            return this;
        }

        public VideoUploadReqBuilder withUploadRegion(String uploadRegion) {
            this.uploadRegion = uploadRegion;
            return this;
        }

        public VideoUploadReqBuilder withFilePath(@NonNull String filePath) {
            this.filePath = filePath;
            return this;
        }

        public VideoUploadReqBuilder withHeaders(Map<String, String> headers) {
            // Copies the map it is given, so later changes to the caller's map do not reach the
            // request. A null argument becomes an empty map, so headers set through this method
            // are never null.
            this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
            return this;
        }

        public VideoUploadReqBuilder withMediaType(@NonNull String mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public VideoUploadReqBuilder withApiHost(String apiHost) {
            this.apiHost = apiHost;
            return this;
        }

        public VideoUploadReqBuilder withUploadType(int uploadType) {
            this.uploadType = uploadType;
            return this;
        }
    }
}
