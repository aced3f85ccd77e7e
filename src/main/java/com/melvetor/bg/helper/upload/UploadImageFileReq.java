package com.melvetor.bg.helper.upload;

import com.google.gson.annotations.SerializedName;

/**
 * An image upload: the image, and as form fields the bucket, the upload signature and whether the
 * stored image is private.
 */
public class UploadImageFileReq extends FileReq {
    @SerializedName("bucket_tag")
    private String bucketTag;
    @SerializedName("upload_sign")
    private String uploadSign;
    @SerializedName("sign_private")
    private Boolean signPrivate;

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

    public Boolean getSignPrivate() {
        return signPrivate;
    }

    public void setSignPrivate(Boolean signPrivate) {
        this.signPrivate = signPrivate;
    }
}
