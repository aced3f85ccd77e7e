/*
 * Runs one synchronous multipart upload over OkHttp and turns the outcome into an UploadResponse.
 * execute takes the media type from the request's getHost value and asks buildRequest for a POST.
 * In that POST the file part may be throttled by SpeedLimitRequestBody, and the whole body is
 * wrapped with the progress listener. execute then runs the request, maps the response in
 * buildResult, and passes each outcome to reportUploadDetail with a scene code. cancel acts on the
 * Call that execute stores.
 */
package upload;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.exp.ExpConfigManager;
import app.upload2.UploadRequest;
import app.upload2.UploadResponse;
import log.Logger;
import net.selreria.SpeedLimitClient;
import track.EventTracker;
import xmg.mobilebase.common.factory.network.NetworkCall;
import xmg.mobilebase.common.factory.network.ProgressListener;
import xmg.mobilebase.common.upload.factory.network.ResponseCode;

class UploadCaller implements NetworkCall<UploadResponse> {

    private final UploadRequest request;

    /**
     * Per-call options; only the speedLimit key is read, in buildRequest.
     */
    private Map<String, String> options;

    @NonNull private final OkHttpClient client;

    private Call call;

    UploadCaller(@NonNull OkHttpClient client, @NonNull UploadRequest request,
                       @Nullable Map<String, String> options) {
        this.client = client;
        this.request = request;
        this.options = options;
    }

    @NonNull
    @Override
    public UploadResponse execute(@Nullable ProgressListener listener) {
        UploadResponse result;
        // startTime feeds the totalCost value reported for each scene, the early failure included.
        long startTime = System.currentTimeMillis();
        MediaType mediaType = null;
        if (request.getHost() != null) {
            try {
                mediaType = MediaType.parse(request.getHost());
            } catch (Throwable e) {
                Logger.warn("UploadCaller", " execute mediaType has problem %s", e.getMessage());
            }
        }

        // A null or unparsable value leaves mediaType null; no request is sent and the result
        // carries kECLocalInvalidParam, reported as scene 201.
        if (mediaType == null) {
            result = UploadResponse.UploadResponseBuilder.newBuilder().setUrl(request.getUrl())
                    .setErrorCode(ResponseCode.ErrorCode.kECLocalInvalidParam.value())
                    .setReason(new IllegalArgumentException("unknown media type type: " + request.getHost()))
                    .setFilePath(request.getFileName()).build();

           reportUploadDetail(result, 201, System.currentTimeMillis() - startTime, 0,0);
            return result;
        }

        // The tracker is the listener of the wrapped body, and its byte counts are reported after
        // the call returns or fails.
        ProgressTracker progressTracker = new ProgressTracker(listener);
        Request okRequest = buildRequest(mediaType, request, progressTracker);

        call = client.newCall(okRequest);
        try {
            Response okResponse = call.execute();
            result = buildResult(progressTracker.getBytesDone(), okResponse);
            // Closed only after buildResult has read the body into a string.
            okResponse.close();

            reportUploadDetail(result, 203, System.currentTimeMillis() - startTime, progressTracker.getBytesDone(), progressTracker.getTotalBytes());
        } catch (IOException e) {
            // Any IOException from the call, including one thrown while the throttled body is
            // written, becomes kECOther, reported as scene 202.
            result = UploadResponse.UploadResponseBuilder.newBuilder().setUrl(request.getUrl())
                .setFilePath(request.getFilePath())
                .setErrorCode(ResponseCode.ErrorCode.kECOther.value()).setReason(e)
                .setFilePath(request.getFileName()).build();
            reportUploadDetail(result, 202, System.currentTimeMillis() - startTime, progressTracker.getBytesDone(), progressTracker.getTotalBytes());
        }
        return result;
    }


    @Override
    public void cancel() {
        // call stays null until execute creates it, so a cancel before that does nothing.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    @NonNull
    private UploadResponse buildResult(long bytesWritten, @Nullable Response okResponse) {
        if (okResponse == null) {
            return UploadResponse.UploadResponseBuilder.newBuilder().setUrl(request.getUrl())
                    .setErrorCode(ResponseCode.ErrorCode.kECOther.value())
                    .setReason(new NullPointerException("okhttp response is null")).setFilePath(request.getFilePath()).build();
        }

        UploadResponse.UploadResponseBuilder result = UploadResponse.UploadResponseBuilder.newBuilder().setUrl(request.getUrl())
                .setFilePath(request.getFileName());

        Headers okHeaders = okResponse.headers();
        if (okHeaders != null) {
            // Headers.get returns the last value for a name, so a repeated header keeps one value.
            for (String name : okHeaders.names()) {
                result.putHeader(name, okHeaders.get(name));
            }
        }

        result.setStatusCode(okResponse.code());

        int errorCode = ResponseCode.ErrorCode.kECOK.value();
        // Outside 2xx the HTTP status itself becomes the error code, e.g. 404; a 2xx response
        // keeps kECOK.
        if (!okResponse.isSuccessful()) {
            errorCode = okResponse.code();
            result.setReason(new IllegalStateException(
                    "http code:" + okResponse.code() + ", " + okResponse.message()));

        }
        result.setErrorCode(errorCode);
        if (okResponse.body() != null) {
            try {
                result.setBodyString(okResponse.body().string());
            } catch (IOException e) {
                e.printStackTrace();
                // A failed body read changes the error code only of a 2xx response; a non-2xx
                // response keeps its HTTP code.
                if (okResponse.isSuccessful()) {
                    result.setErrorCode(ResponseCode.ErrorCode.kECOther.value()).setReason(e);
                }
            }
        }


        result.setUploadedSize(bytesWritten).
                setTotalCost(okResponse.receivedResponseAtMillis() - okResponse.sentRequestAtMillis());

        return result.build();
    }

    @NonNull
    private Request buildRequest(@Nullable MediaType mediaType, @NonNull UploadRequest request, @Nullable ProgressListener progressListener) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        Map<String, String> formParams = request.getFormParams();
        if (formParams != null) {
            for (Map.Entry<String, String> param : formParams.entrySet()) {
                String key = param.getKey();
                String val = param.getValue();
                // Pairs with an empty key or value are left out of the form.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
                    builder.addFormDataPart(key, val);
                }
            }
        }

        RequestBody saveRequestBody;
        // A non-empty file path sends the file; otherwise the in-memory bytes from getFileBytes
        // are sent.
        if (!TextUtils.isEmpty(request.getFilePath())) {
            if (null != options && null != options.get("speedLimit")) {
                long bytesPerSecond = 0;
                try {
                    // An unparsable value leaves 0, which shouldLimitSpeed rejects, so the plain
                    // body is used.
                    bytesPerSecond = Long.parseLong(options.get("speedLimit"));
                }
                catch (Exception e) {
                    Logger.error("UploadCaller", e.toString());
                }
                // Throttles only when SpeedLimitClient.isSpeedLimitEnabled() returns true and the
                // value is in range; the same value goes to SpeedLimitRequestBody, which
                // multiplies it by 1024.
                saveRequestBody = (SpeedLimitClient.isSpeedLimitEnabled() && shouldLimitSpeed(bytesPerSecond)) ?
                        new SpeedLimitRequestBody(mediaType, new File(request.getFilePath()), bytesPerSecond) :
                        RequestBody.create(mediaType, new File(request.getFilePath()));
            }
            else {
                saveRequestBody = RequestBody.create(mediaType, new File(request.getFilePath()));
            }
        }
        else {
            if (null != options && null != options.get("speedLimit")) {
                long bytesPerSecond = 0;
                try {
                    bytesPerSecond = Long.parseLong(options.get("speedLimit"));
                }
                catch (Exception e) {
                    Logger.error("UploadCaller", e.toString());
                }
                saveRequestBody = (SpeedLimitClient.isSpeedLimitEnabled() && shouldLimitSpeed(bytesPerSecond)) ?
                        new SpeedLimitRequestBody(mediaType, request.getFileBytes(), bytesPerSecond) :
                        RequestBody.create(mediaType, request.getFileBytes());
            }
            else {
                saveRequestBody = RequestBody.create(mediaType, request.getFileBytes());
            }
        }

        builder.addFormDataPart(request.getFormKey(), request.getFileName(), saveRequestBody);

        MultipartBody body = builder.build();
        // Wraps the whole multipart body, form fields included, not only the file part.
        RequestBody requestBody = new ProgressRequestBody(body, progressListener);


        Request.Builder okRequestBuilder = new Request.Builder().url(request.getUrl()).post(requestBody);
        // Request headers are set only when the map is non-empty.
        if (!request.getHeaders().isEmpty()) {
            okRequestBuilder.headers(Headers.of(request.getHeaders()));
        }
        return okRequestBuilder.build();
    }

    public boolean shouldLimitSpeed(long bytesPerSecond) {
        // Accepts 1 through 102399: 50 passes, while 0, negatives and 102400 do not.
        return bytesPerSecond > 0 && bytesPerSecond < 100 * 1024;
    }

    private static String getPathFromUrl(@Nullable String url) {
        String path = "";
        try {
            Uri uri = Uri.parse(url);
            // Returns "" when parsing gives null or throws; if getPath returns null, null is
            // returned.
            if (uri == null) {
                Logger.warn("UploadCaller", "url:%s parse null", url);
                return path;
            }
            path = uri.getPath();
            if (path != null) {
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
            }
        } catch (Throwable e) {
            Logger.warn("UploadCaller", "getPathFromUrl e:%s", e.getMessage());
        }

        return path;
    }

    private void reportUploadDetail(@Nullable UploadResponse uploadResponse,
                                    int scene,
                                    long costTime,
                                    long hasUploadSize,
                                    long totalSize) {
        if (uploadResponse != null) {
            // Nothing is reported for a null response or when this flow-control key is off; true
            // is the default passed to isFlowControl.
            if (!ExpConfigManager.getExpProvider().isFlowControl("ab_enable_report_upload_detail_5330", true)) {
                return;
            }
        } else {
            return;
        }
        {
            String path = getPathFromUrl(uploadResponse.getUrl());
            // A success reports the HTTP status code and a failure the error code, so scenes 201
            // and 202 carry the local codes.
            String resultCode = String.valueOf(uploadResponse.isSuccess() ? uploadResponse.getStatusCode() : uploadResponse.getErrorCode());
            Exception error = uploadResponse.getReason();
            String exceptionName = error != null ? error.getMessage() : "";
            String filePath = uploadResponse.getFilePath();
            long okhttpCost = uploadResponse.getTotalCost();
            // The client's timeouts go into each report next to the measured costs.
            long writeTimeout = this.client.writeTimeoutMillis();
            long readTimeout = this.client.readTimeoutMillis();
            long connectTimeout = this.client.connectTimeoutMillis();

            Map<String, String> tags = new HashMap<>();
            Map<String, String> fields = new HashMap<>();
            Map<String, Long> longValues = new HashMap<>();

            tags.put("path", path); // 请求 path
            tags.put("resultCode", resultCode); // 执行结果返回码
            // Scene values: 201 for an unknown media type, 202 for an IOException during the call,
            // 203 once a response is received.
            tags.put("scene", String.valueOf(scene)); // 执行流程
            // 自定义字段
            fields.put("exception", error != null ? error.getClass().getName() : ""); // 异常类名
            fields.put("exceptionMsg", exceptionName); // 异常信息
            fields.put("filePath", filePath != null ? filePath : ""); // 文件地址

            longValues.put("okhttpCost", okhttpCost); // okhttp 耗时
            longValues.put("totalCost", costTime);
            longValues.put("hasUploadSize", hasUploadSize);
            // Both sizes come from the progress tracker and are 0 for scene 201.
            longValues.put("bodySize", totalSize);
            longValues.put("writeTimeout", writeTimeout);
            longValues.put("readTimeout", readTimeout);
            longValues.put("connectTimeout", connectTimeout);

            EventTracker.getInstance().report(10642L, tags, fields, longValues);
            Logger.info("UploadCaller", "reportToCMTV:tags:%s fileds:%s longValues:%s", tags, fields, longValues);
        }
    }
}
