/*
 * Uploads a video in resumable, multi-part mode through one shared instance.
 * syncVideoPipelineUpload marks the request as verify-required and resumable, validates it, always
 * uses the signed path, may resolve an endpoint with retries, and then loops over uploadVideoOnce.
 * uploadVideoOnce fetches a signature and, in parallel mode with an OSS bucket, first tries
 * quickUpload before handing the request to initUpload. initPipelineUpload overrides a base hook;
 * it registers a ParallelUploadManager and sets the skip-compress flag, which stops the retry
 * loop.
 */
package xmg.mobilebase.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.List;

import app.upload3.VideoUploadReq;
import app.upload4.ParallelUploadManager;

import xmg.mobilebase.common.upload.constants.UploadFileConstant;
import xmg.mobilebase.common.upload.entity.UploadErrorEntity;

import log.Logger;


public class VideoPipelineUploadTask extends BaseUploadTask {

    private static final String TAG = "Galerie.Upload.UploadVideoPipelineTask";

    /**
     * 单次多段上传
     */
    @NonNull
    private Pair<String, UploadErrorEntity> uploadVideoOnce(@NonNull final VideoUploadReq request) {
        //获取上传签名
        Pair<String, UploadErrorEntity> signEntity = fetchSignature(request);
        if (TextUtils.isEmpty(signEntity.first)) {
            return new Pair<>(null, signEntity.second);
        }
        //封装补充request其余上传必要信息
        request.setObjectKey(signEntity.first);
        // A non-empty quickUpload result counts as success and marks the request as verified.
        // Error code 7 is returned unchanged. Any other failure fetches a fresh signature before
        // the regular upload.
        if (request.isParallelMode() && !TextUtils.isEmpty(request.getOssBucket())) {
            Pair<String, UploadErrorEntity> quEntity = quickUpload(request);
            if (!TextUtils.isEmpty(quEntity.first)) {
                request.setVerifyDone(true);
                return quEntity;
            }
            //错误码为7时直接返回
            else if (quEntity.second.getErrorCode() == 7) {
                return quEntity;
            }
            //其余情况重新获取签名
            else {
                Pair<String, UploadErrorEntity> newSignEntity = fetchSignature(request);
                if (TextUtils.isEmpty(newSignEntity.first)) {
                    return new Pair<>(null, newSignEntity.second);
                }
                request.setObjectKey(newSignEntity.first);
            }
        }
        return initUpload(request);
    }

    @Override
    Pair<String, UploadErrorEntity> initPipelineUpload(@NonNull final VideoUploadReq request) {
        //按当前重试次数登记并行上传管理器
        int retryPartNumber = request.getRetryCount();
        ParallelUploadManager parallelUploadManager = new ParallelUploadManager(request, taskType, partSize);
        request.getPartResults().put(retryPartNumber, parallelUploadManager);
        // Once this flag is set, the retry loop in syncVideoPipelineUpload stops at the next
        // failure instead of retrying.
        request.setSkipCompress(true);
        Logger.info(TAG, "get entity1 start");
        request.getUploadConfig().getEntity();
        Logger.info(TAG, "get entity1 null");
        UploadErrorEntity validEntity = UploadErrorEntity.ErrorEntityBuilder.newBuilder()
                .setErrorCode(20)
                .setErrorMsg("upload video no entity")
                .setResCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue())
                .setResMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue())
                .build();
        // This hook always ends with no key and error code 20, so the caller reports that error.
        return new Pair<>(null, validEntity);
    }

    public String syncVideoPipelineUpload(@NonNull final VideoUploadReq request) {
        // Both flags are set on every call, before validation and before notifyStart.
        request.setRequireVerify(true);
        request.setResumable(true);
        Logger.infoFormat(TAG, "syncVideoPipeLineUpload start: %s", request.toString());
        request.setStartTime(System.currentTimeMillis());
        notifyStart(request);
        //校验参数有效性
        UploadErrorEntity validateEntity = validateTask(request, false);
        if (validateEntity != null) {
            UploadEventReporter.reportError(request, validateEntity);
            notifyFinish(validateEntity, request, null);
            return null;
        }
        //视频上传需要获取签名
        request.setSpeedLimited(false);
        Logger.info(TAG, "video upload need signature");
        //请求多个Endpoint
        boolean isRetryPoint = false;
        if (getCookieHeaders() != null) {
            List<String> whiteList = getCookieHeaders().get("exclude_multi_point");
            // The endpoint lookup uses the same rule as the image task: a list must exist and must
            // not contain this bucket tag.
            if (whiteList != null && !whiteList.contains(request.getBucketTag())) {
                isRetryPoint = true;
            }
        }
        if (isResumeEnabled() && isRetryPoint && request.isSupportMultiSet()) {
            Pair<String, UploadErrorEntity> hostEntity = fetchEndpoint(request);
            //设置上传域名
            while (TextUtils.isEmpty(hostEntity.first)) {
                if (hostEntity.second == null) {
                    break;
                }
                UploadEventReporter.reportError(request, hostEntity.second);
                if (request.getRetryCount() >= request.getMaxRetryCount() || request.isCancelled()) {
                    notifyFinish(hostEntity.second, request, null);
                    return null;
                } else {
                    request.incrementRetry();
                    Logger.infoFormat(TAG, "endpoint Retry Time: %s", request.getRetryCount());
                    hostEntity = fetchEndpoint(request);
                }
            }
            // The host is assigned after the loop in every case, including after a break with an
            // empty result.
            request.setUploadHost(hostEntity.first);
        }
        //进行上传操作
        Pair<String, UploadErrorEntity> uploadResponse = uploadVideoOnce(request);
        while (TextUtils.isEmpty(uploadResponse.first)) {
            if (uploadResponse.second == null) {
                break;
            }

            UploadEventReporter.reportError(request, uploadResponse.second);
            // The retry count is shared with the endpoint loop, and the skip-compress flag set by
            // initPipelineUpload also ends retries.
            if (request.isSkipCompress() || request.getRetryCount() >= request.getMaxRetryCount() || request.isCancelled()) {
                notifyFinish(uploadResponse.second, request, null);
                return null;
            } else {
                request.incrementRetry();
                Logger.infoFormat(TAG, "pipeline upload Retry Time: %s", request.getRetryCount());
                uploadResponse = uploadVideoOnce(request);
            }
        }
        //有返回体为成功结果
        if (!TextUtils.isEmpty(uploadResponse.first)) {
            UploadErrorEntity entity = (uploadResponse.second != null ? uploadResponse.second : successEntity);
            notifyFinish(entity, request, uploadResponse.first);
            return uploadResponse.first;
        }
        notifyFinish((uploadResponse.second != null ? uploadResponse.second : successEntity), request, null);
        return null;
    }

    /**
     * The constructor is private so that getInstance is the only way to get the task.
     */
    private VideoPipelineUploadTask() {
        initTaskType();
    }

    public static VideoPipelineUploadTask getInstance() {
        return VideoPipelineUploadTaskHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * once and only when first needed.
     */
    private static class VideoPipelineUploadTaskHolder {
        private static final VideoPipelineUploadTask INSTANCE = new VideoPipelineUploadTask();
    }

    @Override
    void initTaskType() {
        taskType = UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD;
    }
}
