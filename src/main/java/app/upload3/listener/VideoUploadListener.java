package app.upload3.listener;

import androidx.annotation.NonNull;

import app.upload3.VideoUploadReq;

/**
 * Progress of one file upload (video, pipeline or plain file task). onFinish gets the file's URL,
 * or an error code and message.
 */
public interface VideoUploadListener {
    void onStart(@NonNull VideoUploadReq req);

    void onProgress(long progress, long total, @NonNull VideoUploadReq req);

    void onFinish(int errorCode, String errorMsg, @NonNull VideoUploadReq req, String url);
}
