/*
 * Dispatches upload and cancel requests to the concrete task singletons. Async methods wrap the
 * work in a Runnable, store it on the request's progressListener field and hand it to
 * GalerieThreadManager; the Runnable skips the upload if the request was cancelled before it
 * started. Every upload path, sync or async, first copies the upload and signature hosts from the
 * current HostProvider into the request's ApplicationHostEntity when a provider exists, then calls
 * FileUploadTask, VideoUploadTask, VideoPipelineUploadTask or ImageUploadTask. Cancelling reports
 * a finish with error code 18 and then marks the request cancelled.
 */
package xmg.mobilebase.common.upload.task;

import androidx.annotation.NonNull;

import app.upload4.GalerieThreadManager;
import app.upload4.UploadConfig;
import log.Logger;
import app.upload3.ApplicationHostEntity;
import app.upload3.BaseUploadReq;
import app.upload3.ByteArrayUploadReq;
import app.upload3.ImageUploadResponse;
import app.upload3.VideoUploadReq;
import xmg.mobilebase.common.upload.provider.HostProvider;
import xmg.mobilebase.common.upload.entity.UploadErrorEntity;

public class UploadFileServiceImpl {
    private static final String TAG = "Galerie.Upload.UploadFileServiceImpl";

    public void asyncImageUpload(@NonNull ByteArrayUploadReq request) {
        // Cancellation is checked only once, when the Runnable starts; a cancel after this check
        // is not seen here.
        final Runnable progressListener = () -> {
            Logger.infoFormat(TAG, "image thread:%s start", Thread.currentThread().getName());
            if (request.isCancelled()) {
                Logger.infoFormat(TAG, "already canceled, req:%s", request.toString());
                return;
            }
            syncImageUpload(request);
            Logger.infoFormat(TAG, "image thread:%s end", Thread.currentThread().getName());
        };
        // The Runnable is stored on the request before submission, so it is already set when the
        // thread manager starts it.
        request.progressListener = progressListener;
        GalerieThreadManager.getInstance().execute("UploadFileServiceImpl#asyncImageUpload",
                progressListener);
    }

    public void asyncUpload(@NonNull VideoUploadReq request) {
        final Runnable progressListener = () -> {
            Logger.infoFormat(TAG, "file thread:%s start", Thread.currentThread().getName());
            if (request.isCancelled()) {
                Logger.infoFormat(TAG, "already canceled, req:%s", request.toString());
                return;
            }
            syncUpload(request);
            Logger.infoFormat(TAG, "file thread:%s end", Thread.currentThread().getName());
        };
        request.progressListener = progressListener;
        GalerieThreadManager.getInstance().execute("UploadFileServiceImpl#asyncUpload", progressListener);
    }

    /**
     * Flow upload goes to VideoPipelineUploadTask and, unlike asyncVideoUpload, does not set the
     * verification flag.
     */
    public void asyncVideoFlowUpload(@NonNull VideoUploadReq request) {
        final Runnable progressListener = () -> {
            Logger.infoFormat(TAG, "flow thread:%s start", Thread.currentThread().getName());
            if (request.isCancelled()) {
                Logger.infoFormat(TAG, "already canceled, req:%s", request.toString());
                return;
            }
            HostProvider callback = GalerieService.getInstance().getGalerieInnerImpl().getHostProvider();
            if (callback != null) {
                ApplicationHostEntity applicationHostEntity = ApplicationHostEntity.ApplicationHostEntityBuilder
                        .builder()
                        .withApplicationUploadHost(callback.getUploadHost())
                        .withApplicationSignatureHost(callback.getSignatureHost())
                        .build();
                Logger.infoFormat(TAG, "get applicationHostEntity:%s", applicationHostEntity.toString());
                request.setHostEntity(applicationHostEntity);
            }
            VideoPipelineUploadTask.getInstance().syncVideoPipelineUpload(request);
            Logger.infoFormat(TAG, "flow thread:%s end", Thread.currentThread().getName());
        };
        request.progressListener = progressListener;
        GalerieThreadManager.getInstance().execute("UploadFileServiceImpl#asyncVideoFlowUpload", progressListener);
    }

    public void asyncVideoUpload(@NonNull VideoUploadReq request) {
        final Runnable progressListener = () -> {
            Logger.infoFormat(TAG, "video thread:%s start", Thread.currentThread().getName());
            if (request.isCancelled()) {
                Logger.infoFormat(TAG, "already canceled, req:%s", request.toString());
                return;
            }
            // Only this path sets requireVerify, and it does so before VideoUploadTask runs.
            request.setRequireVerify(true);
            HostProvider callback = GalerieService.getInstance().getGalerieInnerImpl().getHostProvider();
            if (callback != null) {
                ApplicationHostEntity applicationHostEntity = ApplicationHostEntity.ApplicationHostEntityBuilder
                        .builder()
                        .withApplicationUploadHost(callback.getUploadHost())
                        .withApplicationSignatureHost(callback.getSignatureHost())
                        .build();
                Logger.infoFormat(TAG, "get applicationHostEntity:%s", applicationHostEntity.toString());
                request.setHostEntity(applicationHostEntity);
            }
            VideoUploadTask.getInstance().uploadSync(request);
            Logger.infoFormat(TAG, "video thread:%s end", Thread.currentThread().getName());
        };
        request.progressListener = progressListener;
        GalerieThreadManager.getInstance().execute("UploadFileServiceImpl#asyncVideoUpload", progressListener);
    }

    /**
     * Finish is reported first with code 18 "task canceled" and no result, then the request is
     * marked cancelled; any other BaseUploadReq subtype is only marked cancelled. Returns true for
     * every non-null request.
     */
    public boolean cancelAsyncUpload(@NonNull BaseUploadReq request) {
        if (request == null) return false;

        UploadErrorEntity errorEntity = UploadErrorEntity.Builder
                .newBuilder()
                .errorCode(18)
                .errorMsg("task canceled")
                .resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue())
                .resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue())
                .build();

        // Every VideoUploadReq cancel is reported through FileUploadTask's notifyFinish, even when
        // VideoUploadTask or the pipeline task started the request.
        if (request instanceof VideoUploadReq) {
            FileUploadTask.getInstance().notifyFinish(errorEntity, request, null);
        } else if (request instanceof ByteArrayUploadReq) {
            ImageUploadTask.getInstance().notifyFinish(errorEntity, request, null);
        }
        Logger.i(TAG, "cancel task, req:" + request.toString());
        request.cancel();
        return true;
    }

    /**
     * Same as cancelAsyncUpload except that the request is marked cancelled before logging. No
     * thread is interrupted, so a running FileUploadTask.uploadSync notices it only at its next
     * retry check.
     */
    public boolean cancelSyncUpload(@NonNull BaseUploadReq request) {
        if (request == null) return false;
        UploadErrorEntity errorEntity = UploadErrorEntity.Builder
                .newBuilder()
                .errorCode(18)
                .errorMsg("task canceled")
                .resCode(UploadErrorEntity.CustomResCode.NO_RES_CODE.getValue())
                .resMsg(UploadErrorEntity.CustomResMsg.NO_RES_MSG.getValue())
                .build();

        if (request instanceof VideoUploadReq) {
            FileUploadTask.getInstance().notifyFinish(errorEntity, request, null);
        } else if (request instanceof ByteArrayUploadReq) {
            ImageUploadTask.getInstance().notifyFinish(errorEntity, request, null);
        }
        request.cancel();
        Logger.i(TAG, "cancel task, req:" + request.toString());
        return true;
    }

    /**
     * Runs on the caller's thread; the host provider is read on each call, so a newly set
     * GalerieInnerImpl applies from the next upload on.
     */
    public ImageUploadResponse syncImageUpload(@NonNull ByteArrayUploadReq request) {
        HostProvider callback = GalerieService.getInstance().getGalerieInnerImpl().getHostProvider();
        if (callback != null) {
            ApplicationHostEntity applicationHostEntity = ApplicationHostEntity.ApplicationHostEntityBuilder
                    .builder()
                    .withApplicationUploadHost(callback.getUploadHost())
                    .withApplicationSignatureHost(callback.getSignatureHost())
                    .build();
            Logger.infoFormat(TAG, "get applicationHostEntity:%s", applicationHostEntity.toString());
            request.setHostEntity(applicationHostEntity);
        }
        return ImageUploadTask.getInstance().syncImageUpload(request);
    }

    /**
     * Returns the result string from FileUploadTask.uploadSync, or null on any failure or
     * cancellation.
     */
    public String syncUpload(@NonNull VideoUploadReq request) {
        HostProvider callback = GalerieService.getInstance().getGalerieInnerImpl().getHostProvider();
        if (callback != null) {
            ApplicationHostEntity applicationHostEntity = ApplicationHostEntity.ApplicationHostEntityBuilder
                    .builder()
                    .withApplicationUploadHost(callback.getUploadHost())
                    .withApplicationSignatureHost(callback.getSignatureHost())
                    .build();
            Logger.infoFormat(TAG, "get applicationHostEntity:%s", applicationHostEntity.toString());
            request.setHostEntity(applicationHostEntity);
        }
        return FileUploadTask.getInstance().uploadSync(request);
    }


    /**
     * Obtains UploadConfig's instance once when the service is built, before any upload reads
     * values such as the split threshold.
     */
    private UploadFileServiceImpl() {
        UploadConfig.getInstance();
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and only once.
     */
    private static class UploadFileServiceHolder {
        private static final UploadFileServiceImpl INSTANCE = new UploadFileServiceImpl();
    }


    public static UploadFileServiceImpl getInstance() {
        return UploadFileServiceHolder.INSTANCE;
    }
}
