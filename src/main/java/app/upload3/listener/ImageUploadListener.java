package app.upload3.listener;

import androidx.annotation.NonNull;

import app.upload3.ByteArrayUploadReq;
import app.upload3.ImageUploadResponse;

/**
 * Progress of one image upload from bytes. onFinish gets the upload's response, or an error code
 * and message.
 */
public interface ImageUploadListener {
    void onStart(@NonNull ByteArrayUploadReq req);

    void onProgress(long progress, long total, @NonNull ByteArrayUploadReq req);

    void onFinish(int errorCode, String errorMsg, @NonNull ByteArrayUploadReq req, ImageUploadResponse response);
}
