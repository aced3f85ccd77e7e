/*
 * Runs image and small-file uploads on top of UploadService. For images, uploadImage calls
 * uploadImageInternal, which reports a start event and then calls prepareImageUpload. That step
 * rejects missing content, recompresses oversized images to JPEG and fetches an upload signature
 * when none is set. Then storeImage runs, and the outcome, timings and sizes go to one custom
 * report id. For small files, uploadSmallFileInternal fetches a signature if needed and calls
 * uploadGeneralFile. The public synchronous methods turn any throwable into an error result. The
 * async variants run them in the background and hand the result to a callback on the main thread.
 */
package app.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.channel.TmsChannel;

import com.melvetor.bg.base.util.ImageUtil;
import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.helper.upload.GetUploadSignReq;
import com.melvetor.bg.helper.upload.GetUploadSignResp;
import com.melvetor.bg.helper.upload.UploadImageFileReq;
import com.melvetor.bg.helper.upload.UploadImageFileResp;
import com.melvetor.bg.helper.upload.UploadSmallFileReq;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.thread.ThreadUtil2;

import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.arch.quickcall.QuickResult;

public class UploadManager {

    // sync call
    @NonNull
    public QuickHttpResult<UploadImageFileResp> uploadImage(UploadImageFileReq request) {
        // Any throwable from the internal flow becomes a result with a null raw response and body,
        // carrying the throwable's message. It is reported under the store_image path first.
        QuickHttpResult<UploadImageFileResp> result;

        try {
            result = uploadImageInternal(request);
        } catch (Throwable tr) {
            Log.e("UploadManager", "uploadImage", tr);
            logUploadException("/api/galerie/v3/store_image", tr);
            return new QuickHttpResult<>(
                    null,
                    null,
                    tr.getMessage());
        }

        try {
            // Only results that have a raw response but are not successful are reported here.
            // Results with a null raw response come from paths that already reported, such as the
            // no-content branch and executeUpload's catch, so they are not reported twice.
            if (result.getRawResponse() != null && !result.isSuccessful()) {
                UploadService.reportUploadError("/api/galerie/v3/store_image", result.getCode(), result.getMessage());
            }
        } catch (Throwable throwable) {
            Log.e("UploadManager", "uploadImage report", throwable);
        }

        return result;
    }

    private void logUploadException(String api, Throwable tr) {
        // The error info joins the class name and message, e.g. an IOException with message
        // "timeout" gives "java.io.IOException:timeout".
        UploadService.reportUploadException(api, tr, tr.getClass().getName() + ":" + tr.getMessage());
    }

    private QuickHttpResult<UploadImageFileResp> uploadSmallFileInternal(UploadSmallFileReq request) {
        // A signature is requested only when the caller supplied none. The one fetched is written
        // back into the request, so passing the same request again skips the sign call.
        if (TextUtils.isEmpty(request.getUploadSign())) {
            // 上传签名
            GetUploadSignReq signReq = new GetUploadSignReq();
            signReq.setBucketTag(request.getBucketTag());
            QuickResult result = new UploadService().requestUploadSign(signReq);
            GetUploadSignResp signResult = (GetUploadSignResp) result.getBody();
            // With no sign response or an empty signature, no upload is tried. The result carries
            // the sign call's raw response and message, plus its error code and message when a
            // body exists.
            if (signResult == null || TextUtils.isEmpty(signResult.getSignature())) {
                UploadImageFileResp imageFileResp = new UploadImageFileResp();
                if (signResult != null) {
                    imageFileResp.setErrorCode(signResult.getErrorCode());
                    imageFileResp.setErrorMsg(signResult.getErrorMsg());
                }

                return new QuickHttpResult<>(
                        result.getRawResponse(),
                        imageFileResp,
                        result.getMessage());
            }
            request.setUploadSign(signResult.getSignature());
        }

        return new UploadService().uploadGeneralFile(request);
    }

    private QuickHttpResult<UploadImageFileResp> uploadImageInternal(UploadImageFileReq request) {
        // report upload started
        Map<String, String> reportInfo = new HashMap<>();
        // The start event is sent before any validation, so every call produces one, even when the
        // content later turns out to be missing.
        reportInfo.put("upload_step", "upload_start");
        ModuleApi.get(ReportApi.class).reportCustom(UPLOAD_IMAGE_TMSID, null, reportInfo, null, null);

        // report start
        Map<String, String> uploadInfo = new HashMap<>();
        Map<String, Long> longMap = new HashMap<>();
        // The page path stored under apm_info_page_path in the tms_flutter store is attached to
        // the final report as page_route.
        uploadInfo.put("page_route", ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).getString("apm_info_page_path"));
        QuickHttpResult<UploadImageFileResp> preResult = prepareImageUpload(request, uploadInfo, longMap);
        // A non-null preResult means preparation ended the flow, because of missing content or a
        // failed signature. It is returned without the final success or failure report.
        if (preResult != null) {
            onUploadResult(preResult);
            return preResult;
        }

        // start upload
        long uploadStart = System.currentTimeMillis();
        QuickHttpResult<UploadImageFileResp> uploadResult = new UploadService().storeImage(request);
        onUploadResult(uploadResult);
        // Success needs both a raw response and a successful status. The null raw response that
        // executeUpload returns after an exception counts as failure.
        boolean uploadSuccess = uploadResult.getRawResponse() != null &&
                uploadResult.isSuccessful();
        uploadInfo.put("upload_step", uploadSuccess ? "upload_success" : "upload_failure");
        // upload_time covers only the storeImage call, not compression or signing.
        longMap.put("upload_time", System.currentTimeMillis() - uploadStart);
        uploadInfo.put("upload_success", uploadSuccess ? "true" : "false");
        ModuleApi.get(ReportApi.class).reportCustom(UPLOAD_IMAGE_TMSID, null, uploadInfo, null, longMap);
        return uploadResult;
    }

    private long getSizeLimitBytes(UploadImageFileReq request) {
        // 默认5M
        long sizeLimitBytes = 5 * 1024 * 1024;
        if (request.getLimitSizeMB() > 0) {
            sizeLimitBytes = request.getLimitSizeMB() * 1024L * 1024L;
        }
        return sizeLimitBytes;
    }
    
    @Nullable
    private QuickHttpResult<UploadImageFileResp> prepareImageUpload(UploadImageFileReq request, Map<String, String> uploadInfo, Map<String, Long> longMap) {
        // Returns null when the upload should go ahead, or a finished result that stops it. The
        // request and both report maps are changed in place.
        final long sizeLimitBytes = getSizeLimitBytes(request);
        
        Bitmap bitmap = null;
        if (request.getFile() != null) {
            // Sizes are reported in KB by integer division, e.g. 1,536,000 bytes gives 1500. Only
            // the file branch records the source length and the recompress flag.
            final long originSize = request.getFile().length();
            longMap.put("image_picker_source_data_length", originSize / 1024L);
            longMap.put("upload_data_length", originSize / 1024L);
            uploadInfo.put("recompress", originSize > sizeLimitBytes ? "true" : "false");
            
            // 超过限制大小，需要压缩
            if (originSize > sizeLimitBytes) {
                // The image is decoded only when it is over the limit. If decoding yields null,
                // for example for unreadable image data, bitmap stays null and the original
                // content is uploaded as it is.
                bitmap = BitmapFactory.decodeFile(request.getFile().getAbsolutePath());
            }
        } else if (request.getFileBytes() != null) {
            // For byte input the same limit applies, but no sizes or recompress flag are recorded
            // before compression.
            if (request.getFileBytes().length > sizeLimitBytes) {
                bitmap = BitmapFactory.decodeByteArray(request.getFileBytes(), 0, request.getFileBytes().length);
            }
        } else {
            // With neither a file nor bytes, content_not_exist is reported together with error
            // code 1007. The result has a null raw response, so uploadImage does not report it
            // again.
            Map<String, String> reportInfo = new HashMap<>();
            reportInfo.put("upload_step", "content_not_exist");
            ModuleApi.get(ReportApi.class).reportCustom(UPLOAD_IMAGE_TMSID, null, reportInfo, null, null);
            UploadService.reportUploadError("/api/galerie/v3/store_image", ERROR_NOFILE, "no file or fileBytes");
            return new QuickHttpResult<>(null, null, "no file or fileBytes");
        }

        // 压缩
        if (bitmap != null) {
            // If compression returns null, the request keeps its original file or bytes and
            // metadata.
            byte[] finalFileBytes = ImageUtil.compressBitmap(bitmap, sizeLimitBytes);
            if (finalFileBytes != null) {
                longMap.put("upload_data_length", finalFileBytes.length / 1024L);
                // The file is cleared because buildMultipartBody prefers a file over bytes.
                // Without this the uncompressed file would still be sent. The MIME type and file
                // name are switched to JPEG to match the new bytes.
                request.setFile(null);
                request.setFileBytes(finalFileBytes);
                request.setMimeType("image/jpeg");
                request.setUploadFileName(FileNameGenerator.generateFileName("image/jpeg"));
            }
        }

        // 上传签名
        if (TextUtils.isEmpty(request.getUploadSign())) {
            // This mirrors the small-file signing step but also reports timing. On failure a
            // separate get_sign_failure event is sent. On success sign_time and sign_success join
            // the shared maps for the final report.
            long signStart = System.currentTimeMillis();
            GetUploadSignReq signReq = new GetUploadSignReq();
            signReq.setBucketTag(request.getBucketTag());
            QuickResult result = new UploadService().requestUploadSign(signReq);
            GetUploadSignResp signResult = (GetUploadSignResp) result.getBody();
            if (signResult == null || TextUtils.isEmpty(signResult.getSignature())) {
                UploadImageFileResp imageFileResp = new UploadImageFileResp();
                if (signResult != null) {
                    imageFileResp.setErrorCode(signResult.getErrorCode());
                    imageFileResp.setErrorMsg(signResult.getErrorMsg());
                }
                Map<String, String> reportInfo = new HashMap<>();
                Map<String, Long> reportLongMap = new HashMap<>();
                reportInfo.put("upload_step", "get_sign_failure");
                reportInfo.put("sign_success", "false");
                reportLongMap.put("sign_time", System.currentTimeMillis() - signStart);
                ModuleApi.get(ReportApi.class).reportCustom(UPLOAD_IMAGE_TMSID, null, reportInfo, null, reportLongMap);

                return new QuickHttpResult<>(
                        result.getRawResponse(),
                        imageFileResp,
                        result.getMessage());
            } else {
                request.setUploadSign(signResult.getSignature());
                uploadInfo.put("sign_success", "true");
                longMap.put("sign_time", System.currentTimeMillis() - signStart);
            }
        }

        // null tells uploadImageInternal to go on with storeImage.
        return null;
    }

    public void uploadImageAsync(final UploadImageFileReq request, final UploadCallback callback) {
        // Because uploadImage converts failures into results, the callback also receives error
        // results, always on the main thread.
        ThreadUtil2.runOnBackground(new Runnable() {
            @Override
            public void run() {
                final QuickHttpResult<UploadImageFileResp> result = uploadImage(request);
                ThreadUtil2.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        });
    }

    /**
     * This is the same background-then-main-thread handoff as uploadImageAsync, but for the
     * general-file endpoint.
     */
    public void uploadSmallFileAsync(final UploadSmallFileReq request, final UploadCallback callback) {
        ThreadUtil2.runOnBackground(new Runnable() {
            @Override
            public void run() {
                final QuickHttpResult<UploadImageFileResp> result = uploadSmallFile(request);
                ThreadUtil2.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        });
    }

    @NonNull
    public QuickHttpResult<UploadImageFileResp> uploadSmallFile(UploadSmallFileReq request) {
        QuickHttpResult<UploadImageFileResp> result;
        try {
            // Like uploadImage, failures become a result with only a message, reported under the
            // general_file path.
            result = uploadSmallFileInternal(request);
        } catch (Throwable tr) {
            Log.e("UploadManager", "uploadSmallFile", tr);
            logUploadException("/api/galerie/general_file", tr);
            return new QuickHttpResult<>(null, null, tr.getMessage());
        }

        try {
            if (result.getRawResponse() != null && !result.isSuccessful()) {
                UploadService.reportUploadError("/api/galerie/general_file", result.getCode(), result.getMessage());
            }
        } catch (Throwable tr) {
            Log.e("UploadManager", "uploadImage report", tr);
        }

        return result;
    }

    /**
     * Called with both the result where preparation stopped and the store result, before the final
     * report is built.
     */
    private void onUploadResult(QuickHttpResult<UploadImageFileResp> uploadResult) {
        // do nothing
    }

    public static interface UploadCallback {
        @NonNull
        void onResponse(QuickHttpResult<UploadImageFileResp> result);
    }

    /**
     * One builder can produce either request type. A non-empty file path takes precedence over the
     * bytes.
     */
    public static class UploadRequestBuilder {
        private String filePath;
        private byte[] fileBytes;
        private String bucketTag;

        private int limitSizeMB;
        private Boolean signPrivate;
        private String uploadSign;
        /**
         * Only when this is true can buildMultipartBody add the content_disposition part.
         */
        private boolean uploadFileWithName = false;

        public UploadRequestBuilder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }
        
        public UploadRequestBuilder setFileBytes(byte[] fileBytes) {
            this.fileBytes = fileBytes;
            return this;
        }

        public UploadRequestBuilder setBucketTag(String bucketTag) {
            this.bucketTag = bucketTag;
            return this;
        }

        public UploadRequestBuilder setLimitSizeMB(int limitSizeMB) {
            this.limitSizeMB = limitSizeMB;
            return this;
        }

        public UploadRequestBuilder setSignPrivate(Boolean signPrivate) {
            this.signPrivate = signPrivate;
            return this;
        }

        public UploadRequestBuilder setUploadSign(String uploadSign) {
            this.uploadSign = uploadSign;
            return this;
        }

        public UploadRequestBuilder setUploadFileWithName(boolean uploadFileWithName) {
            this.uploadFileWithName = uploadFileWithName;
            return this;
        }

        /**
         * The image request uses the form field "image". Its MIME type is detected from the file
         * or bytes, with image/jpeg as the fallback, and the upload file name is generated from
         * that type. With no path and null bytes the request carries no content, and
         * prepareImageUpload rejects it.
         */
        public UploadImageFileReq buildImageRequest() {
            UploadImageFileReq request = new UploadImageFileReq();
            request.setBucketTag(this.bucketTag);
            request.setUploadSign(this.uploadSign);
            request.setFileField("image");
            request.setLimitSizeMB(this.limitSizeMB);
            request.setSignPrivate(this.signPrivate);
            request.setUploadFileWithName(this.uploadFileWithName);
            if (!TextUtils.isEmpty(this.filePath)) {
                File file = new File(this.filePath);
                request.setFile(file);
                String mimeType = MimeTypeUtil.getMimeTypeFromFile(file, "image/jpeg");
                request.setMimeType(mimeType);
                request.setUploadFileName(FileNameGenerator.generateFileName(mimeType));
            } else {
                String mimeType = MimeTypeUtil.getMimeTypeFromBytes(this.fileBytes, "image/jpeg");
                request.setMimeType(mimeType);
                request.setUploadFileName(FileNameGenerator.generateFileName(mimeType));
                request.setFileBytes(fileBytes);
            }

            return request;
        }

        /**
         * The small-file request uses the field "file". It sets no MIME type and no signPrivate.
         * The name comes from the path, or for bytes from the System.nanoTime value as a string.
         */
        public UploadSmallFileReq buildSmallFileRequest() {
            UploadSmallFileReq request = new UploadSmallFileReq();
            request.setBucketTag(this.bucketTag);
            request.setUploadSign(this.uploadSign);
            request.setFileField("file");
            request.setLimitSizeMB(this.limitSizeMB);
            request.setUploadFileWithName(this.uploadFileWithName);
            // 没有mime类型
            // 没有文件md5
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                request.setFile(file);
                request.setUploadFileName(DirUtil.getFileName(filePath, true));
            } else {
                // 使用默认的文件名
                request.setUploadFileName(String.valueOf(System.nanoTime()));
                request.setFileBytes(fileBytes);
            }

            return request;
        }
    }

    public static UploadRequestBuilder newRequestBuilder() {
        return new UploadRequestBuilder();
    }

    /**
     * Passed as the network code when neither a file nor bytes was given.
     */
    private static final int ERROR_NOFILE = 1007;
    /**
     * The custom report id shared by every image-upload event in this class.
     */
    private static final long UPLOAD_IMAGE_TMSID = 76;
}
