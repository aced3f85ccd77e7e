package com.melvetor.bg.helper.upload;

import com.google.gson.annotations.SerializedName;

/**
 * A general (non-image) file upload: the file, and as form fields the bucket and the upload
 * signature.
 */
public class UploadSmallFileReq extends FileReq {
    @SerializedName("bucket_tag")
    private String bucketTag;
    @SerializedName("upload_sign")
    private String uploadSign;

    public String getBucketTag() {
        return bucketTag;
    }

    public void setBucketTag(String bucketTag) {
        this.bucketTag = bucketTag;
    }

    public String getUploadSign() {
        return uploadSign;
    }

    public void setUploadSign(String uploadSign) {
        this.uploadSign = uploadSign;
    }
}
