package xmg.mobilebase.apm.crash.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import apm.info.CommonInfo;
import app.monitor.MonitorCallback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import xmg.mobilebase.apm.common.ApmLog;

/**
 * Posts APM JSON to the APM server: crash and caught-error reports to CommonInfo's upload url,
 * frame statistics to its report url. A 2xx answer is success; any other code, or no answer,
 * is a failure with that code (0 when there was no answer).
 */
public class CrashUploader {
    private static final String TAG = "Papm.CrashUploader";
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private static volatile OkHttpClient client;

    @NonNull
    private static OkHttpClient client() {
        if (client == null) {
            synchronized (CrashUploader.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return client;
    }

    /**
     * Uploads on the calling thread; the callback hears release() on success and report(code,
     * message) on failure.
     */
    public static void upload(@NonNull JSONObject json, @Nullable MonitorCallback callback) {
        String url = CommonInfo.getInstance().getUploadUrl();
        int code = 0;
        String message;
        try {
            Response response = post(url, json.toString());
            code = response.code();
            ResponseBody body = response.body();
            message = body != null ? body.string() : "";
            response.close();
            if (response.isSuccessful()) {
                ApmLog.info(TAG, "upload success, code: " + code);
                if (callback != null) {
                    callback.release();
                }
                return;
            }
        } catch (Exception e) {
            message = String.valueOf(e.getMessage());
        }
        ApmLog.warn(TAG, "upload failed, code: " + code + " message: " + message);
        if (callback != null) {
            callback.report(code, message);
        }
    }

    /**
     * Reports on the calling thread; a failure throws.
     */
    public static void upload(@NonNull String json) throws IOException {
        Response response = post(CommonInfo.getInstance().getReportUrl(), json);
        int code = response.code();
        response.close();
        if (code < 200 || code >= 300) {
            throw new IOException("report failed, code: " + code);
        }
    }

    @NonNull
    private static Response post(@Nullable String url, @NonNull String body) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException("no apm url");
        }
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build();
        return client().newCall(request).execute();
    }
}
