package cmd.config;

import androidx.annotation.NonNull;

import java.io.File;

import app.upload3.VideoUploadReq;
import app.upload3.listener.VideoUploadListener;
import log.Logger;
import xmg.mobilebase.common.upload.task.GalerieService;

/**
 * Uploads a diagnostic file (e.g. a scan image) in the background through the Galerie upload
 * service; the tag names the bucket and business it is filed under. The outcome is only logged.
 */
public final class UploadUtil {

    private static final String TAG = "UploadUtil";

    private UploadUtil() {
    }

    public static void uploadFile(@NonNull final String tag, @NonNull File file) {
        VideoUploadReq req = VideoUploadReq.VideoUploadReqBuilder.builder()
                .withFilePath(file.getAbsolutePath())
                .withBucketTag(tag)
                .withBusiness(tag)
                .withSliceInfo(new VideoUploadListener() {
                    @Override
                    public void onStart(@NonNull VideoUploadReq req) {
                        Logger.i(TAG, "upload start, tag=%s", tag);
                    }

                    @Override
                    public void onProgress(long progress, long total, @NonNull VideoUploadReq req) {
                    }

                    @Override
                    public void onFinish(int errorCode, String errorMsg, @NonNull VideoUploadReq req, String url) {
                        Logger.i(TAG, "upload finish, tag=%s, errorCode=%d, errorMsg=%s, url=%s", tag, errorCode, errorMsg, url);
                    }
                }).build();
        GalerieService.getInstance().asyncUpload(req);
    }
}
