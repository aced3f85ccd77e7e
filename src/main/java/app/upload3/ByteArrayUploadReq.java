/*
 * Upload request whose content is an in-memory byte array, adding chunk, gzip and retry flags to
 * the shared request state of BaseUploadReq.
 */
package app.upload3;

import app.upload3.listener.ImageUploadListener;

public class ByteArrayUploadReq extends BaseUploadReq {

    private boolean chunked;
    private ImageUploadListener uploadOption;
    private String fileId;
    private byte[] payload;
    private boolean retryable;
    private boolean gzipped;

    public ImageUploadListener getUploadOption() {
        return this.uploadOption;
    }

    public String getFileId() {
        return this.fileId;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    /**
     * Returns null here, as getUploadResult does in the base class.
     */
    public ResponseInfo getResponseInfo() {
        return null;
    }

    public boolean isRetryable() {
        return this.retryable;
    }

    public boolean isGzipped() {
        return this.gzipped;
    }

    /**
     * Reads the package-private field of the base class; this class does not assign it.
     */
    public boolean isSupportMultiSet() {
        return this.supportMultiSet;
    }

    public boolean isChunked() {
        return this.chunked;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public void setGzipped(boolean gzipped) {
        this.gzipped = gzipped;
    }
}
