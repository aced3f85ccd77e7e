package xmg.mobilebase.common.upload.constants;

import androidx.annotation.NonNull;

/**
 * Constants of the Galerie upload tasks.
 */
public class UploadFileConstant {

    /**
     * Which task runs an upload; it picks the URLs, request fields and response keys.
     */
    public enum UploadTaskType {
        IMAGE_UPLOAD,
        FILE_UPLOAD,
        VIDEO_UPLOAD,
        VIDEO_PIPELINE_UPLOAD
    }

    /**
     * Outcome of looking up a stored breakpoint of a file.
     */
    public enum SearchBreakPointStatus {
        /** No breakpoint is stored for the file. */
        NOT_FOUND("not_found"),
        /** A stored breakpoint matches the file. */
        MATCHED("matched"),
        /** The file changed (size or time) since the breakpoint was stored; it was dropped. */
        FILE_CHANGED("file_changed"),
        /** The stored breakpoint is older than its sign lifetime; it was dropped. */
        EXPIRED("expired"),
        /** Another upload of the same file is running in this process. */
        MD5_IN_USE("md5_in_use");

        private final String strValue;

        SearchBreakPointStatus(String strValue) {
            this.strValue = strValue;
        }

        @NonNull
        public String getStrValue() {
            return strValue;
        }
    }

    /**
     * How the server handles a pipeline video (boost_handling_type); 1 when none is set.
     */
    public enum VideoPipelineUploadBoostType {
        NORMAL(1);

        private final int value;

        VideoPipelineUploadBoostType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
