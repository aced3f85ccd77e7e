package xmg.mobilebase.common.upload.task;

import xmg.mobilebase.common.upload.constants.UploadFileConstant;

/**
 * The file upload flow of FileUploadTask run as a video upload (VIDEO_UPLOAD picks the video
 * request fields, URLs and response keys).
 */
public class VideoUploadTask extends FileUploadTask {

    private static class VideoUploadTaskHolder {
        private static final VideoUploadTask INSTANCE = new VideoUploadTask();
    }

    public static VideoUploadTask getInstance() {
        return VideoUploadTaskHolder.INSTANCE;
    }

    @Override
    void initTaskType() {
        taskType = UploadFileConstant.UploadTaskType.VIDEO_UPLOAD;
    }
}
