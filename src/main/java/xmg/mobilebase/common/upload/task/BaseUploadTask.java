/*
 * Runs the server calls of one upload for a request object: fetching an endpoint and a signature,
 * sending a whole file in one multipart form request, or sending it as a multipart session of
 * init, numbered parts and complete, plus a quick-upload call that sends only checksums. Each step
 * returns a Pair whose first element is the result (a URL, endpoint, signature or part flag) and
 * whose second is an UploadErrorEntity, leaving retries and the final callback to the caller. The
 * taskType set by a subclass through initTaskType selects body fields, URL builders, response keys
 * and which request and listener types are cast to. initUpload continues into initPipelineUpload
 * or uploadBody, and uploadBody sends parts serially through uploadPart or through parallel
 * workers before calling completeUpload. The request object carries the shared state: the
 * in-flight call used for cancellation, retry and attempt counts, bytes sent, session ids and
 * breakpoint data.
 */
package xmg.mobilebase.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.upload3.listener.ImageUploadListener;
import app.upload3.listener.VideoUploadListener;
import app.upload4.GalerieThreadManager;
import app.upload4.ParallelUploadManager;
import app.upload4.UploadConfig;
import log.Logger;
import app.upload3.BaseUploadReq;
import app.upload3.ByteArrayUploadReq;
import app.upload3.ImageUploadResponse;
import app.upload3.MultipartUploadState;
import app.upload3.VideoUploadReq;
import net.selreria.SpeedLimitClient;
import app.upload2.UploadRequest;
import app.upload2.UploadResponse;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickResult;
import xmg.mobilebase.common.factory.network.NetworkCall;
import xmg.mobilebase.common.factory.network.ProgressListener;
import xmg.mobilebase.common.upload.constants.UploadFileConstant;
import xmg.mobilebase.common.upload.entity.UploadErrorEntity;
import xmg.mobilebase.putils.JsonUtils;
import xmg.mobilebase.putils.MapUtils;

/**
 * Subclasses supply initTaskType and may replace initPipelineUpload; every other step reads
 * taskType at call time, so a task whose taskType is still null takes the branches meant for
 * neither image nor video tasks, and its callbacks cast the request to VideoUploadReq.
 */
public abstract class BaseUploadTask {
    /**
     * Compared with == in every branch; VIDEO_UPLOAD and VIDEO_PIPELINE_UPLOAD share most request
     * fields, IMAGE_UPLOAD switches the callbacks to ByteArrayUploadReq and ImageUploadListener,
     * and any other value gets the plain multipart fields such as upload_sign.
     */
    UploadFileConstant.UploadTaskType taskType;
    /**
     * Read once per task instance from UploadConfig and narrowed to int; it is the read buffer
     * size and the divisor for the part count in uploadBody and is handed to
     * ParallelUploadManager, so a later config change does not affect an existing task.
     */
    protected final int partSize = (int) UploadConfig.getInstance().getSplitPartSize();
    /**
     * Built once per task with the builder's defaults and returned as is by uploadPart on success
     * and by the default initPipelineUpload, so every such caller receives the same instance.
     */
    UploadErrorEntity successEntity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().build();

    /**
     * Sets taskType; each task's constructor calls it.
     */
    abstract void initTaskType();

    /**
     * Finishes a multipart session: posts a JSON body naming the session, then reads the download
     * URL from the reply. The session value comes from earlier steps, either the object key for
     * plain tasks or the device id that initUpload stored from the init reply's sign field.
     * Returns the URL with a code 0 entity on success; each failure returns a null URL with a code
     * naming the step that failed: 8 for JSON, 18 for cancellation, 7 for I/O and 17 for a reply
     * without a URL.
     */
    @NonNull
    Pair<String, UploadErrorEntity> completeUpload(@NonNull VideoUploadReq videoUploadReq) {
        String downloadUrl = "";
        JSONObject requestBody = new JSONObject();
        try {
            // Plain sessions (not speed limited, not video) are named by upload_sign holding the
            // object key; speed-limited and video sessions are named by sign holding the device id
            // set in initUpload.
            if (!videoUploadReq.isSpeedLimited() && this.taskType != UploadFileConstant.UploadTaskType.VIDEO_UPLOAD && this.taskType != UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                requestBody.put("upload_sign", videoUploadReq.getObjectKey());
            } else {
                requestBody.put("sign", videoUploadReq.getDeviceId());
            }
            // For video tasks the request's extra headers are not sent as HTTP headers here but
            // copied into an extra_params JSON object inside the body; a null map leaves
            // extra_params out entirely.
            if ((this.taskType == UploadFileConstant.UploadTaskType.VIDEO_UPLOAD) || (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD)) {
                JSONObject extraParams = new JSONObject();
                Map<String, String> extraHeaders = videoUploadReq.getExtraHeaders();
                if (extraHeaders != null && extraHeaders.entrySet() != null) {
                    for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                        extraParams.put(entry.getKey(), entry.getValue());
                    }
                    requestBody.put("extra_params", extraParams);
                }
            }
        } catch (JSONException e) {
            Logger.errorFormat("Galerie.Upload.BaseTask", "onUploadComplete, JSONException: %s , return.", e.getMessage());
            // A failure while building the body returns before any URL is built, so this entity
            // carries no url or ipReplaced value.
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg("upload complete JSON_EXCEPTION").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).exception(e).build();
            return new Pair<>(null, entity);
        }
        videoUploadReq.isDebug();
        // The resolved host is looked up in the replace-IP map; replaceHost giving back the same
        // host means no substitute exists for it.
        String host = UploadUrlUtils.resolveHost(videoUploadReq, videoUploadReq.getUploadHost());
        String ipHost = UploadUrlUtils.replaceHost(getHostHeaders(), host);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("access-control-request-method", "POST");
        headers.put("content-type", "application/json");
        String rawUrl;
        boolean ipReplaced;
        // The IP host is used only when IpStrategy allows it for this retry count and a different
        // host was found; the original name then goes into the Host header so the server still
        // sees it. ipReplaced is copied onto every entity after this point so callers can tell
        // which route a failure took.
        if (isHostSupported(videoUploadReq.getRetryCount()) && !TextUtils.equals(host, ipHost)) {
            headers.put("Host", host);
            rawUrl = UploadUrlUtils.buildCompleteUrl(ipHost, videoUploadReq, this.taskType);
            ipReplaced = true;
        } else {
            rawUrl = UploadUrlUtils.getCompleteUrl(videoUploadReq, this.taskType);
            ipReplaced = false;
        }
        // Common query parameters are added after the route is chosen, so both the IP URL and the
        // normal URL get them, and this final url is what every later entity reports.
        String url = RequestUtil.appendCommonParams(rawUrl, videoUploadReq);
        Logger.infoFormat("Galerie.Upload.BaseTask", "uploadCompleteUrl: %s, uploadCompleteHeaders: %s, uploadCompleteBody: %s", url, headers.toString(), requestBody.toString());
        QuickResult result = null;
        String responseStr = "";
        String bodyStr = "";
        try {
            QuickCall call = QuickCall.newBuilder(url).setHeaders(headers).setJsonBody(requestBody.toString()).build();
            // Cancellation is checked after the call is built but before it is registered and run,
            // so a cancelled task returns code 18 without sending anything.
            if (videoUploadReq.isCancelled()) {
                Logger.warn("Galerie.Upload.BaseTask", "task is canceled");
                UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(18).errorMsg("task is canceled").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).url(url).ipReplaced(ipReplaced).build();
                return new Pair<>(null, entity);
            }
            // Registering the call on the request lets a cancel from another thread reach the
            // in-flight request; the finally block clears it on every exit from this try,
            // including the early cancel return and both catch blocks.
            videoUploadReq.setQuickCall(call);
            Logger.info("Galerie.Upload.BaseTask", "current call type is:" + videoUploadReq.requestType);
            // For cdn-sign requests the stored breakpoint for this part tag is removed before the
            // completion call runs, so it is gone even if completion then fails.
            if (videoUploadReq.isCdnSign()) {
                Logger.infoFormat("Galerie.Upload.BaseTask", "upload complete remove md5:%s", videoUploadReq.getPartTag());
                BreakPointStore.getInstance().remove(videoUploadReq.getPartTag());
            }
            result = call.execute(Response.class);
            // A null result or a null body both leave bodyStr empty, which skips parsing and ends
            // in the code 17 branch below instead of an exception.
            Response response = result == null ? null : (Response) result.getBody();
            responseStr = response != null ? response.toString() : "";
            // Reading the body string can throw IOException, which is handled below as code 7 with
            // the result's code and message when a result arrived.
            bodyStr = response != null && response.body() != null ? response.body().string() : "";
            if (!TextUtils.isEmpty(bodyStr)) {
                JSONObject responseJson = new JSONObject(bodyStr);
                String vid;
                // Reply key by mode: speed-limited replies use url and no vid; video tasks use url
                // plus vid, which is stored as the upload key; all other tasks use download_url.
                // optString turns a missing key into an empty string.
                if (videoUploadReq.isSpeedLimited()) {
                    downloadUrl = responseJson.optString("url", "");
                    vid = "";
                } else if ((this.taskType == UploadFileConstant.UploadTaskType.VIDEO_UPLOAD) || (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD)) {
                    downloadUrl = responseJson.optString("url", "");
                    vid = responseJson.optString("vid", "");
                } else {
                    downloadUrl = responseJson.optString("download_url", "");
                    vid = "";
                }
                // The session id is overwritten with the parsed URL even when that URL is empty.
                videoUploadReq.setSessionId(downloadUrl);
                if ((this.taskType == UploadFileConstant.UploadTaskType.VIDEO_UPLOAD) || (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD)) {
                    videoUploadReq.setUploadKey(vid);
                }
            }
            Logger.infoFormat("Galerie.Upload.BaseTask", "onUploadComplete response string is: %s, response body string is: %s", responseStr, bodyStr);
        } catch (IOException e) {
            String errorMsg = "Big file complete IO_EXCEPTION && error msg is:" + e.toString();
            Logger.warn("Galerie.Upload.BaseTask", "uploadComplete throw IOException: " + e.getMessage() + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(7).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).exception(e).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        } catch (JSONException e) {
            String errorMsg = "Big file complete JSON exception && error message is:" + e.toString();
            Logger.warn("Galerie.Upload.BaseTask", "splitUpload parse response throw JSON exception:" + e.getMessage() + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).exception(e).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        } finally {
            videoUploadReq.clearCall();
        }
        // Covers both an empty body and a body without the expected key; the caller receives code
        // 17 with the body text in the message.
        if (TextUtils.isEmpty(downloadUrl)) {
            String errorMsg = "BIG_COMPLETE_FAIL, no download url && body error message is:" + bodyStr;
            Logger.info("Galerie.Upload.BaseTask", "onUploadComplete response no download url, " + errorMsg + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(17).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        }
        Logger.info("Galerie.Upload.BaseTask", "onUploadComplete success.");
        // Pipeline tasks report through notifyPipelineProgress instead, so only other task types
        // get the forced callback here with progress equal to the upload size.
        if (this.taskType != UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
            notifyProgress(videoUploadReq.getUploadSize(), videoUploadReq.getUploadSize(), videoUploadReq, true);
        }
        // On success resMsg is the default message rather than the server's, while resCode still
        // comes from the result when one exists.
        UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(0).errorMsg("Big file complete successful").resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(UploadErrorEntity.CustomResMsg.DEFAULT_RES_MSG.getValue()).url(url).ipReplaced(ipReplaced).build();
        return new Pair<>(downloadUrl, entity);
    }

    /**
     * Asks the server which endpoint to use for the request's bucket tag and returns it as the
     * first element. Unlike the upload steps it never swaps in an IP host, so ipReplaced is always
     * false, and success returns a null entity, so only a non-null first element marks success.
     * Failures use code 18 for cancel, 7 for I/O, 8 for bad JSON and 23 when the reply holds no
     * endpoint.
     */
    @NonNull
    Pair<String, UploadErrorEntity> fetchEndpoint(@NonNull BaseUploadReq baseUploadReq) {
        String endpoint = "";
        String url = "";
        QuickResult result = null;
        String responseStr = "";
        String bodyStr = "";
        try {
            baseUploadReq.isDebug();
            // The same common parameters appended to every other URL in this class are added here,
            // and the retry count is logged so separate attempts can be told apart.
            url = RequestUtil.appendCommonParams(UploadUrlUtils.getEndpointUrl(baseUploadReq), baseUploadReq);
            Logger.infoFormat("Galerie.Upload.BaseTask", "CurrentTryCount:%d, getEndPoint url is: %s", baseUploadReq.getRetryCount(), url);
            Map<String, String> headers = UploadUrlUtils.getRequestHeaders(baseUploadReq);
            Logger.infoFormat("Galerie.Upload.BaseTask", "endpoint request headers: %s", headers.toString());
            HashMap<String, String> params = new HashMap<>();
            params.put("bucket_tag", baseUploadReq.getBucketTag());
            // The body is a JSON map holding only bucket_tag; the headers come from
            // getRequestHeaders for this request.
            QuickCall call = QuickCall.newBuilder(url).setHeaders(headers).setJsonMapBody(params).build();
            if (baseUploadReq.isCancelled()) {
                Logger.warn("Galerie.Upload.BaseTask", "task is canceled");
                UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(18).errorMsg("task is canceled").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).url(url).ipReplaced(false).build();
                return new Pair<>(null, entity);
            }
            baseUploadReq.setQuickCall(call);
            Logger.info("Galerie.Upload.BaseTask", "current call type is:" + baseUploadReq.requestType);
            result = call.execute(Response.class);
            Response response = result == null ? null : (Response) result.getBody();
            responseStr = response != null ? response.toString() : "";
            bodyStr = response != null && response.body() != null ? response.body().string() : "";
            Logger.infoFormat("Galerie.Upload.BaseTask", "get EndPoint response body string is: %s", bodyStr);
            if (!TextUtils.isEmpty(bodyStr)) {
                // optString returns an empty string when the key is absent, which the empty check
                // below turns into code 23 with the server message as errorMsg.
                endpoint = new JSONObject(bodyStr).optString("endpoint");
            }
        } catch (IOException e) {
            String errorMsg = "EndPoint IO_EXCEPTION && error msg is:" + e.toString();
            Logger.errorFormat("Galerie.Upload.BaseTask", "endPoint io exception, res:%s, body:%s, exception:%s", responseStr, bodyStr, e.toString());
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(7).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).exception(e).url(url).ipReplaced(false).build();
            return new Pair<>(null, entity);
        } catch (JSONException e) {
            String errorMsg = "EndPoint JSON_EXCEPTION && body error msg is:" + bodyStr;
            Logger.errorFormat("Galerie.Upload.BaseTask", "endPoint json exception, res:%s, body:%s, exception:%s", responseStr, bodyStr, e.toString());
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).exception(e).url(url).ipReplaced(false).build();
            return new Pair<>(null, entity);
        } finally {
            // Clears the registered call on every path out of the try, as in the other request
            // methods of this class.
            baseUploadReq.clearCall();
        }
        if (TextUtils.isEmpty(endpoint)) {
            String errorMsg = result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage();
            Logger.errorFormat("Galerie.Upload.BaseTask", "res no endpoint, res:%s, body:%s", responseStr, bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(23).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).url(url).ipReplaced(false).build();
            return new Pair<>(null, entity);
        }
        Logger.infoFormat("Galerie.Upload.BaseTask", "get endpoint success, endpoint: %s", endpoint);
        return new Pair<>(endpoint, null);
    }

    /**
     * Returns a signature that the later upload steps send as the object key. A request with a
     * local path skips the network and uses that path as both signature and object key. Otherwise
     * it posts bucket_tag to a signature URL and accepts result.signature or, failing that, a
     * top-level signature. Success returns a null entity; failures use code 18, 7, 8, or 4 when
     * the reply has no signature.
     */
    @NonNull
    Pair<String, UploadErrorEntity> fetchSignature(@NonNull BaseUploadReq baseUploadReq) {
        String signature = "";
        // The short cut also stores the path as the object key, which completeUpload, uploadFile,
        // initUpload and quickUpload later read as the sign or upload_sign value.
        if (baseUploadReq.hasLocalPath()) {
            String localPath = baseUploadReq.getLocalPath();
            Logger.infoFormat("Galerie.Upload.BaseTask", "get input signature:%s", localPath);
            baseUploadReq.setObjectKey(localPath);
            return new Pair<>(localPath, null);
        }
        String url = "";
        boolean ipReplaced = false;
        QuickResult result = null;
        String responseStr = "";
        String bodyStr = "";
        try {
            Map<String, String> headers = UploadUrlUtils.getRequestHeaders(baseUploadReq);
            // For app id "10" the URL comes from getAppSignatureUrl and no host substitution is
            // tried, so ipReplaced stays false.
            if ("10".equals(baseUploadReq.getAppId())) {
                url = UploadUrlUtils.getAppSignatureUrl(baseUploadReq);
            } else {
                String hostEntity = baseUploadReq.getApiHost();
                String host;
                // An explicit API host on the request wins; only without one is the default host
                // for the request used.
                if (!TextUtils.isEmpty(hostEntity)) {
                    host = hostEntity;
                } else {
                    host = UploadUrlUtils.getDefaultHost(baseUploadReq);
                }
                url = UploadUrlUtils.buildSignatureUrl(host, baseUploadReq, this.taskType, baseUploadReq.isDebug());
                // on retries without a fixed host, try the replacement IP host
                if (baseUploadReq.getRetryCount() > 0 && TextUtils.isEmpty(hostEntity)) {
                    // Unlike the other steps, the switch here depends only on a retry count above
                    // 0, not on IpStrategy, so the first attempt always goes to the named host.
                    String ipHost = UploadUrlUtils.replaceHost(getHostHeaders(), host);
                    if (!TextUtils.equals(ipHost, host)) {
                        // The Host header keeps the original name while the rebuilt URL points at
                        // the substitute host.
                        headers.put("Host", host);
                        url = UploadUrlUtils.buildSignatureUrl(ipHost, baseUploadReq, this.taskType, true);
                        ipReplaced = true;
                    }
                }
            }
            url = RequestUtil.appendCommonParams(url, baseUploadReq);
            Logger.infoFormat("Galerie.Upload.BaseTask", "CurrentTryCount:%d, getSignature url is: %s, requestHeaders:%s", baseUploadReq.getRetryCount(), url, headers.toString());
            HashMap<String, String> params = new HashMap<>();
            params.put("bucket_tag", baseUploadReq.getBucketTag());
            QuickCall call = QuickCall.newBuilder(url).setHeaders(headers).setJsonMapBody(params).build();
            if (baseUploadReq.isCancelled()) {
                Logger.warn("Galerie.Upload.BaseTask", "task is canceled");
                UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(18).errorMsg("task is canceled").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).url(url).ipReplaced(ipReplaced).build();
                return new Pair<>(null, entity);
            }
            baseUploadReq.setQuickCall(call);
            Logger.info("Galerie.Upload.BaseTask", "current call type is:" + baseUploadReq.requestType);
            result = call.execute(Response.class);
            Response response = result == null ? null : (Response) result.getBody();
            responseStr = response != null ? response.toString() : "";
            bodyStr = response != null && response.body() != null ? response.body().string() : "";
            Logger.infoFormat("Galerie.Upload.BaseTask", "getSignature.signature response string is: %s, response body string is: %s", responseStr, bodyStr);
            if (!TextUtils.isEmpty(bodyStr)) {
                JSONObject responseJson = new JSONObject(bodyStr);
                // The nested result.signature is preferred; an absent result object or an empty
                // nested value falls back to the top-level signature field.
                JSONObject resultJson = responseJson.optJSONObject("result");
                if (resultJson != null) {
                    signature = resultJson.optString("signature");
                }
                if (TextUtils.isEmpty(signature)) {
                    signature = responseJson.optString("signature");
                }
            }
        } catch (IOException e) {
            String errorMsg = "Signature IO_EXCEPTION && error msg is:" + e.toString();
            Logger.errorFormat("Galerie.Upload.BaseTask", "signature io exception, res:%s, body:%s, exception:%s", responseStr, bodyStr, e.toString());
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(7).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).exception(e).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        } catch (JSONException e) {
            String errorMsg = "Signature JSON_EXCEPTION && body error msg is:" + bodyStr;
            Logger.errorFormat("Galerie.Upload.BaseTask", "signature json exception, res:%s, body:%s, exception:%s", responseStr, bodyStr, e.toString());
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).exception(e).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        } finally {
            baseUploadReq.clearCall();
        }
        // Code 4 when neither field held a value, including an empty body; errorMsg is the server
        // message rather than the body text.
        if (TextUtils.isEmpty(signature)) {
            String errorMsg = result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage();
            Logger.errorFormat("Galerie.Upload.BaseTask", "res no signature, res:%s, body:%s", responseStr, bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(4).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        }
        Logger.infoFormat("Galerie.Upload.BaseTask", "get signature success, signature: %s", signature);
        return new Pair<>(signature, null);
    }

    /**
     * Delivers the single final callback for a request and reports it. The finished flag is
     * checked once without a lock and again under a lock on BaseUploadTask.class, and it is set
     * only inside that lock, so when several threads finish the same request only the first gets
     * past. The lock is shared by all tasks but held only for the flag and a log line; reporting
     * and listener calls run outside it.
     */
    void notifyFinish(@NonNull UploadErrorEntity uploadErrorEntity, @NonNull BaseUploadReq baseUploadReq, @Nullable Object result) {
        if (baseUploadReq.isFinished()) {
            return;
        }
        synchronized (BaseUploadTask.class) {
            if (baseUploadReq.isFinished()) {
                return;
            }
            baseUploadReq.setFinished(true);
            Logger.infoFormat("Galerie.Upload.BaseTask", "callback finish, errorMsg: %s", uploadErrorEntity.getErrorMsg());
        }
        // Each finish that passes the flag is reported; code 18, used throughout this class for
        // cancellation, is reported a second time as a cancel event.
        UploadEventReporter.reportFinish(baseUploadReq, uploadErrorEntity);
        if (uploadErrorEntity.getErrorCode() == 18) {
            UploadEventReporter.reportCancel(baseUploadReq, uploadErrorEntity);
        }
        // Image tasks hold a ByteArrayUploadReq with an ImageUploadListener and receive an
        // ImageUploadResponse as result. The path below expects a VideoUploadReq and a String URL.
        if (this.taskType == UploadFileConstant.UploadTaskType.IMAGE_UPLOAD) {
            ByteArrayUploadReq byteArrayUploadReq = (ByteArrayUploadReq) baseUploadReq;
            ImageUploadListener uploadOption = byteArrayUploadReq.getUploadOption();
            if (uploadOption != null) {
                uploadOption.onFinish(uploadErrorEntity.getErrorCode(), uploadErrorEntity.getErrorMsg(), byteArrayUploadReq, (ImageUploadResponse) result);
            }
            return;
        }
        // For uploadType 1 with cdn signing, the breakpoint store is told the part tag has
        // finished before the listener runs.
        if (baseUploadReq.uploadType == 1) {
            VideoUploadReq videoUploadReq = (VideoUploadReq) baseUploadReq;
            if (videoUploadReq.isCdnSign()) {
                BreakPointStore.getInstance().onUploadFinished(videoUploadReq.getPartTag());
            }
        }
        // Every task type other than IMAGE_UPLOAD reaches here; the request is cast to
        // VideoUploadReq and the result to String, the download URL the upload steps return.
        VideoUploadReq videoUploadReq = (VideoUploadReq) baseUploadReq;
        VideoUploadListener sliceInfo = videoUploadReq.getSliceInfo();
        if (sliceInfo != null) {
            sliceInfo.onFinish(uploadErrorEntity.getErrorCode(), uploadErrorEntity.getErrorMsg(), videoUploadReq, (String) result);
        }
    }

    /**
     * Pipeline uploads report only the running byte count and pass 0 as the total; calls for any
     * other task type are ignored.
     */
    public void notifyPipelineProgress(long progress, @NonNull BaseUploadReq baseUploadReq) {
        if (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
            VideoUploadReq videoUploadReq = (VideoUploadReq) baseUploadReq;
            VideoUploadListener sliceInfo = videoUploadReq.getSliceInfo();
            if (sliceInfo != null) {
                Logger.infoFormat("Galerie.Upload.BaseTask", "pipeline callback progress: %d", progress);
                sliceInfo.onProgress(progress, 0L, videoUploadReq);
            }
        }
    }

    /**
     * Forwards upload progress to the request's listener, dropping stale values and holding back
     * 100% until a forced call. A forced call goes straight through without touching
     * updateMaxUploadedBytes. A normal call is dropped when the value updateMaxUploadedBytes
     * returns exceeds its progress, and one reaching the total is reported as total - 1. Example:
     * with total 1000, a normal progress of 1000 is shown as 999 (floor of 99.9, so 99 percent),
     * and the forced call from completeUpload, uploadFile or quickUpload later reports 1000.
     */
    public void notifyProgress(long progress, long total, @NonNull BaseUploadReq baseUploadReq, boolean force) {
        // A zero total returns before any callback, so a request whose size is 0 never reports
        // progress here and the percent logs below never divide by zero.
        if (total == 0L) {
            Logger.warn("Galerie.Upload.BaseTask", "totalLength is 0, check error");
            return;
        }
        if (this.taskType == UploadFileConstant.UploadTaskType.IMAGE_UPLOAD) {
            ByteArrayUploadReq byteArrayUploadReq = (ByteArrayUploadReq) baseUploadReq;
            ImageUploadListener uploadOption = byteArrayUploadReq.getUploadOption();
            if (uploadOption != null) {
                if (force) {
                    Logger.info("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) progress / total * 100.0));
                    uploadOption.onProgress(progress, total, byteArrayUploadReq);
                    return;
                }
                // ignore progress that does not exceed what was already reported
                if (baseUploadReq.updateMaxUploadedBytes(progress) > progress) {
                    return;
                }
                // Reached only by normal calls that were not dropped; progress at or past the
                // total is reported one byte short, so listeners see 100% only from a forced
                // success call.
                if (!force && progress >= total && total > 0L) {
                    long almostDone = total - 1L;
                    Logger.info("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) almostDone / total * 100.0));
                    uploadOption.onProgress(almostDone, total, (ByteArrayUploadReq) baseUploadReq);
                    return;
                }
                Logger.debug("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) progress / total * 100.0));
                uploadOption.onProgress(progress, total, (ByteArrayUploadReq) baseUploadReq);
            }
            return;
        }
        // Every non-image task type, pipeline included, uses this path with the
        // VideoUploadListener.
        VideoUploadReq videoUploadReq = (VideoUploadReq) baseUploadReq;
        VideoUploadListener sliceInfo = videoUploadReq.getSliceInfo();
        if (sliceInfo != null) {
            if (force) {
                Logger.info("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) progress / total * 100.0));
                sliceInfo.onProgress(progress, total, videoUploadReq);
                return;
            }
            // Same drop rule as the image branch, applied before the total - 1 cap.
            if (baseUploadReq.updateMaxUploadedBytes(progress) > progress) {
                return;
            }
            if (!force && progress >= total && total > 0L) {
                long almostDone = total - 1L;
                Logger.info("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) almostDone / total * 100.0));
                sliceInfo.onProgress(almostDone, total, (VideoUploadReq) baseUploadReq);
                return;
            }
            Logger.debug("Galerie.Upload.BaseTask", "callback progress percent:" + Math.floor((double) progress / total * 100.0));
            sliceInfo.onProgress(progress, total, (VideoUploadReq) baseUploadReq);
        }
    }

    /**
     * Calls onStart on whichever listener matches the task type; a null listener means no call is
     * made.
     */
    void notifyStart(@NonNull BaseUploadReq baseUploadReq) {
        if (this.taskType == UploadFileConstant.UploadTaskType.IMAGE_UPLOAD) {
            ByteArrayUploadReq byteArrayUploadReq = (ByteArrayUploadReq) baseUploadReq;
            ImageUploadListener uploadOption = byteArrayUploadReq.getUploadOption();
            if (uploadOption != null) {
                uploadOption.onStart(byteArrayUploadReq);
            }
        } else {
            VideoUploadReq videoUploadReq = (VideoUploadReq) baseUploadReq;
            VideoUploadListener sliceInfo = videoUploadReq.getSliceInfo();
            if (sliceInfo != null) {
                sliceInfo.onStart(videoUploadReq);
            }
        }
    }

    /**
     * Uploads the whole file in one multipart form request and returns the URL from the reply.
     * Headers, form fields and URL are built first; then the call is registered on the request,
     * run with a progress listener and cleared. Failures return a null URL with code 8 (building
     * JSON or a bad reply), 18 (cancelled), 12 (empty body) or 13 (no URL); success forces a full
     * progress callback and returns code 0.
     */
    @NonNull
    Pair<String, UploadErrorEntity> uploadFile(@NonNull final VideoUploadReq videoUploadReq) {
        HashMap<String, String> headers = new HashMap<>();
        // The request's own headers are copied after this, so they can replace the content type;
        // User-Agent is put later and replaces any caller value.
        headers.put("Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        Map<String, String> reqHeaders = videoUploadReq.getHeaders();
        if (reqHeaders != null && !reqHeaders.isEmpty()) {
            for (String key : reqHeaders.keySet()) {
                headers.put(key, reqHeaders.get(key));
            }
        }
        HashMap<String, String> params = new HashMap<>();
        // getBizParam may supply one extra form field as a key and value pair; null adds nothing.
        Pair bizParam = RequestUtil.getBizParam(videoUploadReq, this.taskType);
        if (bizParam != null) {
            params.put((String) bizParam.first, (String) bizParam.second);
        }
        // ext_info is sent here as a JSON string form field, while initUpload nests it as a JSON
        // object in its body.
        if (!MapUtils.isEmpty(videoUploadReq.getExtraInfo())) {
            JSONObject extInfo = new JSONObject();
            try {
                for (String key : videoUploadReq.getExtraInfo().keySet()) {
                    extInfo.put(key, videoUploadReq.getExtraInfo().get(key));
                }
            } catch (JSONException e) {
                Logger.errorFormat("Galerie.Upload.BaseTask", "Upload JsonException: %s , return.", e.getMessage());
                UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg("File JSON_EXCEPTION").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).exception(e).build();
                return new Pair<>(null, entity);
            }
            params.put("ext_info", extInfo.toString());
        }
        // Speed-limited requests send bucket_tag plus an AccessToken header; all others send the
        // object key from fetchSignature as sign.
        if (videoUploadReq.isSpeedLimited()) {
            params.put("bucket_tag", videoUploadReq.getBucketTag());
            headers.put("AccessToken", videoUploadReq.getAccessTokenValue());
        } else {
            params.put("sign", videoUploadReq.getObjectKey());
        }
        if ((this.taskType == UploadFileConstant.UploadTaskType.VIDEO_UPLOAD) || (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD)) {
            // Quick-upload fields go with the file only for parallel-mode requests that have a
            // getOssBucket value, sent as quick_upload_md5 with the getOssOffset value as
            // quick_upload_crc64.
            if (videoUploadReq.isParallelMode() && !TextUtils.isEmpty(videoUploadReq.getOssBucket())) {
                params.put("enable_quick_upload", "true");
                params.put("quick_upload_md5", videoUploadReq.getOssBucket());
                params.put("quick_upload_crc64", String.valueOf(videoUploadReq.getOssOffset()));
            }
            params.put("create_media", "true");
            JSONObject extraParams = new JSONObject();
            Map<String, String> extraHeaders = videoUploadReq.getExtraHeaders();
            if (extraHeaders != null && extraHeaders.entrySet() != null) {
                try {
                    for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                        extraParams.put(entry.getKey(), entry.getValue());
                    }
                    params.put("extra_params", extraParams.toString());
                } catch (JSONException e) {
                    Logger.errorFormat("Galerie.Upload.BaseTask", "Upload JsonException: %s , return.", e.getMessage());
                    UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg("File JSON_EXCEPTION").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).exception(e).build();
                    return new Pair<>(null, entity);
                }
            }
        }
        String rawUrl = UploadUrlUtils.getUploadUrl(videoUploadReq, this.taskType);
        String host = UploadUrlUtils.resolveHost(videoUploadReq, videoUploadReq.getUploadHost());
        String ipHost = UploadUrlUtils.replaceHost(getHostHeaders(), host);
        boolean ipReplaced;
        // Unlike completeUpload and initUpload, requests with isEnableVerify set always keep the
        // normal URL; the IP URL here is built from the replace map and the host rather than from
        // the looked-up IP host.
        if (isHostSupported(videoUploadReq.getRetryCount()) && !TextUtils.equals(ipHost, host) && !videoUploadReq.isEnableVerify()) {
            rawUrl = UploadUrlUtils.buildUploadUrl(getHostHeaders(), host, this.taskType, videoUploadReq);
            headers.put("Host", host);
            ipReplaced = true;
        } else {
            ipReplaced = false;
        }
        String url = RequestUtil.appendCommonParams(rawUrl, videoUploadReq);
        // The anti-token is computed from the final URL including the common parameters; an empty
        // value adds no header.
        String antiToken = RequestUtil.getAntiToken(videoUploadReq, url);
        if (!TextUtils.isEmpty(antiToken)) {
            headers.put("anti-token", antiToken);
        }
        headers.put("User-Agent", RequestUtil.getUserAgent());
        Logger.infoFormat("Galerie.Upload.BaseTask", "uploadUrl: %s, uploadHeaders:%s", url, headers);
        String filePath = videoUploadReq.getFilePath();
        // The upload region, when set, replaces the file name; otherwise the name is the last path
        // segment, e.g. "/sdcard/DCIM/a.mp4" gives "a.mp4", and a path with no slash is used whole
        // because lastIndexOf returns -1.
        if (!TextUtils.isEmpty(videoUploadReq.getUploadRegion())) {
            params.put("filename", videoUploadReq.getUploadRegion());
        } else {
            params.put("filename", filePath.substring(filePath.lastIndexOf("/") + 1));
        }
        UploadRequest uploadRequest = UploadRequest.UploadRequestBuilder.newBuilder().setHost(videoUploadReq.getMediaType()).setFileField("file", filePath).setHeaders(headers).setFormParams(params).setFile(filePath, null).setUrl(url).build();
        Map<String, String> speedLimitParams = new HashMap<>();
        // A limit of zero or below passes null instead of a map; a positive limit is passed as the
        // KB figure in string form under speedLimit.
        if (videoUploadReq.getSpeedLimitKB() <= 0L) {
            speedLimitParams = null;
        } else {
            speedLimitParams.put("speedLimit", String.valueOf(videoUploadReq.getSpeedLimitKB()));
        }
        NetworkCall<UploadResponse> networkCall;
        if (videoUploadReq.isEnableVerify()) {
            networkCall = SpeedLimitClient.getNetworkFactory().create(uploadRequest, GalerieService.getInstance().getDns(), speedLimitParams);
        } else {
            networkCall = SpeedLimitClient.getNetworkFactory().create(uploadRequest, GalerieService.getInstance().getDns(), speedLimitParams);
        }
        // The cancel check comes after the call is created but before it is registered, so a
        // cancelled task returns code 18 without executing.
        if (videoUploadReq.isCancelled()) {
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(18).errorMsg("task canceled before execute").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        }
        videoUploadReq.setCaller(networkCall);
        Logger.info("Galerie.Upload.BaseTask", "current call type is:" + videoUploadReq.requestType);
        UploadResponse uploadResponse = networkCall.execute(new ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                // scaleProgress maps the transport's progress and total onto the request's upload
                // size before reporting; these calls are not forced, so they stop at total - 1.
                long realProgress = RequestUtil.scaleProgress(progress, total, videoUploadReq.getUploadSize());
                Logger.debug("Galerie.Upload.BaseTask", "upload file origin progress/total: " + progress + "/" + total + " realCallback progress/total: " + realProgress + "/" + videoUploadReq.getUploadSize());
                BaseUploadTask.this.notifyProgress(realProgress, videoUploadReq.getUploadSize(), videoUploadReq, false);
            }
        });
        videoUploadReq.clearCall();
        // On status 424 the service's current access token replaces the request's when it is
        // non-empty and different, so a later attempt reads it for the AccessToken header; this
        // attempt still goes on to parse the reply.
        if (uploadResponse.getStatusCode() == 424) {
            String freshToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
            if (!TextUtils.isEmpty(freshToken) && !TextUtils.equals(videoUploadReq.getAccessTokenValue(), freshToken)) {
                Logger.info("Galerie.Upload.BaseTask", "response code 424, fresh new token");
                videoUploadReq.setAccessTokenValue(freshToken);
            }
        }
        String responseStr = uploadResponse.toString();
        String bodyStr;
        if (uploadResponse.getBodyString() != null) {
            bodyStr = uploadResponse.getBodyString();
        } else {
            bodyStr = "";
        }
        Logger.infoFormat("Galerie.Upload.BaseTask", "get upload response string is: %s, get upload response body string is%s", responseStr, bodyStr);
        String downloadUrl;
        try {
            // An empty or null body ends as code 12, with the status code and the transport's
            // reason exception attached.
            if (TextUtils.isEmpty(bodyStr)) {
                String errorMsg = "File No Response Body && body error message is:" + bodyStr;
                Logger.info("Galerie.Upload.BaseTask", "upload responseBody is null && response string is:" + responseStr);
                UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(12).errorMsg(errorMsg).resCode(uploadResponse.getStatusCode()).resMsg(uploadResponse.getBodyString()).exception(uploadResponse.getReason()).url(url).ipReplaced(ipReplaced).build();
                return new Pair<>(null, entity);
            }
            JSONObject responseJson = new JSONObject(bodyStr);
            downloadUrl = responseJson.optString("url");
            // Only VIDEO_UPLOAD stores the URL as session id and the vid as upload key here; other
            // task types just return the URL.
            if (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_UPLOAD) {
                String vid = responseJson.optString("vid");
                videoUploadReq.setSessionId(downloadUrl);
                videoUploadReq.setUploadKey(vid);
            }
        } catch (JSONException e) {
            String errorMsg = "File JSON_EXCEPTION && error msg is:" + bodyStr;
            Logger.warn("Galerie.Upload.BaseTask", "File JsonException: " + e.getMessage() + "&& response string is:" + responseStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg(errorMsg).resCode(uploadResponse.getStatusCode()).resMsg(uploadResponse.getBodyString()).exception(e).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        }
        // optString gives an empty string for a missing url, which is reported as code 13.
        if (TextUtils.isEmpty(downloadUrl)) {
            String errorMsg = "File No Response Body Url && error message is:" + bodyStr;
            Logger.info("Galerie.Upload.BaseTask", "upload responseBody url is null && response string is:" + responseStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(13).errorMsg(errorMsg).resCode(uploadResponse.getStatusCode()).resMsg(uploadResponse.getBodyString()).exception(uploadResponse.getReason()).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        }
        // This forced call is the one that lets listeners reach 100%, since the scaled callbacks
        // above are capped at total - 1.
        notifyProgress(videoUploadReq.getUploadSize(), videoUploadReq.getUploadSize(), videoUploadReq, true);
        UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(0).errorMsg("File upload success").resCode(uploadResponse.getStatusCode()).resMsg(UploadErrorEntity.CustomResMsg.DEFAULT_RES_MSG.getValue()).exception(uploadResponse.getReason()).url(url).ipReplaced(ipReplaced).build();
        return new Pair<>(downloadUrl, entity);
    }

    /**
     * Sends one numbered part of a multipart session and checks that the server acknowledged that
     * number. Returns TRUE with the shared success entity, or FALSE with code 27 for an oversized
     * pipeline part, 8 for JSON, 18 when cancelled, or 16 for an empty or mismatched reply. The
     * progress listener throttles reports per part through getPartSizes, passes each part's new
     * bytes to addBytesSent and reports what that returns, so progress from several parts adds up.
     */
    Pair<Boolean, UploadErrorEntity> uploadPart(@NonNull byte[] partData, @NonNull String fileName, final int partIndex, @NonNull final VideoUploadReq videoUploadReq, int totalPartNum) {
        final long partLength = partData.length;
        Logger.infoFormat("Galerie.Upload.BaseTask", "partData length :%d", partLength);
        // Pipeline parts above 20971520 bytes (20 × 1024 × 1024) are refused before any request is
        // built, and the request is flagged with setMergeRequired(true).
        if (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD && partLength > 20971520L) {
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(27).errorMsg("part oversize").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).build();
            videoUploadReq.setMergeRequired(true);
            return new Pair<>(Boolean.FALSE, entity);
        }
        HashMap<String, String> headers = new HashMap<>();
        String userAgent = videoUploadReq.getFileName();
        if (!TextUtils.isEmpty(userAgent)) {
            headers.put("User-Agent", userAgent);
        }
        String host = UploadUrlUtils.resolveHost(videoUploadReq, videoUploadReq.getUploadHost());
        String ipHost = UploadUrlUtils.replaceHost(getHostHeaders(), host);
        String rawUrl;
        boolean ipReplaced;
        // Same host swap rule as uploadFile: never with isEnableVerify set, otherwise only when
        // IpStrategy allows it and the replace map gives a different host.
        if (isHostSupported(videoUploadReq.getRetryCount()) && !TextUtils.equals(host, ipHost) && !videoUploadReq.isEnableVerify()) {
            headers.put("Host", host);
            rawUrl = UploadUrlUtils.buildPartUrl(ipHost, videoUploadReq, this.taskType);
            ipReplaced = true;
        } else {
            rawUrl = UploadUrlUtils.getPartUrl(videoUploadReq, this.taskType);
            ipReplaced = false;
        }
        // Set before the common parameters are appended and the anti-token is computed from the
        // final URL.
        headers.put("Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        String url = RequestUtil.appendCommonParams(rawUrl, videoUploadReq);
        String antiToken = RequestUtil.getAntiToken(videoUploadReq, url);
        if (!TextUtils.isEmpty(antiToken)) {
            headers.put("anti-token", antiToken);
        }
        headers.put("User-Agent", RequestUtil.getUserAgent());
        Logger.infoFormat("Galerie.Upload.BaseTask", "uploadPartUrl: %s, uploadPartHeaders: %s", url, headers.toString());
        Map<String, String> params = new HashMap<>();
        String bodyStr = "";
        UploadRequest uploadRequest;
        // Plain sessions name the part with upload_sign, total_part_num and part_num1 and send the
        // bytes in field part_file1; speed-limited and video sessions use sign (the device id from
        // initUpload), part_num and field part_file.
        if (!videoUploadReq.isSpeedLimited() && this.taskType != UploadFileConstant.UploadTaskType.VIDEO_UPLOAD && this.taskType != UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
            params.put("upload_sign", videoUploadReq.getObjectKey());
            params.put("total_part_num", "" + totalPartNum);
            params.put("part_num1", "" + partIndex);
            uploadRequest = UploadRequest.UploadRequestBuilder.newBuilder().setHost(videoUploadReq.getMediaType()).setFile("", partData).setFileField("part_file1", fileName).setHeaders(headers).setFormParams(params).setUrl(url).build();
        } else {
            params.put("sign", videoUploadReq.getDeviceId());
            params.put("part_num", "" + partIndex);
            // Only part 1 of a pipeline upload carries extra_params, holding the offset from
            // getStartOffset; later parts send none.
            if (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD && partIndex == 1) {
                JSONObject extraParams = new JSONObject();
                try {
                    extraParams.put("offset", videoUploadReq.getStartOffset());
                } catch (JSONException e) {
                    Logger.warn("Galerie.Upload.BaseTask", "uploadPart offset json error:" + e.getMessage());
                    UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg("Big file part offset JSON_EXCEPTION").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).exception(e).url(url).ipReplaced(ipReplaced).build();
                    return new Pair<>(Boolean.FALSE, entity);
                }
                params.put("extra_params", extraParams.toString());
            }
            uploadRequest = UploadRequest.UploadRequestBuilder.newBuilder().setHost(videoUploadReq.getMediaType()).setFile("", partData).setFileField("part_file", fileName).setHeaders(headers).setFormParams(params).setUrl(url).build();
        }
        // Same speed-limit rule as uploadFile: null when the KB limit is zero or below.
        Map<String, String> speedLimitParams = new HashMap<>();
        if (videoUploadReq.getSpeedLimitKB() <= 0L) {
            speedLimitParams = null;
        } else {
            speedLimitParams.put("speedLimit", String.valueOf(videoUploadReq.getSpeedLimitKB()));
        }
        // Here the cancel check comes before the network call is created, returning FALSE with
        // code 18.
        if (videoUploadReq.isCancelled()) {
            Logger.warn("Galerie.Upload.BaseTask", "task is canceled");
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(18).errorMsg("task is canceled").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(Boolean.FALSE, entity);
        }
        NetworkCall<UploadResponse> networkCall;
        if (videoUploadReq.isEnableVerify()) {
            networkCall = SpeedLimitClient.getNetworkFactory().create(uploadRequest, GalerieService.getInstance().getDns(), speedLimitParams);
        } else {
            networkCall = SpeedLimitClient.getNetworkFactory().create(uploadRequest, GalerieService.getInstance().getDns(), speedLimitParams);
        }
        videoUploadReq.setCaller(networkCall);
        UploadResponse uploadResponse = networkCall.execute(new ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                // The transport's progress is first mapped onto this part's own byte length.
                long realProgress = RequestUtil.scaleProgress(progress, total, partLength);
                Map<Integer, Long> partProgress = videoUploadReq.getPartSizes();
                // report only steps above 1% of the file, or the final bytes of the part
                if (partProgress.containsKey(partIndex)) {
                    // The map holds the bytes already counted for each part number, and only the
                    // difference is passed on, so repeated callbacks for a part never count bytes
                    // twice. Example: an upload size of 10,000,000 gives a threshold of 100,000;
                    // for a 1,048,576-byte part, a report at 150,000 adds 150,000, one at 200,000
                    // is skipped (a step of 50,000), and the final 1,048,576 adds 898,576.
                    long delta = realProgress - partProgress.get(partIndex).longValue();
                    if (delta > videoUploadReq.getUploadSize() / 100L || realProgress == partLength && delta > 0L) {
                        partProgress.put(partIndex, realProgress);
                        // addBytesSent receives the delta, and its return value, not the delta, is
                        // what listeners receive; pipeline tasks get it without a total, the
                        // others against the upload size and unforced.
                        long sent = videoUploadReq.addBytesSent(delta);
                        Logger.debugFormat("Galerie.Upload.BaseTask", "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d", partIndex, progress, total, realProgress, partLength);
                        BaseUploadTask task = BaseUploadTask.this;
                        if (task.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                            task.notifyPipelineProgress(sent, videoUploadReq);
                        } else {
                            task.notifyProgress(sent, videoUploadReq.getUploadSize(), videoUploadReq, false);
                        }
                    }
                } else if (realProgress > videoUploadReq.getUploadSize() / 100L || realProgress == partLength) {
                    // A part's first report also needs more than 1% of the file unless the part is
                    // already complete; the full value is passed on because nothing was counted
                    // for this part yet.
                    partProgress.put(partIndex, realProgress);
                    long sent = videoUploadReq.addBytesSent(realProgress);
                    Logger.debugFormat("Galerie.Upload.BaseTask", "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d", partIndex, progress, total, realProgress, partLength);
                    BaseUploadTask task = BaseUploadTask.this;
                    if (task.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                        task.notifyPipelineProgress(sent, videoUploadReq);
                    } else {
                        task.notifyProgress(sent, videoUploadReq.getUploadSize(), videoUploadReq, false);
                    }
                }
            }
        });
        videoUploadReq.clearCall();
        // Same token refresh as uploadFile on status 424, before the reply is checked.
        if (uploadResponse.getStatusCode() == 424) {
            String freshToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
            if (!TextUtils.isEmpty(freshToken) && !TextUtils.equals(videoUploadReq.getAccessTokenValue(), freshToken)) {
                Logger.info("Galerie.Upload.BaseTask", "response code 424, fresh new token");
                videoUploadReq.setAccessTokenValue(freshToken);
            }
        }
        String responseStr = uploadResponse.toString();
        if (uploadResponse.getBodyString() != null) {
            bodyStr = uploadResponse.getBodyString();
        }
        // An empty body fails with code 16, the same code used when the reply names a different
        // part.
        if (TextUtils.isEmpty(bodyStr)) {
            String errorMsg = "upload part fail, response.body null&& body error message is:" + bodyStr;
            Logger.info("Galerie.Upload.BaseTask", "uploadPart fail, response.body string null, partIndex:" + partIndex + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(16).errorMsg(errorMsg).resCode(uploadResponse.getStatusCode()).resMsg(uploadResponse.getBodyString()).exception(uploadResponse.getReason()).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(Boolean.FALSE, entity);
        }
        try {
            if (!TextUtils.isEmpty(bodyStr)) {
                JSONObject responseJson = new JSONObject(bodyStr);
                if (!videoUploadReq.isSpeedLimited() && this.taskType != UploadFileConstant.UploadTaskType.VIDEO_UPLOAD && this.taskType != UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                    // Plain sessions answer with a list of uploaded part numbers; the part counts
                    // as done only when the list is non-empty and its first entry equals
                    // partIndex. Example: for part 3 a reply list [3] passes and [2, 3] fails.
                    List uploadedParts = JsonUtils.fromJsonArray(responseJson.optString("uploaded_part_num_list"), Integer.class);
                    if (uploadedParts.size() <= 0 || ((Integer) uploadedParts.get(0)).intValue() != partIndex) {
                        String errorMsg = "upload part fail, list error&& body error message is:" + bodyStr;
                        Logger.info("Galerie.Upload.BaseTask", "uploadPart fail, list error, partIndex:" + partIndex + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
                        UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(16).errorMsg(errorMsg).resCode(uploadResponse.getStatusCode()).resMsg(uploadResponse.getBodyString()).exception(uploadResponse.getReason()).url(url).ipReplaced(ipReplaced).build();
                        return new Pair<>(Boolean.FALSE, entity);
                    }
                } else if (responseJson.optInt("uploaded_part_num", -1) != partIndex) {
                    // Other sessions answer with a single uploaded_part_num; a missing field reads
                    // as -1 and so never matches the index, which uploadBody numbers from 1.
                    String errorMsg = "upload part fail, part index error&& body error message is:" + bodyStr;
                    Logger.info("Galerie.Upload.BaseTask", "uploadPart fail, part index error, partIndex:" + partIndex + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
                    UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(16).errorMsg(errorMsg).resCode(uploadResponse.getStatusCode()).resMsg(uploadResponse.getBodyString()).exception(uploadResponse.getReason()).url(url).ipReplaced(ipReplaced).build();
                    return new Pair<>(Boolean.FALSE, entity);
                }
            }
        } catch (JSONException e) {
            String errorMsg = "Big file part JSON_EXCEPTION && body error msg is:" + bodyStr;
            Logger.warn("Galerie.Upload.BaseTask", "uploadPart.json error:" + e.getMessage() + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg(errorMsg).resCode(uploadResponse.getStatusCode()).resMsg(uploadResponse.getBodyString()).exception(e).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(Boolean.FALSE, entity);
        }
        Logger.infoFormat("Galerie.Upload.BaseTask", "uploadPart success, partIndex: %d", partIndex);
        return new Pair<>(Boolean.TRUE, this.successEntity);
    }

    /**
     * Opens a multipart session and, on success, goes straight on to upload the body.
     * prepareRequest runs before the request headers are read. The reply gives either a success
     * flag (plain sessions) or a sign, stored as the device id that uploadPart and completeUpload
     * send later. For cdn-sign requests the breakpoint state is reset for the new session. The
     * result is whatever initPipelineUpload or uploadBody returns; failures here use code 8, 18, 7
     * or 15.
     */
    @NonNull
    Pair<String, UploadErrorEntity> initUpload(@NonNull VideoUploadReq videoUploadReq) {
        String filePath = videoUploadReq.getFilePath();
        String host = UploadUrlUtils.resolveHost(videoUploadReq, videoUploadReq.getUploadHost());
        videoUploadReq.prepareRequest();
        Map<String, String> reqHeaders = videoUploadReq.getHeaders();
        JSONObject requestBody = new JSONObject();
        String sign = "";
        try {
            // Body by mode: speed-limited sessions send bucket_tag with the media type; plain
            // sessions send upload_sign (the object key) with the media type; video sessions send
            // sign, create_media and a fixed video/mp4 content type.
            if (videoUploadReq.isSpeedLimited()) {
                requestBody.put("bucket_tag", videoUploadReq.getBucketTag());
                requestBody.put("content_type", videoUploadReq.getMediaType());
            } else if (this.taskType != UploadFileConstant.UploadTaskType.VIDEO_UPLOAD && this.taskType != UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                requestBody.put("upload_sign", videoUploadReq.getObjectKey());
                requestBody.put("content_type", videoUploadReq.getMediaType());
            } else {
                // Same quick-upload fields as uploadFile, added only for parallel-mode requests
                // with a getOssBucket value.
                if (videoUploadReq.isParallelMode() && !TextUtils.isEmpty(videoUploadReq.getOssBucket())) {
                    requestBody.put("enable_quick_upload", "true");
                    requestBody.put("quick_upload_md5", videoUploadReq.getOssBucket());
                    requestBody.put("quick_upload_crc64", String.valueOf(videoUploadReq.getOssOffset()));
                }
                requestBody.put("sign", videoUploadReq.getObjectKey());
                requestBody.put("create_media", "true");
                requestBody.put("content_type", "video/mp4");
                if (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                    // Pipeline sessions add boost_handling_type as a string, using the boost
                    // type's value or 1 when no boost type is set.
                    requestBody.put("boost_handling_type", "" + (videoUploadReq.getBoostType() != null ? videoUploadReq.getBoostType().getValue() : 1));
                }
            }
            // The upload region wins as file_name; without one, pipeline sessions send no
            // file_name at all, while the others send the last path segment.
            if (!TextUtils.isEmpty(videoUploadReq.getUploadRegion())) {
                requestBody.put("file_name", videoUploadReq.getUploadRegion());
            } else if (this.taskType != UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                requestBody.put("file_name", filePath.substring(filePath.lastIndexOf("/") + 1));
            }
            Pair bizParam = RequestUtil.getBizParam(videoUploadReq, this.taskType);
            if (bizParam != null) {
                requestBody.put((String) bizParam.first, bizParam.second);
            }
            if (!MapUtils.isEmpty(videoUploadReq.getExtraInfo())) {
                JSONObject extInfo = new JSONObject();
                for (String key : videoUploadReq.getExtraInfo().keySet()) {
                    extInfo.put(key, videoUploadReq.getExtraInfo().get(key));
                }
                // ext_info is nested here as a JSON object rather than sent as a string field.
                requestBody.put("ext_info", extInfo);
            }
        } catch (JSONException e) {
            Logger.errorFormat("Galerie.Upload.BaseTask", "splitUpload JsonException: %s , return", e.getMessage());
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg("Big File Init JSON_EXCEPTION").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).exception(e).build();
            return new Pair<>(null, entity);
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("access-control-request-method", "POST");
        // Video sessions get no JSON content-type entry here; the caller's headers, copied next,
        // can replace any of these entries.
        if (this.taskType != UploadFileConstant.UploadTaskType.VIDEO_UPLOAD && this.taskType != UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
            headers.put("content-type", "application/json");
        }
        if (videoUploadReq.isSpeedLimited()) {
            headers.put("AccessToken", videoUploadReq.getAccessTokenValue());
        }
        if (reqHeaders != null && !reqHeaders.isEmpty()) {
            for (String key : reqHeaders.keySet()) {
                headers.put(key, reqHeaders.get(key));
            }
        }
        String rawUrl = UploadUrlUtils.getInitUrl(videoUploadReq, this.taskType);
        String ipHost = UploadUrlUtils.replaceHost(getHostHeaders(), host);
        boolean ipReplaced;
        // Same host swap rule as completeUpload, without the isEnableVerify exception used by the
        // part and file uploads.
        if (isHostSupported(videoUploadReq.getRetryCount()) && !TextUtils.equals(host, ipHost)) {
            headers.put("Host", host);
            rawUrl = UploadUrlUtils.buildInitUrl(ipHost, videoUploadReq, this.taskType);
            ipReplaced = true;
        } else {
            ipReplaced = false;
        }
        String url = RequestUtil.appendCommonParams(rawUrl, videoUploadReq);
        Logger.infoFormat("Galerie.Upload.BaseTask", "uploadInitUrl: %s, uploadInitBody: %s, uploadInitHeaders: %s", url, requestBody.toString(), headers.toString());
        QuickResult result = null;
        String responseStr = "";
        String bodyStr = "";
        boolean success = false;
        try {
            QuickCall call = QuickCall.newBuilder(url).setHeaders(headers).setJsonBody(requestBody.toString()).build();
            if (videoUploadReq.isCancelled()) {
                UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(18).errorMsg("task canceled before execute").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).url(url).ipReplaced(ipReplaced).build();
                return new Pair<>(null, entity);
            }
            videoUploadReq.setQuickCall(call);
            Logger.info("Galerie.Upload.BaseTask", "current call type is:" + videoUploadReq.requestType);
            result = call.execute(Response.class);
            Response response = result == null ? null : (Response) result.getBody();
            responseStr = response != null ? response.toString() : "";
            bodyStr = response != null && response.body() != null ? response.body().string() : "";
            Logger.infoFormat("Galerie.Upload.BaseTask", "splitInit response string: %s, response body string: %s", responseStr, bodyStr);
            if (!TextUtils.isEmpty(bodyStr)) {
                JSONObject responseJson = new JSONObject(bodyStr);
                // Plain sessions succeed on success being true; other sessions succeed on a
                // non-empty sign, which is stored as the device id even when it is empty.
                if (!videoUploadReq.isSpeedLimited() && this.taskType != UploadFileConstant.UploadTaskType.VIDEO_UPLOAD && this.taskType != UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                    success = responseJson.optBoolean("success", false);
                } else {
                    sign = responseJson.optString("sign", "");
                    videoUploadReq.setDeviceId(sign);
                    success = false;
                }
            }
        } catch (IOException e) {
            String errorMsg = "Big File IO exception && error msg is:" + e.toString();
            Logger.warn("Galerie.Upload.BaseTask", "uploadInit throw IOException:" + e.getMessage() + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(7).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).exception(e).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        } catch (JSONException e) {
            String errorMsg = "Big File JSON exception because of analyze response failed && error message is:" + e.toString();
            Logger.warn("Galerie.Upload.BaseTask", "splitInit parse response throw JSON exception: " + e.getMessage() + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).exception(e).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        } finally {
            videoUploadReq.clearCall();
        }
        // Passes when either the flag was true or a sign arrived; an empty or absent body leaves
        // both unset and fails with code 15.
        if (!success && TextUtils.isEmpty(sign)) {
            String errorMsg = "BIG_INIT_FAIL, splitUpload response tell upload fail && body error message is:" + bodyStr;
            Logger.info("Galerie.Upload.BaseTask", "splitInit response fail && response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(15).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        }
        // For cdn-sign requests the multipart state is reset to describe this new session: sign id
        // from the device id, the current time, part number 0 and an empty part set, plus file
        // size, modification time and a parallel flag from isCompressed and the parallel config.
        // With part number 0 the serial skip in uploadBody skips nothing until parts are saved
        // again.
        if (videoUploadReq.isCdnSign()) {
            Logger.infoFormat("Galerie.Upload.BaseTask", "upload init breakPoint :%s", videoUploadReq.getPartTag());
            MultipartUploadState multipartState = videoUploadReq.getMultipartState();
            // An empty upload host leaves whatever host the state already held.
            if (!TextUtils.isEmpty(videoUploadReq.getUploadHost())) {
                multipartState.setUploadHost(videoUploadReq.getUploadHost());
            }
            multipartState.setSignId(videoUploadReq.getDeviceId());
            multipartState.setSignTime(System.currentTimeMillis());
            multipartState.setParallel(videoUploadReq.isCompressed() && isParallelEnabled());
            multipartState.setPartNum(0);
            multipartState.setPartSet(new CopyOnWriteArraySet<>());
            multipartState.setFileSize(videoUploadReq.getUploadSize());
            multipartState.setLastModified(new File(videoUploadReq.getFilePath()).lastModified());
        }
        Logger.info("Galerie.Upload.BaseTask", "upload init success");
        // Pipeline sessions hand over to initPipelineUpload; every other task type uploads its
        // parts through uploadBody.
        if (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
            return initPipelineUpload(videoUploadReq);
        }
        return uploadBody(videoUploadReq);
    }

    /**
     * Default for task types without pipeline support: returns a null URL paired with the shared
     * success entity; a subclass that supports pipelines replaces it.
     */
    Pair<String, UploadErrorEntity> initPipelineUpload(@NonNull VideoUploadReq videoUploadReq) {
        Logger.info("Galerie.Upload.BaseTask", "you must override this method if you want to enable pipeline");
        return new Pair<>(null, this.successEntity);
    }

    /**
     * Asks the server to create the upload from checksums alone, with no file data in the request.
     * The body carries the object key as sign, the getOssBucket value as quick_upload_md5 and the
     * getOssOffset value as quick_upload_crc64, plus the same file_name and biz rules as
     * initUpload and extra_params for video tasks. A reply with a URL stores it as session id and
     * its vid as upload key; failures use code 8, 18, 12, 7 or 13.
     */
    @NonNull
    Pair<String, UploadErrorEntity> quickUpload(@NonNull VideoUploadReq videoUploadReq) {
        Logger.info("Galerie.Upload.BaseTask", "try quick upload start");
        String filePath = videoUploadReq.getFilePath();
        String host = UploadUrlUtils.resolveHost(videoUploadReq, videoUploadReq.getUploadHost());
        Map<String, String> reqHeaders = videoUploadReq.getHeaders();
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("sign", videoUploadReq.getObjectKey());
            requestBody.put("quick_upload_md5", videoUploadReq.getOssBucket());
            requestBody.put("quick_upload_crc64", videoUploadReq.getOssOffset());
            requestBody.put("create_media", true);
            requestBody.put("content_type", videoUploadReq.getMediaType());
            if (!TextUtils.isEmpty(videoUploadReq.getUploadRegion())) {
                requestBody.put("file_name", videoUploadReq.getUploadRegion());
            } else if (this.taskType != UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
                requestBody.put("file_name", filePath.substring(filePath.lastIndexOf("/") + 1));
            }
            Pair bizParam = RequestUtil.getBizParam(videoUploadReq, this.taskType);
            if (bizParam != null) {
                requestBody.put((String) bizParam.first, bizParam.second);
            }
            if ((this.taskType == UploadFileConstant.UploadTaskType.VIDEO_UPLOAD) || (this.taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD)) {
                JSONObject extraParams = new JSONObject();
                Map<String, String> extraHeaders = videoUploadReq.getExtraHeaders();
                if (extraHeaders != null && extraHeaders.entrySet() != null) {
                    for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
                        extraParams.put(entry.getKey(), entry.getValue());
                    }
                    requestBody.put("extra_params", extraParams);
                }
            }
        } catch (JSONException e) {
            Logger.errorFormat("Galerie.Upload.BaseTask", "quickUpload JsonException: %s , return", e.getMessage());
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg("Quick Upload JSON_EXCEPTION").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).exception(e).build();
            return new Pair<>(null, entity);
        }
        // Fixed headers come first, so the request's own headers can replace any of them,
        // including the content type.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("access-control-request-method", "POST");
        headers.put("Content-Type", "application/json;charset=UTF-8");
        headers.put("Referer", "Android");
        if (reqHeaders != null && !reqHeaders.isEmpty()) {
            for (String key : reqHeaders.keySet()) {
                headers.put(key, reqHeaders.get(key));
            }
        }
        String rawUrl = UploadUrlUtils.getQuickUploadUrl(videoUploadReq);
        String ipHost = UploadUrlUtils.replaceHost(getHostHeaders(), host);
        boolean ipReplaced;
        // Same host swap rule as initUpload; the IP URL is built from the IP host alone.
        if (isHostSupported(videoUploadReq.getRetryCount()) && !TextUtils.equals(host, ipHost)) {
            headers.put("Host", host);
            rawUrl = UploadUrlUtils.buildQuickUploadUrl(ipHost);
            ipReplaced = true;
        } else {
            ipReplaced = false;
        }
        String url = RequestUtil.appendCommonParams(rawUrl, videoUploadReq);
        Logger.infoFormat("Galerie.Upload.BaseTask", "quickUploadUrl: %s, quickUploadBody: %s,quickUploadHeaders: %s", url, requestBody.toString(), headers.toString());
        QuickResult result = null;
        String responseStr = "";
        String bodyStr = "";
        String downloadUrl = "";
        try {
            QuickCall call = QuickCall.newBuilder(url).setHeaders(headers).setJsonBody(requestBody.toString()).build();
            if (videoUploadReq.isCancelled()) {
                UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(18).errorMsg("task canceled before execute").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).url(url).ipReplaced(ipReplaced).build();
                return new Pair<>(null, entity);
            }
            videoUploadReq.setQuickCall(call);
            Logger.info("Galerie.Upload.BaseTask", "current call type is:" + videoUploadReq.requestType);
            result = call.execute(Response.class);
            Response response = result == null ? null : (Response) result.getBody();
            responseStr = response != null ? response.toString() : "";
            if (response != null && response.body() != null) {
                bodyStr = response.body().string();
            }
            Logger.infoFormat("Galerie.Upload.BaseTask", "quickUpload response string: %s, response body string: %s\uff0c errorBody string:%s", responseStr, bodyStr, result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage());
            // An empty body fails here with code 12 inside the try, so the finally block still
            // clears the registered call.
            if (TextUtils.isEmpty(bodyStr)) {
                String errorMsg = "QuickUpload No Response Body && body error message is:" + bodyStr;
                Logger.info("Galerie.Upload.BaseTask", "upload responseBody is null && response string is:" + responseStr);
                UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(12).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).url(url).ipReplaced(ipReplaced).build();
                return new Pair<>(null, entity);
            }
            JSONObject responseJson = new JSONObject(bodyStr);
            downloadUrl = responseJson.optString("url");
            String vid = responseJson.optString("vid");
            // URL and vid are stored even when empty; the empty-URL check runs only after the call
            // is cleared.
            videoUploadReq.setSessionId(downloadUrl);
            videoUploadReq.setUploadKey(vid);
        } catch (IOException e) {
            String errorMsg = "QuickUpload IO exception && error msg is:" + e.toString();
            Logger.warn("Galerie.Upload.BaseTask", "QuickUpload throw IOException:" + e.getMessage() + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(7).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).exception(e).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        } catch (JSONException e) {
            String errorMsg = "QuickUpload JSON exception because of analyze response failed && error message is:" + e.toString();
            Logger.warn("Galerie.Upload.BaseTask", "QuickUpload parse response throw JSON exception: " + e.getMessage() + "&& response is:" + responseStr + "&& response body string is:" + bodyStr);
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(8).errorMsg(errorMsg).resCode(result == null ? UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue() : result.getCode()).resMsg(result == null ? UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue() : result.getMessage()).exception(e).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        } finally {
            videoUploadReq.clearCall();
        }
        if (TextUtils.isEmpty(downloadUrl)) {
            String errorMsg = "QuickUpload No Response Body Url && error message is:" + bodyStr;
            Logger.info("Galerie.Upload.BaseTask", "upload responseBody url is null && response string is:" + responseStr + "errorBody: " + result.getMessage());
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(13).errorMsg(errorMsg).resCode(result.getCode()).resMsg(result.getMessage()).url(url).ipReplaced(ipReplaced).build();
            return new Pair<>(null, entity);
        }
        notifyProgress(videoUploadReq.getUploadSize(), videoUploadReq.getUploadSize(), videoUploadReq, true);
        // Success uses the default result code rather than the server's, unlike completeUpload and
        // uploadFile.
        UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(0).errorMsg("Quick Upload success").resCode(UploadErrorEntity.CustomResCode.DEFAULT_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.DEFAULT_RES_MSG.getValue()).url(url).ipReplaced(ipReplaced).build();
        return new Pair<>(downloadUrl, entity);
    }

    /**
     * Uploads every part of the file after initUpload and then calls completeUpload. It opens one
     * stream over the file and either hands it to parallel workers coordinated by
     * ParallelUploadManager and a latch, or reads it part by part and sends each part through
     * uploadPart with retries. Breakpoint data lets the serial path skip parts already recorded.
     * Once opened, the stream is closed on every path when the parts are done or have failed.
     */
    @NonNull
    Pair<String, UploadErrorEntity> uploadBody(@NonNull VideoUploadReq videoUploadReq) {
        videoUploadReq.getSliceInfo();
        String filePath = videoUploadReq.getFilePath();
        File file = new File(filePath);
        long length = file.length();
        String fileName;
        if (!TextUtils.isEmpty(videoUploadReq.getUploadRegion())) {
            fileName = videoUploadReq.getUploadRegion();
        } else {
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        // Ceiling division. Example: partSize 1,048,576 and a 2,500,000-byte file give 2,499,999 /
        // 1,048,576 = 2, plus 1, so 3 parts; exactly 2,097,152 bytes gives 1 + 1 = 2 parts. The
        // count is stored with setPipelineIndex and passed to uploadPart, where plain sessions
        // send it as total_part_num.
        int partCount = (int) ((length - 1L) / partSize + 1L);
        videoUploadReq.setPipelineIndex(partCount);
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // A file that cannot be opened fails with code 1 before any part is sent.
            String errorMsg = "file not found," + e.toString();
            Logger.errorFormat("Galerie.Upload.BaseTask", "uploadBody, file not found exception: %s , return", e.getMessage());
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(1).errorMsg(errorMsg).resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).exception(e).build();
            return new Pair<>(null, entity);
        }
        // Parallel upload needs a compressed request, no speed limit, the config switch and a free
        // permit; tryAcquire is evaluated last, so a permit is taken only when the other three
        // pass, and it is released in the finally below.
        boolean parallel = videoUploadReq.isCompressed() && videoUploadReq.getSpeedLimitKB() <= 0L && isParallelEnabled() && GalerieThreadManager.getInstance().tryAcquire();
        Logger.infoFormat("Galerie.Upload.BaseTask", "isRunParallelPartTask: %b", parallel);
        if (parallel) {
            Logger.infoFormat("Galerie.Upload.BaseTask", "parallel, uploadBody.start, partNum: %s", partCount);
            // The single-count latch is what this thread waits on below; the manager is stored in
            // getPartResults under the current retry count, one entry per attempt.
            videoUploadReq.setLatch(new CountDownLatch(1));
            int retryCount = videoUploadReq.getRetryCount();
            ParallelUploadManager parallelUploadManager = new ParallelUploadManager(videoUploadReq, fileInputStream, this.taskType, partSize);
            videoUploadReq.getPartResults().put(retryCount, parallelUploadManager);
            videoUploadReq.setSigned(true);
            // At most three workers are started, fewer when the file has fewer parts; e.g. a
            // 2-part file starts 2.
            int workerCount = Math.min(partCount, 3);
            for (int i = 0; i < workerCount; i++) {
                ParallelPartTask partTask = new ParallelPartTask(videoUploadReq, parallelUploadManager, this.taskType);
                GalerieThreadManager.getInstance().executeParallelPartTask(partTask);
            }
            try {
                // Waits up to 3,600,000 ms (one hour); a timeout is turned into an exception so
                // timeout and interruption share one path, where all calls are cancelled and code
                // 25 is returned.
                if (!videoUploadReq.getLatch().await(3600000L, TimeUnit.MILLISECONDS)) {
                    throw new Exception("latch wait too long");
                }
            } catch (Exception e) {
                videoUploadReq.cancelAll();
                Logger.infoFormat("Galerie.Upload.BaseTask", "latch exception", e.toString());
                UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(25).errorMsg("parallel latch exception").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).exception(e).build();
                return new Pair<>(null, entity);
            } finally {
                // The permit is released and the shared stream closed whether or not the wait
                // succeeded; a close failure is ignored.
                try {
                    GalerieThreadManager.getInstance().release();
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
            Logger.info("Galerie.Upload.BaseTask", "parallel uploadBody end, count down");
            // Only a failure that carries an error entity stops here; otherwise the session is
            // completed.
            if (parallelUploadManager.isFailed() && parallelUploadManager.getErrorEntity() != null) {
                Logger.info("Galerie.Upload.BaseTask", "parallel uploadBody failed, return error");
                return new Pair<>(null, parallelUploadManager.getErrorEntity());
            }
            Logger.info("Galerie.Upload.BaseTask", "parallel uploadBody success, just complete");
            return completeUpload(videoUploadReq);
        }
        try {
            Logger.infoFormat("Galerie.Upload.BaseTask", "no parallel, uploadBody.start, partNum: %s", partCount);
            long uploaded = 0L;
            for (int i = 0; i < partCount; i++) {
                // A fresh buffer is used each round, and a short final read is trimmed with
                // Arrays.copyOf so the last part is sent at its real length. Example: 2,500,000
                // bytes in 1,048,576-byte parts leaves a third read of 402,848 bytes.
                byte[] partData = new byte[partSize];
                int read = fileInputStream.read(partData, 0, partSize);
                if (read > 0 && read != partSize) {
                    partData = Arrays.copyOf(partData, read);
                }
                Logger.infoFormat("Galerie.Upload.BaseTask", "buffer length: %d", partData.length);
                int partIndex = i + 1;
                // parts already recorded by the break point are skipped
                if (videoUploadReq.isUploadStarted() && videoUploadReq.getMultipartState().getPartNum() >= partIndex) {
                    // Skipped parts still count: their bytes go into the running total for
                    // progress and are passed to addBytesSent, so the reported progress picks up
                    // where the earlier session stopped.
                    long readLength = read;
                    uploaded += readLength;
                    notifyProgress(uploaded, length, videoUploadReq, false);
                    videoUploadReq.addBytesSent(readLength);
                    Logger.infoFormat("Galerie.Upload.BaseTask", "serial use break point, skip part:%d", partIndex);
                    continue;
                }
                Pair<Boolean, UploadErrorEntity> partResult;
                // The same part is resent until it succeeds; the loop gives up when the request's
                // attempt count reaches getBigPartMaxRetryCount or the request is cancelled. The
                // count lives on the request and this loop never resets it between parts, so all
                // parts share one retry budget.
                for (partResult = uploadPart(partData, fileName, partIndex, videoUploadReq, partCount); !partResult.first; partResult = uploadPart(partData, fileName, partIndex, videoUploadReq, partCount)) {
                    if (videoUploadReq.getAttemptCount() >= videoUploadReq.getBigPartMaxRetryCount() || videoUploadReq.isCancelled()) {
                        Logger.warn("Galerie.Upload.BaseTask", "uploadBody fail, return.");
                        return new Pair<>(null, partResult.second);
                    }
                    videoUploadReq.incrementAttempt();
                    Logger.info("Galerie.Upload.BaseTask", "big part retry count is:" + videoUploadReq.getAttemptCount());
                }
                // After each acknowledged part, cdn-sign requests save the part number to the
                // breakpoint store, which is the value a later run compares in the skip check
                // above.
                if (videoUploadReq.isCdnSign()) {
                    videoUploadReq.getMultipartState().setPartNum(partIndex);
                    BreakPointStore.getInstance().save(videoUploadReq.getPartTag(), videoUploadReq.getMultipartState());
                }
                // Tracks the bytes covered so far, the base a later skipped part adds to when
                // reporting progress.
                uploaded += (long) read;
            }
        } catch (IOException e) {
            // A read failure ends the serial upload with code 7; the finally block still closes
            // the stream.
            String errorMsg = "Big File BodyUpload IO_EXCEPTION && error msg is:" + e.toString();
            Logger.errorFormat("Galerie.Upload.BaseTask", "uploadBody throw IOException: %s , return.", e.getMessage());
            UploadErrorEntity entity = UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(7).errorMsg(errorMsg).resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue()).exception(e).build();
            return new Pair<>(null, entity);
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException ignored) {
            }
        }
        Logger.info("Galerie.Upload.BaseTask", "uploadBody.success");
        // Reached only when every part was acknowledged or skipped.
        return completeUpload(videoUploadReq);
    }

    /**
     * These accessors read UploadConfig on every call, so a config change is seen by the next
     * step; being package-private and non-final, they can be replaced by a subclass.
     */
    Map<String, List<String>> getTokenHeaders() {
        return UploadConfig.getInstance().getBreakPointTagMap();
    }

    Map<String, List<String>> getSignHeaders() {
        return UploadConfig.getInstance().getExcludeExifMap();
    }

    Map<String, List<String>> getCookieHeaders() {
        return UploadConfig.getInstance().getMultiPointTagMap();
    }

    /**
     * The replace-IP map given to UploadUrlUtils.replaceHost, and to buildUploadUrl, at every host
     * swap in this class.
     */
    Map<String, List<String>> getHostHeaders() {
        return UploadConfig.getInstance().getReplaceIpMap();
    }

    /**
     * IpStrategy decides from the retry count whether an IP host may be tried; every host swap in
     * this class except the one in fetchSignature asks it first.
     */
    boolean isHostSupported(int retryCount) {
        return IpStrategy.getInstance().shouldUseIp(retryCount);
    }

    boolean isQuickUploadEnabled() {
        return UploadConfig.getInstance().isBreakPointEnabled();
    }

    boolean isResumeEnabled() {
        return UploadConfig.getInstance().isMultiPointEnabled();
    }

    /**
     * Read by uploadBody when choosing parallel mode and by initUpload for the breakpoint state's
     * parallel flag.
     */
    boolean isParallelEnabled() {
        return UploadConfig.getInstance().isUploadParallelEnabled();
    }

    boolean isSerialEnabled() {
        return UploadConfig.getInstance().isExifCheckEnabled();
    }

    /**
     * Checks a request before upload and returns null when it may proceed, otherwise the entity
     * for the first rule that failed. With checkFile the file must have a non-empty path (1),
     * exist (1), be longer than 0 bytes (2) and be readable (3); media type (10) and bucket tag
     * (24) are checked either way. These entities carry no resMsg or url.
     */
    UploadErrorEntity validateTask(@NonNull BaseUploadReq baseUploadReq, boolean checkFile) {
        if (checkFile) {
            String filePath = baseUploadReq.getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                Logger.info("Galerie.Upload.BaseTask", "filepath empty");
                return UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(1).errorMsg("filepath empty").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).build();
            }
            File file = new File(filePath);
            if (!file.exists()) {
                Logger.info("Galerie.Upload.BaseTask", "file not exist");
                return UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(1).errorMsg("file not exist").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).build();
            }
            if (file.length() <= 0L) {
                Logger.info("Galerie.Upload.BaseTask", "file empty");
                return UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(2).errorMsg("file empty").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).build();
            }
            if (!file.canRead()) {
                Logger.info("Galerie.Upload.BaseTask", "file unread");
                return UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(3).errorMsg("file unread").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).build();
            }
        }
        // Runs whether or not checkFile is set, so every request needs a media type and a bucket
        // tag.
        if (TextUtils.isEmpty(baseUploadReq.getMediaType())) {
            Logger.info("Galerie.Upload.BaseTask", "mediaType unknown");
            return UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(10).errorMsg("mediaType unknown").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).build();
        }
        if (TextUtils.isEmpty(baseUploadReq.getBucketTag())) {
            Logger.info("Galerie.Upload.BaseTask", "no bucketTag");
            return UploadErrorEntity.ErrorEntityBuilder.newBuilder().errorCode(24).errorMsg("no bucketTag").resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue()).build();
        }
        if ("10".equals(baseUploadReq.getAppId()) && !baseUploadReq.hasLocalPath()) {
            baseUploadReq.getUploadResult();
        }
        return null;
    }
}
