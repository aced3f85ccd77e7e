package app.uploader;

import androidx.annotation.Nullable;

/**
 * Video info of a pipelined upload (VideoUploadReq.getUploadConfig), where the file is uploaded
 * while it is still being written. The entity describes the finished video; while it is unknown
 * both calls answer null and the pipeline task ends with "no entity".
 */
public class UploadConfig {

    @Nullable
    private volatile Object entity;

    @Nullable
    public Object getEntity() {
        return entity;
    }

    /**
     * Waits for nothing: the video info is whatever is known now.
     */
    @Nullable
    public Object fetchVideoInfo() {
        return entity;
    }
}
