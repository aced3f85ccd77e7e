/*
 * Uploads one request's data as numbered parts from several threads that share one instance. Each
 * worker calls readAndUploadPart, which takes the next index and reads that part's bytes from the
 * shared stream under readLock. It then uploads the part outside the lock through uploadPart,
 * retrying until it succeeds or the request's attempt budget, cancellation or the shared failed
 * flag stops it. Byte progress from every part goes through reportProgress into one running total.
 * The first successful markFailed records the error, and later reads and uploads see the volatile
 * flag and stop.
 */
package app.upload4;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import log.Logger;
import app.upload3.VideoUploadReq;
import net.selreria.SpeedLimitClient;
import app.upload2.UploadRequest;
import app.upload2.UploadResponse;
import xmg.mobilebase.common.upload.task.BreakPointStore;
import xmg.mobilebase.common.upload.task.IpStrategy;
import xmg.mobilebase.common.upload.task.RequestUtil;
import xmg.mobilebase.common.upload.task.UploadUrlUtils;
import xmg.mobilebase.common.factory.network.NetworkCall;
import xmg.mobilebase.common.factory.network.ProgressListener;
import xmg.mobilebase.common.upload.constants.UploadFileConstant;
import xmg.mobilebase.common.upload.entity.UploadErrorEntity;
import xmg.mobilebase.common.upload.task.FileUploadTask;
import xmg.mobilebase.common.upload.task.GalerieService;
import xmg.mobilebase.common.upload.task.VideoPipelineUploadTask;
import xmg.mobilebase.putils.JsonUtils;

public class ParallelUploadManager {

    /**
     * Shared source of part bytes; readAndUploadPart reads it only while holding readLock, so each
     * part gets the next contiguous slice.
     */
    private InputStream inputStream;
    /**
     * Error from the first successful markFailed call; later calls leave it unchanged.
     */
    private UploadErrorEntity errorEntity;

    private UploadFileConstant.UploadTaskType taskType;

    private VideoUploadReq uploadTask;
    /**
     * Both constructors overwrite this 5 MiB default with their partSize argument, which sizes
     * each part's read buffer.
     */
    private int partSize = 5 * 1024 * 1024;

    /**
     * Guards the set-once change of failed and errorEntity in markFailed.
     */
    private final Object failLock = new Object();

    /**
     * Serializes index assignment together with the stream read in readAndUploadPart, and the
     * completion check and video info fetch in uploadVideoPipeline.
     */
    private final Object readLock = new Object();

    /**
     * Guards totalProgress so that concurrent part callbacks add their deltas without losing
     * updates.
     */
    private final Object progressLock = new Object();

    /**
     * Read without a lock at several checkpoints, so volatile makes a failure set by one thread
     * visible to workers on other threads.
     */
    private volatile boolean failed = false;

    /**
     * Last index handed out; it starts at 0, so the first part is numbered 1.
     */
    private int currentPartIndex = 0;

    /**
     * Running sum of the deltas passed to reportProgress, including the whole size of each part
     * skipped from the break point state.
     */
    private long totalProgress = 0;
    private AtomicLong uploadedBytesCounter = new AtomicLong(0);

    /**
     * Uploads one part in a single attempt and returns true with SUCCESS, or false with an error
     * entity; it does not retry. It builds the URL and headers from the request, creates a network
     * call registered on the request, and executes it with a progress listener. It then checks
     * that the server's reply names this part index. partProgressMap holds, for each part index,
     * the part-relative position last reported, so a repeated attempt of the same part reports
     * only the progress beyond that position.
     */
    @NonNull
    public Pair<Boolean, UploadErrorEntity> uploadPart(@NonNull byte[] partData, @NonNull String partFileName, int partIndex, @NonNull VideoUploadReq videoUploadReq, int totalPartNum, UploadFileConstant.UploadTaskType type, Map<Integer, Long> partProgressMap) {
        long length = partData.length;
        Logger.infoFormat("galerie.upload.ParallelUploadManager", "partData length :%d", length);
        // Pipeline parts above 20971520 bytes (20 MiB) fail at once with code 27 and mark the
        // request as needing a merge.
        if (type == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD && length > 20971520) {
            UploadErrorEntity oversizeError = UploadErrorEntity.ErrorEntityBuilder.builder().setCode(27).setMessage("part oversize").setResCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).setResMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).build();
            videoUploadReq.setMergeRequired(true);
            return new Pair<>(Boolean.FALSE, oversizeError);
        }
        HashMap<String, String> headers = new HashMap<>();
        String fileName = videoUploadReq.getFileName();
        if (!TextUtils.isEmpty(fileName)) {
            headers.put("User-Agent", fileName);
        }
        String buildRequestHost = UploadUrlUtils.buildRequestHost(videoUploadReq, videoUploadReq.getUploadHost());
        String resolveHost = UploadUrlUtils.resolveHost(getReplaceIpMap(), buildRequestHost);
        String buildDefaultUrl;
        boolean replaceIp;
        // The IP form is used only when the IP strategy allows it for this retry count, the
        // replace map resolves the host to something different, and verification is off; the Host
        // header then keeps the original host name.
        if (shouldUseIp(videoUploadReq.getRetryCount()) && !TextUtils.equals(buildRequestHost, resolveHost) && !videoUploadReq.isEnableVerify()) {
            headers.put("Host", buildRequestHost);
            buildDefaultUrl = UploadUrlUtils.buildIpUrl(resolveHost, videoUploadReq, type);
            replaceIp = true;
        } else {
            buildDefaultUrl = UploadUrlUtils.buildDefaultUrl(videoUploadReq, type);
            replaceIp = false;
        }
        headers.put("Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        String buildUrl = RequestUtil.buildUrl(buildDefaultUrl, videoUploadReq);
        String buildAntiToken = RequestUtil.buildAntiToken(videoUploadReq, buildUrl);
        if (!TextUtils.isEmpty(buildAntiToken)) {
            headers.put("anti-token", buildAntiToken);
        }
        headers.put("User-Agent", RequestUtil.getUserAgent());
        Logger.infoFormat("galerie.upload.ParallelUploadManager", "uploadPartUrl: %s, uploadPartHeaders: %s", buildUrl, headers.toString());
        HashMap formParams = new HashMap();
        UploadRequest uploadRequest;
        // Speed-limited requests and both video task types send sign and part_num; other requests
        // send upload_sign, the total count and part_num1, under a different file field name. The
        // response check below splits on the same condition.
        if (videoUploadReq.isSpeedLimited() || type == UploadFileConstant.UploadTaskType.VIDEO_UPLOAD || type == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
            formParams.put("sign", videoUploadReq.getDeviceId());
            formParams.put("part_num", "" + partIndex);
            uploadRequest = UploadRequest.UploadRequestBuilder.newBuilder().setHost(videoUploadReq.getMediaType()).setFile("", partData).setFileField("part_file", partFileName).setHeaders(headers).setFormParams(formParams).setUrl(buildUrl).build();
        } else {
            formParams.put("upload_sign", videoUploadReq.getObjectKey());
            formParams.put("total_part_num", "" + totalPartNum);
            formParams.put("part_num1", "" + partIndex);
            uploadRequest = UploadRequest.UploadRequestBuilder.newBuilder().setHost(videoUploadReq.getMediaType()).setFile("", partData).setFileField("part_file1", partFileName).setHeaders(headers).setFormParams(formParams).setUrl(buildUrl).build();
        }
        Map<String, String> speedLimitParams = new HashMap<>();
        // A limit of zero or less passes null instead of a parameter map.
        if (videoUploadReq.getSpeedLimitKB() <= 0) {
            speedLimitParams = null;
        } else {
            speedLimitParams.put("speedLimit", String.valueOf(videoUploadReq.getSpeedLimitKB()));
        }
        // Checked before any call exists, so a cancelled request opens no connection for this
        // part.
        if (videoUploadReq.isCancelled()) {
            Logger.warn("galerie.upload.ParallelUploadManager", "task is canceled");
            return new Pair<>(Boolean.FALSE, UploadErrorEntity.ErrorEntityBuilder.builder().setCode(18).setMessage("task is canceled").setResCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).setResMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).setUrl(buildUrl).setReplaceIp(replaceIp).build());
        }
        NetworkCall<UploadResponse> createCall = videoUploadReq.isEnableVerify() ? SpeedLimitClient.getNetworkFactory().create(uploadRequest, GalerieService.getInstance().getDns(), speedLimitParams) : SpeedLimitClient.getNetworkFactory().create(uploadRequest, GalerieService.getInstance().getDns(), speedLimitParams);
        // Registering the call before execute lets the request reach it while it runs; the failed
        // path and the normal path both remove it afterwards.
        videoUploadReq.addCaller(createCall);
        Logger.infoFormat("galerie.upload.ParallelUploadManager", "part:%s add caller task", partIndex);
        // Another part may have failed while this request was being built; this late check avoids
        // sending the data and returns code 26.
        if (this.failed) {
            videoUploadReq.removeCaller(createCall);
            Logger.warn("galerie.upload.ParallelUploadManager", "parallelUploadManager is failed before execute");
            return new Pair<>(Boolean.FALSE, UploadErrorEntity.ErrorEntityBuilder.builder().setCode(26).setMessage("parallelUploadManager is failed before execute").setResCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).setResMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).setUrl(buildUrl).setReplaceIp(replaceIp).build());
        }
        UploadResponse response = createCall.execute(new ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                long calcProgress = RequestUtil.calcProgress(progress, total, length);
                // Report only steps above 1% of the whole upload, or the final step of this part.
                if (!partProgressMap.containsKey(partIndex)) {
                    // First report for a part: for a 100 MiB upload the step is 1 MiB, so a
                    // callback at 0.5 MiB of a 5 MiB part is dropped, while one at 1.2 MiB stores
                    // 1.2 MiB and reports it whole.
                    if (calcProgress <= videoUploadReq.getUploadSize() / 100 && calcProgress != length) {
                        return;
                    }
                    Logger.debugFormat("galerie.upload.ParallelUploadManager", "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d", partIndex, progress, total, calcProgress, length);
                    partProgressMap.put(partIndex, calcProgress);
                    ParallelUploadManager.this.reportProgress(calcProgress, videoUploadReq, type);
                    return;
                }
                // Later reports send only the gain since the stored position. From 1.2 MiB, a
                // callback at 2.0 MiB is dropped, one at 2.3 MiB reports 1.1 MiB, and reaching the
                // full 5 MiB reports the rest if it is positive. A retry that restarts from zero
                // gives negative deltas, which are dropped, so bytes already counted are not added
                // again.
                long delta = calcProgress - partProgressMap.get(partIndex);
                if (delta <= videoUploadReq.getUploadSize() / 100 && (calcProgress != length || delta <= 0)) {
                    return;
                }
                Logger.debugFormat("galerie.upload.ParallelUploadManager", "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d", partIndex, progress, total, calcProgress, length);
                partProgressMap.put(partIndex, calcProgress);
                ParallelUploadManager.this.reportProgress(delta, videoUploadReq, type);
            }
        });
        videoUploadReq.removeCaller(createCall);
        // When the error code is 424, the request takes the service's current access token if that
        // token is non-empty and differs from the request's own.
        if (response.getErrorCode() == 424) {
            String accessToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.equals(videoUploadReq.getAccessTokenValue(), accessToken)) {
                Logger.info("galerie.upload.ParallelUploadManager", "response code 424, fresh new token");
                videoUploadReq.setAccessTokenValue(accessToken);
            }
        }
        String responseDesc = response.toString();
        String bodyString = response.getBodyString() != null ? response.getBodyString() : "";
        // An empty or missing body fails with code 16 before any JSON parsing.
        if (TextUtils.isEmpty(bodyString)) {
            String message = "upload part fail, response.body null&& body error message is:" + bodyString;
            Logger.info("galerie.upload.ParallelUploadManager", "uploadPart fail, response.body string null, partIndex:" + partIndex + "&& response is:" + responseDesc + "&& response body string is:" + bodyString);
            return new Pair<>(Boolean.FALSE, UploadErrorEntity.ErrorEntityBuilder.builder().setCode(16).setMessage(message).setResCode(response.getStatusCode()).setResMsg(response.getBodyString()).setCause(response.getReason()).setUrl(buildUrl).setReplaceIp(replaceIp).build());
        }
        try {
            if (!TextUtils.isEmpty(bodyString)) {
                JSONObject bodyJson = new JSONObject(bodyString);
                // This uses the same split as the form fields. The list form expects its first
                // entry to equal partIndex, and the video and speed-limited form expects
                // uploaded_part_num to equal it, so a missing field, read as -1, fails.
                if (!videoUploadReq.isSpeedLimited() && type != UploadFileConstant.UploadTaskType.VIDEO_UPLOAD && type != UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                    List partNumList = JsonUtils.fromJsonArray(bodyJson.optString("uploaded_part_num_list"), Integer.class);
                    if (partNumList.size() <= 0 || ((Integer) partNumList.get(0)).intValue() != partIndex) {
                        String message = "upload part fail, list error&& body error message is:" + bodyString;
                        Logger.info("galerie.upload.ParallelUploadManager", "uploadPart fail, list error, partIndex:" + partIndex + "&& response is:" + responseDesc + "&& response body string is:" + bodyString);
                        return new Pair<>(Boolean.FALSE, UploadErrorEntity.ErrorEntityBuilder.builder().setCode(16).setMessage(message).setResCode(response.getStatusCode()).setResMsg(response.getBodyString()).setCause(response.getReason()).setUrl(buildUrl).setReplaceIp(replaceIp).build());
                    }
                } else if (bodyJson.optInt("uploaded_part_num", -1) != partIndex) {
                    String message = "upload part fail, part index error&& body error message is:" + bodyString;
                    Logger.info("galerie.upload.ParallelUploadManager", "uploadPart fail, part index error, partIndex:" + partIndex + "&& response is:" + responseDesc + "&& response body string is:" + bodyString);
                    return new Pair<>(Boolean.FALSE, UploadErrorEntity.ErrorEntityBuilder.builder().setCode(16).setMessage(message).setResCode(response.getStatusCode()).setResMsg(response.getBodyString()).setCause(response.getReason()).setUrl(buildUrl).setReplaceIp(replaceIp).build());
                }
            }
            Logger.infoFormat("galerie.upload.ParallelUploadManager", "uploadPart success, partIndex: %d", partIndex);
            return new Pair<>(Boolean.TRUE, UploadErrorEntity.SUCCESS);
        } catch (JSONException e) {
            String message = "Big file part JSON_EXCEPTION && body error msg is:" + bodyString;
            Logger.warn("galerie.upload.ParallelUploadManager", "uploadPart.json error:" + e.getMessage() + "&& response is:" + responseDesc + "&& response body string is:" + bodyString);
            return new Pair<>(Boolean.FALSE, UploadErrorEntity.ErrorEntityBuilder.builder().setCode(8).setMessage(message).setResCode(response.getStatusCode()).setResMsg(response.getBodyString()).setCause(e).setUrl(buildUrl).setReplaceIp(replaceIp).build());
        }
    }

    /**
     * Delegates to the shared IP strategy, which decides from the retry count.
     */
    private boolean shouldUseIp(int retryCount) {
        return IpStrategy.getInstance().isEnabled(retryCount);
    }

    /**
     * Not synchronized itself; readAndUploadPart calls it while holding readLock, which keeps
     * indexes unique and in read order.
     */
    public int nextPartIndex() {
        int next = this.currentPartIndex + 1;
        this.currentPartIndex = next;
        return next;
    }

    /**
     * Adds delta to the shared total under progressLock and pushes the new total, not the delta,
     * to the pipeline or file task. Notifying inside the lock keeps the totals from arriving out
     * of order.
     */
    public void reportProgress(long delta, VideoUploadReq videoUploadReq, UploadFileConstant.UploadTaskType type) {
        synchronized (this.progressLock) {
            long total = this.totalProgress + delta;
            this.totalProgress = total;
            Logger.debugFormat("galerie.upload.ParallelUploadManager", "parallel total progress:%d", total);
            if (type == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                VideoPipelineUploadTask.getInstance().notifyPipelineProgress(this.totalProgress, videoUploadReq);
            } else {
                FileUploadTask.getInstance().notifyProgress(this.totalProgress, videoUploadReq.getUploadSize(), videoUploadReq, false);
            }
        }
    }

    /**
     * Handles one part per call and returns its byte count with SUCCESS. A count of 0 with null
     * means the parts are used up or the manager has already failed, and 0 with an error means the
     * read or the upload failed. The map is passed through to uploadPart as the per-part progress
     * record.
     */
    public Pair<Integer, UploadErrorEntity> readAndUploadPart(Map<Integer, Long> map) {
        int read;
        int nextPartIndex;
        byte[] partData = new byte[this.partSize];
        // Only reading from the stream is serialized; the part itself is uploaded outside the lock.
        synchronized (this.readLock) {
            nextPartIndex = nextPartIndex();
            Logger.infoFormat("galerie.upload.ParallelUploadManager", "readInputStream partIndex:%s", nextPartIndex);
            // getPipelineIndex acts as the part count (it is also passed as totalPartNum), so when
            // it is 3, index 4 ends the upload.
            if (nextPartIndex > this.uploadTask.getPipelineIndex()) {
                Logger.info("galerie.upload.ParallelUploadManager", "parallel upload end");
                return new Pair<>(0, null);
            }
            if (this.failed) {
                Logger.info("galerie.upload.ParallelUploadManager", "parallel upload failed");
                return new Pair<>(0, null);
            }
            try {
                // Reads until partSize bytes arrive or the stream ends. If fewer bytes than
                // partSize arrive, the part is trimmed to what arrived.
                read = 0;
                int n;
                while (read < this.partSize && (n = this.inputStream.read(partData, read, this.partSize - read)) > 0) {
                    read += n;
                }
                // With 5 MiB parts and a 12 MiB stream, parts 1 and 2 read 5 MiB each and part 3
                // reads 2 MiB and is trimmed; if the part count asks for a fourth part, nothing is
                // read and it fails with code 7.
                if (read <= 0) {
                    return new Pair<>(0, UploadErrorEntity.ErrorEntityBuilder.builder().setCode(7).setMessage("read inputStream failed && stream ended before all parts").setResCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).setResMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).build());
                }
                if (read != this.partSize) {
                    partData = Arrays.copyOf(partData, read);
                }
            } catch (IOException e) {
                String message = ((("read inputStream failed") + " && error msg is:") + e.toString());
                return new Pair<>(0, UploadErrorEntity.ErrorEntityBuilder.builder().setCode(7).setMessage(message).setResCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).setResMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).setCause(e).build());
            }
        }
        // The part was still read above so that the stream stays aligned with the indexes. A part
        // already recorded in the break point state is not sent again, and its size counts toward
        // progress at once.
        if (this.uploadTask.isUploadStarted() && this.uploadTask.getMultipartState().getPartSet().contains(nextPartIndex)) {
            Logger.infoFormat("galerie.upload.ParallelUploadManager", "parallel use break point, skip part:%d", nextPartIndex);
            reportProgress(read, this.uploadTask, this.taskType);
            return new Pair<>(read, UploadErrorEntity.SUCCESS);
        }
        VideoUploadReq videoUploadReq = this.uploadTask;
        Pair<Boolean, UploadErrorEntity> uploadPart = uploadPart(partData, videoUploadReq.getUploadRegion(), nextPartIndex, videoUploadReq, videoUploadReq.getPipelineIndex(), this.taskType, map);
        // The attempt count lives on the shared request, so retries of all parts draw on one
        // budget. Cancellation or another part's failure also stops the loop, which returns the
        // last error.
        while (!uploadPart.first) {
            if (this.uploadTask.getAttemptCount() >= this.uploadTask.getBigPartMaxRetryCount() || this.uploadTask.isCancelled() || this.failed) {
                return new Pair<>(0, uploadPart.second);
            }
            Logger.infoFormat("galerie.upload.ParallelUploadManager", "part index:%d retry count:%d", nextPartIndex, this.uploadTask.incrementAttempt());
            VideoUploadReq retryTask = this.uploadTask;
            uploadPart = uploadPart(partData, retryTask.getUploadRegion(), nextPartIndex, retryTask, retryTask.getPipelineIndex(), this.taskType, map);
        }
        // Only with force overwrite is the finished part added to the break point set and saved
        // under the part tag; this is the set the skip check above consults.
        if (this.uploadTask.isForceOverwrite()) {
            this.uploadTask.getMultipartState().getPartSet().add(nextPartIndex);
            BreakPointStore.getInstance().save(this.uploadTask.getPartTag(), this.uploadTask.getMultipartState());
        }
        return new Pair<>(read, UploadErrorEntity.SUCCESS);
    }

    /**
     * Under readLock, it returns (0, null) when the request is already completed or the manager
     * has failed. Otherwise it fetches video info, then calls cancelAll on the request and returns
     * code 20.
     */
    public Pair<Integer, UploadErrorEntity> uploadVideoPipeline(Map<Integer, Long> map) {
        synchronized (this.readLock) {
            if (this.uploadTask.isCompleted()) {
                Logger.info("galerie.upload.ParallelUploadManager", "video pipeline end");
                return new Pair<>(0, null);
            }
            if (this.failed) {
                Logger.info("galerie.upload.ParallelUploadManager", "video pipeline failed");
                return new Pair<>(0, null);
            }
            Logger.info("galerie.upload.ParallelUploadManager", "getVideoInfo start");
            this.uploadTask.getUploadConfig().fetchVideoInfo();
            Logger.info("galerie.upload.ParallelUploadManager", "getVideoInfo end");
        }
        Logger.info("galerie.upload.ParallelUploadManager", "upload video pipeline no entity");
        UploadErrorEntity noEntityError = UploadErrorEntity.ErrorEntityBuilder.builder().setCode(20).setMessage("upload video pipeline no entity").setResCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).setResMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).build();
        this.uploadTask.cancelAll();
        return new Pair<>(0, noEntityError);
    }

    /**
     * Atomic, so parts may add from any thread; returns the new total.
     */
    public long addUploadedBytes(long bytes) {
        return this.uploadedBytesCounter.addAndGet(bytes);
    }

    /**
     * Constructor for the stream path; readAndUploadPart reads parts from inputStream.
     */
    public ParallelUploadManager(@NonNull VideoUploadReq videoUploadReq, @NonNull InputStream inputStream, UploadFileConstant.UploadTaskType taskType, int partSize) {
        this.uploadTask = videoUploadReq;
        this.inputStream = inputStream;
        this.taskType = taskType;
        this.partSize = partSize;
    }

    private Map<String, List<String>> getReplaceIpMap() {
        return UploadConfig.getInstance().getReplaceIpMap();
    }

    public boolean isFailed() {
        return this.failed;
    }

    /**
     * Returns true only for the call that first sets the flag; a false argument or an already
     * failed manager returns false and leaves errorEntity as it is. The unlocked read is a fast
     * path, and the recheck inside the lock stops two racing callers from both winning.
     */
    public boolean markFailed(boolean failed, UploadErrorEntity uploadErrorEntity) {
        if (!failed) {
            return false;
        }
        if (this.failed) {
            return false;
        }
        synchronized (this.failLock) {
            if (this.failed) {
                return false;
            }
            this.failed = failed;
            this.errorEntity = uploadErrorEntity;
            return failed;
        }
    }

    public UploadErrorEntity getErrorEntity() {
        return this.errorEntity;
    }

    /**
     * inputStream stays null here, while readAndUploadPart reads from it.
     */
    public ParallelUploadManager(@NonNull VideoUploadReq videoUploadReq, UploadFileConstant.UploadTaskType taskType, int partSize) {
        this.uploadTask = videoUploadReq;
        this.taskType = taskType;
        this.partSize = partSize;
    }
}
