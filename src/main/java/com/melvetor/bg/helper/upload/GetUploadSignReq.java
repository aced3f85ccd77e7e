package com.melvetor.bg.helper.upload;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the server for an upload signature for a bucket.
 */
public class GetUploadSignReq {
    @SerializedName("bucket_tag")
    private String bucketTag;

    public String getBucketTag() {
        return bucketTag;
    }

    public void setBucketTag(String bucketTag) {
        this.bucketTag = bucketTag;
    }
}
