/*
 * Runs one file upload synchronously through a shared singleton. uploadSync checks the request and
 * decides whether a signature is needed. It picks split or single upload by file size, may find a
 * saved break point by the file's MD5 to resume a multipart upload, and may fetch an upload
 * endpoint. It then calls attemptUpload in a retry loop. Both retry loops use the request's one
 * retry counter, so retries spent on the endpoint leave fewer for the upload. Each return after
 * notifyStart first calls notifyFinish, with either an error entity or the success entity.
 */
package xmg.mobilebase.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

import app.upload4.UploadConfig;
import log.Logger;
import app.upload3.MultipartUploadState;
import app.upload3.VideoUploadReq;
import xmg.mobilebase.putils.Md5Utils;
import xmg.mobilebase.common.upload.constants.UploadFileConstant;
import xmg.mobilebase.common.upload.entity.UploadErrorEntity;

/**
 * FileUploadTask继承BaseUploadTask, 是对BaseUploadTask流程实现以及回调处理.
 */
public class FileUploadTask extends BaseUploadTask {
    private static final String TAG = "Galerie.Upload.UploadFileTask";

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and the JVM's
     * class initialization makes that happen once.
     */
    private static class FileUploadTaskHolder {
        private static final FileUploadTask INSTANCE = new FileUploadTask();
    }


    @NonNull
    public Pair<String, UploadErrorEntity> attemptUpload(@NonNull VideoUploadReq req) {
        Pair<String, UploadErrorEntity> result;

        // 命中断点时只上传内容
        if (req.isUploadStarted()) {
            // A resumed request skips signing and init, because the stored multipart state already
            // carries its sign id.
            Logger.i(TAG, "use break point, just upload body");
            result = uploadBody(req);
            return result;
        }

        // 需要签名时先获取签名
        if (!req.isSpeedLimited()) {
            result = fetchSignature(req);
            // An empty signature means failure, so the error is passed up for the caller's retry
            // loop to report and retry.
            if (TextUtils.isEmpty(result.first)) {
                return new Pair<>(null, result.second);
            }
            req.setObjectKey(result.first);
        }

        // uploadType has already been normalized to 1 (multipart, via initUpload) or 2 (single
        // request) by uploadSync.
        if (req.uploadType == 1) {
            result = initUpload(req);
        } else {
            result = uploadFile(req);
        }

        return result;
    }

    public String uploadSync(@NonNull VideoUploadReq req) {
        Logger.infoFormat(TAG, "syncUpload start: %s", req.toString());
        req.setStartTime(System.currentTimeMillis());
        notifyStart(req);
        // A failed check ends the call before any network step and returns null.
        UploadErrorEntity errorEntity = validateTask(req, true);
        if (errorEntity != null) {
            // 特殊处理，任务参数错误时候的数据统计
            UploadEventReporter.reportError(req, errorEntity);
            notifyFinish(errorEntity, req, null);
            return null;
        }

        // Example: appId "3" with an access token and no local path sets speedLimited, so
        // attemptUpload never fetches a signature or sets an object key.
        if (TextUtils.equals(req.getAppId(), "3")
                && !TextUtils.isEmpty(req.getAccessTokenValue()) && !req.hasLocalPath()) {
            req.setSpeedLimited(true);
            Logger.i(TAG, "upload no signature");
        } else {
            req.setSpeedLimited(false);
            Logger.i(TAG, "upload need signature");
        }

        String filePath = req.getFilePath();
        File file = new File(filePath);

        long length = file.length();
        Logger.infoFormat(TAG, "file size:%d", length);
        req.setUploadSize(length);
        // 根据文件大小计算采用分片上传还是一次性上传
        boolean requireSplitUpload = (req.getUploadType() == 1)
                || ((req.getUploadType() != 2) && length > UploadConfig.getInstance().getSplitThreshold());
        // Type 1 always splits and type 2 never does; any other type splits only when the file is
        // larger than the configured threshold. For example, type 0 with a file over the threshold
        // becomes type 1.
        if (requireSplitUpload) {
            Logger.i(TAG, "syncUpload splitUpload");
            req.uploadType = 1;
        } else {
            Logger.i(TAG, "syncUpload not splitUpload");
            req.uploadType = 2;
        }

        boolean forceUseBreakPoint = false;
        if (getTokenHeaders() != null) {
            // enable_break_point lists the bucket tags allowed to resume; forceOverwrite set just
            // below may be cleared again when the MD5 is in use.
            List<String> breakPointList = (List<String>) getTokenHeaders().get("enable_break_point");
            if (breakPointList != null && breakPointList.contains(req.getBucketTag())) {
                forceUseBreakPoint = true;
            }
        }
        req.setForceOverwrite(isQuickUploadEnabled() && forceUseBreakPoint);

        // 支持断点, 是分片上传, 才进行断点续传校验
        if (isQuickUploadEnabled() && forceUseBreakPoint && req.uploadType == 1) {
            // The whole-file MD5, together with the length and last-modified time, is the key for
            // finding a saved break point.
            String tmpPartTag = Md5Utils.getFileMd5(file);
            req.setPartTag(tmpPartTag);
            // 获取文件的md5值
            Logger.infoFormat(TAG, "upload file md5:%s", tmpPartTag);
            Pair<String, MultipartUploadState> result = BreakPointStore.getInstance().searchBreakPoint(tmpPartTag, length, file.lastModified());
            String searchBreakPointStatus = result.first;
            Logger.infoFormat(TAG, "searchBreakPointStatus:%s", searchBreakPointStatus);
            req.setOssUrl(searchBreakPointStatus);
            MultipartUploadState uploadState = result.second;
            // An empty MD5 or an MD5_IN_USE status turns off overwrite and leaves the upload to
            // start fresh.
            if (TextUtils.isEmpty(tmpPartTag) || result.first.equals(UploadFileConstant.SearchBreakPointStatus.MD5_IN_USE.getStrValue())) {
                req.setForceOverwrite(false);
                Logger.i(TAG, "md5 in use, disable breakPoint function");
            } else if (uploadState != null && !TextUtils.isEmpty(uploadState.getSignId())) {
                Logger.infoFormat(TAG, "match break point:%s", uploadState.toString());
                req.setUploadStarted(true);
                req.setMultipartState(uploadState);
                // 换上之前签名的 signId
                req.setDeviceId(uploadState.getSignId());
                // The earlier upload host is reused only when resume is enabled and the request
                // supports multi-set.
                if (isResumeEnabled() && req.isSupportMultiSet() && !TextUtils.isEmpty(uploadState.getUploadHost())) {
                    req.setUploadHost(uploadState.getUploadHost());
                }
            }
        }
        boolean reuseLongConn = false;
        if (getCookieHeaders() != null) {
            List<String> disableList = (List<String>) getCookieHeaders().get("exclude_multi_point");
            // With no cookie headers, no exclude_multi_point list, or the bucket listed, the long
            // connection is not reused.
            if (disableList == null || disableList.contains(req.getBucketTag())) {
                reuseLongConn = false;
            } else {
                reuseLongConn = true;
            }
        }

        boolean requireSetEndpoint = false;
        // Only fresh uploads fetch an endpoint, because resumed uploads keep the host stored with
        // their break point.
        if (isResumeEnabled() && reuseLongConn && req.isSupportMultiSet() && !req.isUploadStarted()) {
            requireSetEndpoint = true;
        }
        Pair<String, UploadErrorEntity> preResult;
        if (requireSetEndpoint) {
            preResult = fetchEndpoint(req);
            while (TextUtils.isEmpty(preResult.first)) {
                // An empty address with no error ends the loop quietly, and the upload goes on
                // with the current host.
                if (preResult.second == null) {
                    break;
                }
                UploadEventReporter.reportError(req, preResult.second);
                // 最多 重试 req.maxRetryCount 次
                if (req.getRetryCount() >= req.getMaxRetryCount()
                        // 用户主动取消
                        || req.isCancelled()) {
                    // With maxRetryCount 3 and a counter starting at zero, a failing endpoint is
                    // requested four times before this failure notification.
                    notifyFinish(preResult.second, req, null);
                    // 主要流程走失败返回
                    return null;
                }
                // 重试次数增加
                req.incrementRetry();
                Logger.infoFormat(TAG, "endpoint Retry Time: %s", req.getRetryCount());
                preResult = fetchEndpoint(req);
            }
            // 获取到对应的地址即设置到uploadHost
            if (!TextUtils.isEmpty(preResult.first)) {
                req.setUploadHost(preResult.first);
            }
        }

        Pair<String, UploadErrorEntity> result;
        // 最多可以重试 req.maxRetryCount 次
        result = attemptUpload(req);
        // Each failed attempt is reported before the next retry; a null error ends the loop
        // without retrying.
        while (TextUtils.isEmpty(result.first)) {
            if (result.second == null) {
                break;
            }
            UploadEventReporter.reportError(req, result.second);
            // 最多 重试 req.maxRetryCount 次
            if (req.getRetryCount() >= req.getMaxRetryCount()
                    // 用户主动取消
                    || req.isCancelled()) {
                notifyFinish(result.second, req, null);
                // 主要流程走失败返回
                return null;
            }
            // 重试次数增加
            req.incrementRetry();
            Logger.infoFormat(TAG, "file upload Retry Time: %s", req.getRetryCount());
            result = attemptUpload(req);
        }
        // 上传文件成功
        if (!TextUtils.isEmpty(result.first)) {
            // With no error entity, the shared successEntity is reported along with the returned
            // key.
            notifyFinish(result.second == null ? successEntity : result.second, req, result.first);
            return result.first;
        } else {
            // Reached when the loop stopped on an empty key with no error: finish is reported,
            // with successEntity if no error is set, but null is returned.
            notifyFinish(result.second == null ? successEntity : result.second, req, null);
            return null;
        }
    }

    FileUploadTask() {
        initTaskType();
    }

    public static FileUploadTask getInstance() {
        return FileUploadTaskHolder.INSTANCE;
    }

    void initTaskType() {
        // Tags the notifications from this task as file uploads.
        taskType = UploadFileConstant.UploadTaskType.FILE_UPLOAD;
    }
}
