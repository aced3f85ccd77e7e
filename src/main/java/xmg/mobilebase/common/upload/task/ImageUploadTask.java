/*
 * Uploads one image, either an in-memory byte payload or a file on disk, through one shared
 * instance, and reports its progress with the notifyStart, notifyProgress and notifyFinish methods
 * inherited from BaseUploadTask. syncImageUpload validates the request and records its size. It
 * then chooses between the speed-limited path (access token, no signature) and the signed path,
 * may resolve an upload endpoint with retries, and calls uploadImageOnce in a loop until it gets a
 * response, reaches the retry limit or sees a cancellation. uploadImageOnce builds the headers and
 * multipart form fields, may switch to an IP-direct URL, runs the network call, and turns the JSON
 * body into an ImageUploadResponse or an UploadErrorEntity. The request object carries state
 * between attempts: object key, retry count, access token, active call and upload host.
 */
package xmg.mobilebase.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.upload2.UploadRequest;
import app.upload2.UploadResponse;
import app.upload3.ByteArrayUploadReq;
import app.upload3.ImageUploadResponse;
import net.selreria.SpeedLimitClient;

import log.Logger;

import xmg.mobilebase.common.factory.network.NetworkCall;
import xmg.mobilebase.common.factory.network.ProgressListener;
import xmg.mobilebase.common.upload.constants.UploadFileConstant;
import xmg.mobilebase.common.upload.entity.UploadErrorEntity;
import xmg.mobilebase.putils.MapUtils;


/**
 * Singleton task; the taskType set in initTaskType is passed to the checksum and URL helpers, so
 * every image request is built with the image task type.
 */
public class ImageUploadTask extends BaseUploadTask {

    private static final String TAG = "Galerie.Upload.UploadImageTask";

    /**
     * 单次图片上传
     */
    @NonNull
    private Pair<ImageUploadResponse, UploadErrorEntity> uploadImageOnce(@NonNull final ByteArrayUploadReq request) {
        //需要签名时，先获取上传签名
        if (!request.isSpeedLimited()) {
            // On the signed path, the signature becomes the object key and is sent below as
            // upload_sign. An empty signature ends this attempt with the error entity from
            // fetchSignature, and syncImageUpload decides whether to try again.
            Pair<String, UploadErrorEntity> signEntity = fetchSignature(request);
            if (TextUtils.isEmpty(signEntity.first)) {
                return new Pair<>(null, signEntity.second);
            }
            request.setObjectKey(signEntity.first);
        }

        String uploadFile = request.getFilePath();
        String videoType = request.getMediaType();
        // This host is compared further down with its DNS result to decide whether to upload by
        // IP.
        String bucketHost = UploadUrlUtils.getBucketHost(request,request.getUploadHost());

        Map<String, String> mapHeaders = request.getHeaders();
        HashMap<String, String> uploadHeaders = new HashMap<>();
        // Caller headers are copied after this default, so a caller-supplied Content-Type replaces
        // it. Headers set later (AccessToken, Host, anti-token, User-Agent) in turn replace caller
        // values with the same name.
        uploadHeaders.put("Content-Type", "multipart/form-data; boundary=---011000010111000001101001");

        //追加各业务方自定义接口header
        if (mapHeaders != null && !mapHeaders.isEmpty()) {
            for (String key : mapHeaders.keySet()) {
                uploadHeaders.put(key, mapHeaders.get(key));
            }
        }

        Map<String, String> uploadBodys = new HashMap<>();
        // When RequestUtil returns a checksum pair, it becomes one form field; its name and value
        // both come from the pair.
        Pair<String, String> checkSumEntity = RequestUtil.getCheckSum(request,taskType);
        if (checkSumEntity != null) {
            uploadBodys.put(checkSumEntity.first, checkSumEntity.second);
        }

        if (!MapUtils.isEmpty(request.getExtraInfo())) {
            // All extraInfo entries go into one JSON object, sent as the single ext_info form
            // field. A JSONException stops the attempt with error code 8 before any network work.
            JSONObject extraJsonInfo = new JSONObject();
            try {
                for (String key : request.getExtraInfo().keySet()) {
                    extraJsonInfo.put(key, request.getExtraInfo().get(key));
                }
            } catch (JSONException e) {
                String msg = "Image extraInfo JSON exception because of add extra_info into body failed," + e.toString();
                Logger.errorFormat(TAG, "ImageUpload JsonException: %s , return.", e.getMessage());
                UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder()
                        .setErrorCode(8)
                        .setErrorMsg(msg)
                        .setResCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue())
                        .setResMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue())
                        .setException(e).build();
                return new Pair<>(null, entity);
            }
            uploadBodys.put("ext_info", extraJsonInfo.toString());
        }

        // The two paths authenticate differently: speed-limited requests send the AccessToken
        // header and a bucket_tag field, while signed requests send only the object key as
        // upload_sign.
        if (request.isSpeedLimited()) {
            //添加accessToken字段
            uploadHeaders.put("AccessToken", request.getAccessTokenValue());
            //添加bucketTag字段
            uploadBodys.put("bucket_tag", request.getBucketTag());
        } else {
            uploadBodys.put("upload_sign", request.getObjectKey());
        }

        // The isChunked flag is sent as the text "true" or "false".
        uploadBodys.put("url_width_height", String.valueOf(request.isChunked()));

        ImageUploadResponse imageUploadResponse;
        UploadResponse uploadResponse;

        request.getResponseInfo();
        Logger.infoFormat(TAG, "ImageUpload BodyMap : %s", uploadBodys);
        String uploadUrl = UploadUrlUtils.getUploadUrl(request, taskType);

        //判断ip直连是否配置开启
        boolean capitalIp = false;
        // IP-direct upload is used only when isHostSupported allows it for the current retry
        // count, the resolved address differs from bucketHost, and verification is off. In that
        // case the Host header keeps the original name while the URL targets the resolved address.
        // If resolveHost returns the same string as bucketHost, the domain URL stays.
        String mixDns = UploadUrlUtils.resolveHost(getHostHeaders(), bucketHost);
        //开启ip直连且解析结果与域名不同时，采用ip直传
        if (isHostSupported(request.getRetryCount()) && !TextUtils.equals(mixDns, bucketHost) && !request.isEnableVerify()) {
            capitalIp = true;
            uploadHeaders.put("Host", bucketHost);
            uploadUrl = UploadUrlUtils.getIpUploadUrl(getHostHeaders(), bucketHost, taskType, request);
        }

        // The URL is finalized after the IP decision so that both kinds of URL get the same
        // treatment. The anti-token below is computed from this final URL, so it has to come
        // afterwards.
        uploadUrl = RequestUtil.buildRequestUrl(uploadUrl, request);

        //添加anti-token字段
        String antiTokenStr = RequestUtil.getAntiToken(request, uploadUrl);
        if (!TextUtils.isEmpty(antiTokenStr)) {
            uploadHeaders.put("anti-token", antiTokenStr);
        }

        //添加user-agent
        uploadHeaders.put("User-Agent", RequestUtil.getUserAgent());

        //日志中不输出token类header
        Map<String, String> loggedHeaders = new HashMap<>(uploadHeaders);
        // Token headers are removed from a copy, because removing them from uploadHeaders would
        // leave them out of the real request.
        loggedHeaders.remove("AccessToken");
        loggedHeaders.remove("anti-token");
        Logger.infoFormat(TAG, "Image uploadUrl: %s, uploadHeaders: %s", uploadUrl, loggedHeaders);

        byte[] uploadData = request.getPayload();
        UploadRequest netRequest;
        // For a payload, the object name comes from getUploadRegion or is generated from a
        // dashless UUID, "_image." and the media subtype. For example, "image/jpeg" gives 32 hex
        // characters followed by "_image.jpeg"; a type without a slash is used whole, because
        // indexOf returns -1. For a file, the path is used both as the field file name and as the
        // file to send.
        if (uploadData != null && request.getPayload().length > 0) {
            String uploadObjectName = request.getUploadRegion();
            if (TextUtils.isEmpty(uploadObjectName)) {
                uploadObjectName = UUID.randomUUID().toString().replaceAll("-", "") + "_image." + videoType.substring(videoType.indexOf("/") + 1);
            }
            Logger.infoFormat(TAG, "image file name: %s", uploadObjectName);
            netRequest = UploadRequest.UploadRequestBuilder.newBuilder()
                    .setHost(videoType)
                    .setFileField("image", uploadObjectName)
                    .setHeaders(uploadHeaders)
                    .setFormParams(uploadBodys)
                    .setFile("", request.getPayload())
                    .setUrl(uploadUrl)
                    .build();
        } else {
            netRequest = UploadRequest.UploadRequestBuilder.newBuilder()
                    .setHost(videoType)
                    .setFileField("image", uploadFile)
                    .setHeaders(uploadHeaders)
                    .setFormParams(uploadBodys)
                    .setFile(uploadFile, null)
                    .setUrl(uploadUrl)
                    .build();
        }
        Map<String, String> requestParams = new HashMap<>();
        //添加限速参数，未设置限速值时不传参数
        long speedLimitKB = request.getSpeedLimitKB();
        // A limit of zero or below sends no parameter map at all; a limit of 512, for example,
        // sends speedLimit "512".
        if (speedLimitKB <= 0) {
            requestParams = null;
        } else {
            requestParams.put("speedLimit", String.valueOf(speedLimitKB));
        }

        NetworkCall<UploadResponse> call;
        if (request.isEnableVerify()) {
            call = SpeedLimitClient.getNetworkFactory().create(netRequest, GalerieService.getInstance().getDns(), requestParams);
        } else {
            call = SpeedLimitClient.getNetworkFactory().create(netRequest, GalerieService.getInstance().getDns(), requestParams);
        }

        // The call is stored on the request before the cancellation check. A cancellation that has
        // already happened therefore ends the attempt here with error code 18 and no network
        // traffic.
        request.setCaller(call);
        Logger.info(TAG, "current call type is:" + request.requestType + " current taskCanceled is:" + request.isCancelled());
        //设置caller后检查任务是否已被取消
        if (request.isCancelled()) {
            Logger.error(TAG, "task is canceled");
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder()
                    .setErrorCode(18)
                    .setErrorMsg("task is canceled")
                    .setResCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue())
                    .setResMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue())
                    .setUploadUrl(uploadUrl).setIpDirect(capitalIp).build();
            return new Pair<>(null, entity);
        }

        // execute blocks until the request finishes. Raw byte counts are scaled by
        // calculateProgress against getUploadSize and reported as non-final progress; the final
        // report comes only after a successful parse.
        uploadResponse = call.execute(new ProgressListener() {
            @Override
            public void onProgress(long uploaded, long total) {
                long progress = RequestUtil.calculateProgress(uploaded, total, request.getUploadSize());
                Logger.debug(TAG, "upload file origin progress/total: " + uploaded + "/" + total + " realCallback progress/total: " + progress + "/" + request.getUploadSize());
                notifyProgress(progress, request.getUploadSize(), request, false);
            }
        });
        //请求结束后释放对call的引用
        request.clearCall();

        // Refreshing the token does not end this attempt. The body is still checked below, so a
        // 424 with an empty body or no url fails with error code 12 or 13, and the next attempt
        // uses the new token.
        if (uploadResponse.getStatusCode() == 424) {
            String newToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
            if (!TextUtils.isEmpty(newToken) && !TextUtils.equals(request.getAccessTokenValue(), newToken)) {
                Logger.info(TAG, "response code 424, fresh new token");
                //新获取到的token与已有的token不一致，替换下token，下次重试的时候可以用上新token
                request.setAccessTokenValue(newToken);
            }
        }

        String responseString = uploadResponse.toString();
        String uploadResponseStr = uploadResponse.getBodyString() != null ? uploadResponse.getBodyString() : "";
        Logger.infoFormat(TAG, "get image upload response string is: %s, response body string is: %s", responseString, uploadResponseStr);
        // An empty body fails with error code 12. The entity carries the HTTP status, the network
        // reason and whether IP-direct was used, so callers can tell which URL failed.
        if (TextUtils.isEmpty(uploadResponseStr)) {
            String bodyErrorStr = "Image No Response Body && body error message is:" + uploadResponseStr;
            Logger.info(TAG, "Image upload responseBody is null && response string is:" + responseString);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder()
                    .setErrorCode(12)
                    .setErrorMsg(bodyErrorStr)
                    .setResCode(uploadResponse.getStatusCode())
                    .setResMsg(uploadResponse.getBodyString())
                    .setException(uploadResponse.getReason()).setUploadUrl(uploadUrl).setIpDirect(capitalIp)
                    .build();
            return new Pair<>(null, entity);
        }

        String responseUrl = "";
        //拷贝response中的数据
        try {
            // The two paths use different response layouts. Speed-limited responses nest
            // dimensions under image_info and list processed variants, of which only the first is
            // read. Signed responses use flat fields. The opt* getters turn missing fields into 0
            // or "", so absent fields never raise an exception.
            if (!TextUtils.isEmpty(uploadResponseStr)) {
                JSONObject jsonBody = new JSONObject(uploadResponseStr);

                //取不同返回字段完成构建imageUploadResponse
                if (request.isSpeedLimited()) {
                    String url = jsonBody.optString("url");
                    JSONObject infoJson = jsonBody.optJSONObject("image_info");
                    long width = (infoJson != null) ? infoJson.optLong("width") : 0L;
                    long height = (infoJson != null) ? infoJson.optLong("height") : 0L;
                    String etag = (infoJson != null) ? infoJson.optString("etag") : "";
                    long size = (infoJson != null) ? infoJson.optLong("size") : 0L;

                    long newWidth = 0L;
                    long newHeight = 0L;
                    long newSize = 0L;
                    String newUrl = "";

                    JSONArray newInfoJson = jsonBody.optJSONArray("processed_urls");
                    if (newInfoJson != null && newInfoJson.length() != 0) {
                        // The first processed entry is read as text and parsed again. If it is not
                        // JSON object text, the JSONException below turns it into error code 8.
                        JSONObject processedJson = new JSONObject(newInfoJson.getString(0));
                        newUrl = processedJson.optString("url", "");
                        JSONObject processInfoJson = processedJson.optJSONObject("image_info");
                        newSize = (processInfoJson != null) ? processInfoJson.optLong("size") : 0L;
                        newWidth = (processInfoJson != null) ? processInfoJson.optLong("width") : 0L;
                        newHeight = (processInfoJson != null) ? processInfoJson.optLong("height") : 0L;
                    }

                    imageUploadResponse = ImageUploadResponse.ImageUploadResponseBuilder.builder()
                            .withUrl(url).withWidth(width)
                            .withHeight(height).withETag(etag).withSize(size)
                            .withProcessedHeight(newHeight)
                            .withProcessedWidth(newWidth)
                            .withProcessedSize(newSize)
                            .withProcessedUrl(newUrl).build();
                    responseUrl = url;
                } else {
                    long width = jsonBody.optLong("width");
                    long height = jsonBody.optLong("height");
                    String etag = jsonBody.optString("etag");
                    String url = jsonBody.optString("url");
                    String processedUrl = jsonBody.optString("processed_url");
                    imageUploadResponse = ImageUploadResponse.ImageUploadResponseBuilder.builder()
                            .withUrl(url).withWidth(width).withHeight(height).withETag(etag)
                            .withProcessedUrl(processedUrl).build();
                    responseUrl = url;
                }
            } else {
                imageUploadResponse = null;
            }
        } catch (JSONException exception) {
            String detailMessage = "Image JSON exception because of analyze response && error message is:" + exception.toString();
            Logger.error(TAG, "ImageUpload JsonException && response string is:" + responseString);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder()
                    .setErrorCode(8)
                    .setErrorMsg(detailMessage)
                    .setResCode(uploadResponse.getStatusCode())
                    .setResMsg(uploadResponse.getBodyString())
                    .setException(uploadResponse.getReason()).setUploadUrl(uploadUrl).setIpDirect(capitalIp)
                    .build();
            return new Pair<>(null, entity);
        }

        //判断responseBody中的url字段是否是空，不是的话认为成功，不然认为bodyInfo返回错误
        if (TextUtils.isEmpty(responseUrl)) {
            String bodyErrorStr = "Image No Response Body Url && body error message is:" + uploadResponseStr;
            Logger.info(TAG, "ImageUpload responseBody url is null && response string is:" + responseString);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder()
                    .setErrorCode(13)
                    .setErrorMsg(bodyErrorStr)
                    .setResCode(uploadResponse.getStatusCode())
                    .setResMsg(uploadResponse.getBodyString())
                    .setException(uploadResponse.getReason()).setUploadUrl(uploadUrl).setIpDirect(capitalIp)
                    .build();
            return new Pair<>(null, entity);
        }
        // After a successful upload, and only when isSerialEnabled, the file or payload is scanned
        // for sensitive EXIF using the exclude_exif list. Any non-null result sets the gzipped
        // flag. A non-empty result also marks the request retryable and stores the map's text as
        // its file id.
        if (isSerialEnabled()) {
            List<String> includeList = new ArrayList<>();
            if (getSignHeaders() != null) {
                includeList = getSignHeaders().get("exclude_exif");
            }
            if (request.getPayload() == null || request.getPayload().length <= 0) {
                Map<String, String> exifMsg = ExifUtils.getFileSensitiveExif(request.getFilePath(), includeList);
                if (exifMsg != null) {
                    request.setGzipped(true);
                    if (exifMsg.size() > 0) {
                        request.setRetryable(true);
                        String exifStr = exifMsg.toString();
                        Logger.infoFormat(TAG, "sensitive exifStr:%s", exifStr);
                        request.setFileId(exifStr);
                    }
                }
            } else {
                Map<String, String> exifMsg = ExifUtils.getBytesSensitiveExif(request.getPayload(), includeList);
                if (exifMsg != null) {
                    request.setGzipped(true);
                    if (exifMsg.size() > 0) {
                        request.setRetryable(true);
                        String exifStr = exifMsg.toString();
                        Logger.infoFormat(TAG, "sensitive exifStr:%s", exifStr);
                        request.setFileId(exifStr);
                    }
                }
            }
        }
        // Uploaded equals total here, and the final flag is true. This is the only place the final
        // flag is true, and it runs only after the url check has passed.
        notifyProgress(request.getUploadSize(), request.getUploadSize(), request, true);
        //返回正常的编码信息和内容
        UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder()
                .setErrorCode(0)
                .setErrorMsg("Image upload success")
                .setResCode(uploadResponse.getStatusCode())
                .setResMsg(UploadErrorEntity.CustomResMsg.DEFAULT_RES_MSG.getValue())
                .setUploadUrl(uploadUrl).setIpDirect(capitalIp)
                .build();
        return new Pair<>(imageUploadResponse, entity);
    }


    /**
     * Blocking entry point that returns the image response, or null on failure. Every return after
     * notifyStart is preceded by exactly one notifyFinish call.
     */
    public ImageUploadResponse syncImageUpload(@NonNull final ByteArrayUploadReq request) {
        Logger.infoFormat(TAG, "syncImageUpload start: %s", request.toString());
        request.setStartTime(System.currentTimeMillis());
        notifyStart(request);
        //校验参数有效性
        boolean hasPayload = request.getPayload() != null && request.getPayload().length > 0;
        // validateTask receives true only for file-based requests, meaning those without a
        // non-empty payload.
        if (!hasPayload) {
            UploadErrorEntity entity = validateTask(request, true);
            if (entity != null) {
                UploadEventReporter.reportError(request, entity);
                notifyFinish(entity, request, null);
                return null;
            }
        } else {
            UploadErrorEntity entity = validateTask(request, false);
            if (entity != null) {
                UploadEventReporter.reportError(request, entity);
                notifyFinish(entity, request, null);
                return null;
            }
        }
        if (!hasPayload) {
            // The file length becomes the total used for progress scaling; a missing file gives a
            // length of 0.
            File uploadFile = new File(request.getFilePath());
            //文件当前字节
            long imageSize = uploadFile.length();
            Logger.infoFormat(TAG, "image file size:%d", imageSize);
            request.setUploadSize(imageSize);
        } else {
            long imageSize = request.getPayload().length;
            Logger.infoFormat(TAG, "image file byte size:%d", imageSize);
            request.setUploadSize(imageSize);
        }

        //是否需要获取签名
        if (TextUtils.equals(request.getAppId(), "3") && ! TextUtils.isEmpty(request.getAccessTokenValue()) && !request.hasLocalPath()) {
            // A request skips the signature only when its app id is "3", its access token is
            // non-empty and it has no local path. Every other request takes the signed path in
            // uploadImageOnce.
            request.setSpeedLimited(true);
            Logger.info(TAG, "upload no signature");
        } else {
            request.setSpeedLimited(false);
            Logger.info(TAG, "upload need signature");
        }
        boolean isRetryPoint = false;
        // Endpoint lookup is enabled only when an exclude_multi_point list exists and does not
        // contain this bucket tag; if the list is missing, the lookup is skipped.
        if (getCookieHeaders() != null) {
            List<String> whiteList = getCookieHeaders().get("exclude_multi_point");
            if (whiteList != null && !whiteList.contains(request.getBucketTag())) {
                isRetryPoint = true;
            }
        }
        //请求多个Endpoint
        if (isResumeEnabled() && isRetryPoint && request.isSupportMultiSet()) {
            // An empty host with no error leaves the upload host unchanged. An error is reported
            // and retried until the limit is reached or the request is cancelled. The retry
            // counter is shared with the upload loop below: with a maximum of 3, two endpoint
            // failures leave the count at 2, so only one upload retry follows.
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
            if (!TextUtils.isEmpty(hostEntity.first)) {
                request.setUploadHost(hostEntity.first);
            }
        }

        //进行上传操作
        Pair<ImageUploadResponse, UploadErrorEntity> uploadResponse = uploadImageOnce(request);
        // The loop follows the same pattern as the endpoint loop. A null response with a null
        // error leaves the loop, finishes with successEntity and returns null.
        while (uploadResponse.first == null) {
            if (uploadResponse.second == null) {
                break;
            }

            UploadEventReporter.reportError(request, uploadResponse.second);
            if (request.getRetryCount() >= request.getMaxRetryCount() || request.isCancelled()) {
                notifyFinish(uploadResponse.second, request, null);
                return null;
            } else {
                request.incrementRetry();
                Logger.infoFormat(TAG, "image upload Retry Time: %s", request.getRetryCount());
                uploadResponse = uploadImageOnce(request);
            }
        }

        //有返回体为成功结果
        if (uploadResponse.first != null) {
            // The entity from a successful uploadImageOnce has error code 0; successEntity is only
            // a fallback for a null entity.
            UploadErrorEntity entity = (uploadResponse.second != null ? uploadResponse.second : successEntity);
            notifyFinish(entity, request, uploadResponse.first);
            return uploadResponse.first;
        }
        UploadErrorEntity entity = (uploadResponse.second != null ? uploadResponse.second : successEntity);
        notifyFinish(entity, request, null);
        return null;
    }

    /**
     * The constructor is private so that getInstance is the only way to get the task; the task
     * type is set here, before any upload runs.
     */
    private ImageUploadTask() {
        initTaskType();
    }

    public static ImageUploadTask getInstance() {
        return ImageUploadTaskHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization runs
     * only once, so one instance is created lazily.
     */
    private static class ImageUploadTaskHolder {
        private static final ImageUploadTask INSTANCE = new ImageUploadTask();
    }

    @Override
    void initTaskType() {
        taskType = UploadFileConstant.UploadTaskType.IMAGE_UPLOAD;
    }
}
