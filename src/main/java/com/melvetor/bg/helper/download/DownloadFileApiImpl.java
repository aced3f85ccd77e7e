/*
 * Downloads a URL asynchronously with OkHttp, resolving host names through HttpDns, and streams
 * the response body into a file in a directory chosen by type and the public flag. Results reach
 * the caller only through the DownloadCallback. It gets onFailed with a message for a null URL, a
 * transport error, a non-2xx status or an I/O error, and onSuccess with the saved path otherwise.
 * Image downloads also send a media-scanner broadcast for the new file.
 */
package com.melvetor.bg.helper.download;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.melvetor.bg.api.download.DownloadFileApi;
import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.google.auto.service.AutoService;

import download.DownloadCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Okio;
import okio.Sink;

import app.io2.IoUtils;
import xmg.mobilebase.nova.dns.HttpDns;
import xmg.mobilebase.putils.Md5Utils;
import app.config6.AppContext;

@AutoService(DownloadFileApi.class)
public class DownloadFileApiImpl implements DownloadFileApi {
    /**
     * Created once per instance; every download builds a new OkHttpClient but reuses this resolver
     * for its DNS lookups.
     */
    private final HttpDns httpDns;

    private java.lang.String TAG = "DownloadFileApiImpl";

    public DownloadFileApiImpl() {
        httpDns = new HttpDns();
    }

    @Override
    public void downloadFile(String url, String type, boolean isPublic, String newName, DownloadCallback callback) {
        // Only null is rejected here, synchronously on the caller's thread; the callback may be
        // null, so every report below is guarded.
        if (url == null) {
            if (callback != null) {
                callback.onFailed("fileUrl is null");
            }
            return;
        }
        OkHttpClient client = new OkHttpClient().newBuilder()
                .dns(httpDns::lookup).build();
        Request.Builder builder = new Request.Builder()
                .url(url);
        Request request = builder.build();
        Call call = client.newCall(request);
        // enqueue runs the request on OkHttp's dispatcher threads, so both methods below, and the
        // DownloadCallback calls they make, run off the calling thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG,"download failed", e);
                if (callback != null) {
                    callback.onFailed(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Stays true until the body has been fully copied, so the finally block closes the
                // sink when the copy did not complete.
                boolean failed = true;
                Sink sink = null;
                try {
                    if (!response.isSuccessful()) {
                        if (callback != null) {
                            callback.onFailed("failed httpCode =" + response.code());
                        }
                        return;
                    }
                    // A non-empty newName is used as given; otherwise the name is the MD5 of the
                    // current time in milliseconds followed by the extension DirUtil maps the type
                    // to.
                    String fileName =(TextUtils.isEmpty(newName) ? Md5Utils.md5Of(String.valueOf(System.currentTimeMillis()))+DirUtil.getExtension(type): newName);
                    File file = new File(DirUtil.getDir(type,isPublic),fileName);
                    sink = Okio.sink(file);
                    // readAll copies the whole body into the file before returning, so onSuccess
                    // below is reached only with a complete file.
                    response.body().source().readAll(sink);
                    failed = false;
                    // Closed before onSuccess so the written data is flushed by the time the
                    // caller opens the path.
                    sink.close();
                    if (callback != null) {
                        callback.onSuccess(file.getPath());
                    }
                    //Notify the album callback of saving images
                    if ("image".equals(type)) {
                            // Only type "image" is announced to the media scanner, using a file
                            // URI for the path just written.
                            Uri uri = Uri.fromFile(file);
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(uri);
                            AppContext.getContext().sendBroadcast(intent);
                    }

                } catch (IOException e) {
                    Log.e(TAG,"download file failed", e);
                    if (callback != null) {
                        callback.onFailed(e.getMessage());
                    }
                } finally {
                    // The response is closed on every path, including the early return for an
                    // unsuccessful status.
                    IoUtils.closeQuietly(response);
                    if (failed) {
                        IoUtils.closeQuietly(sink);
                    }
                }
            }
        });
    }
}
