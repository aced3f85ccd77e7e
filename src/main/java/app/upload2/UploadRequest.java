/*
 * Carries the inputs of a file upload: target URL and host, file path or raw bytes, form field key
 * and file name, headers and extra form parameters. Instances are created only through
 * UploadRequestBuilder.build, which copies the builder's current values; the request itself
 * exposes getters only.
 */
package app.upload2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class UploadRequest {
    @Nullable
    private byte[] bytes;
    @Nullable
    private String filePath;

    @Nullable
    private String formKey;

    @Nullable
    private String fileName;

    @Nullable
    private String url;

    @Nullable
    private String host;

    /**
     * Filled from the builder's headers by build; getHeaders returns this map itself, so changes
     * made through it show in the request.
     */
    private final HashMap<String, String> headers;

    private final Map<String, String> formParams;

    private UploadRequest() {
        headers = new HashMap<>();
        formParams = new HashMap<>();
    }

    @Nullable public byte[] getFileBytes() {
        return bytes;
    }

    @Nullable public String getFormKey() {
        return formKey;
    }

    @Nullable public String getFileName() {
        return fileName;
    }

    @Nullable public String getFilePath() {
        return filePath;
    }

    @NonNull public HashMap<String, String> getHeaders() {
        return headers;
    }

    @Nullable public String getHost() {
        return host;
    }

    /**
     * Returns the request's own map, empty when no params were set and never null.
     */
    @Nullable public Map<String, String> getFormParams() {
        return formParams;
    }

    @Nullable public String getUrl() {
        return url;
    }

    public static final class UploadRequestBuilder {
        @Nullable
        private byte[] bytes;
        @Nullable
        private String filePath;

        @Nullable
        private String formKey;

        @Nullable
        private String fileName;

        @Nullable
        private String url;

        @Nullable
        private String host;

        private final HashMap<String, String> headers;

        private final Map<String, String> formParams;

        private UploadRequestBuilder() {
            headers = new HashMap<>();
            formParams = new HashMap<>();
        }

        /**
         * Replaces rather than merges: the previous params are cleared first, and a null map
         * leaves the set empty.
         */
        @NonNull public UploadRequestBuilder setFormParams(@Nullable Map<String, String> params) {
            this.formParams.clear();
            if (params != null) {
                this.formParams.putAll(params);
            }
            return this;
        }

        @NonNull public UploadRequest build() {
            // Map contents are copied into the new request's maps, so later builder calls do not
            // alter it; the bytes array is assigned, not copied, so it stays shared.
            UploadRequest request = new UploadRequest();
            request.url = this.url;
            request.filePath = this.filePath;
            request.bytes = this.bytes;
            request.formKey = this.formKey;
            request.fileName = this.fileName;
            request.host = this.host;
            request.headers.putAll(this.headers);
            request.formParams.putAll(this.formParams);

            return request;
        }

        @NonNull public UploadRequestBuilder setFileField(@NonNull String key, @NonNull String fileName) {
            this.formKey = key;
            this.fileName = fileName;
            return this;
        }

        /**
         * Path and bytes are set together, so each call overwrites both, and either may be null.
         */
        @NonNull public UploadRequestBuilder setFile(@Nullable String filePath, @Nullable byte[] bytes) {
            this.filePath = filePath;
            this.bytes = bytes;
            return this;
        }

        /**
         * Clears before copying, so the result holds only the given entries; a null map makes
         * HashMap.putAll throw NullPointerException after the clear.
         */
        @NonNull public UploadRequestBuilder setHeaders(@NonNull HashMap<String, String> headers) {
            this.headers.clear();
            this.headers.putAll(headers);
            return this;
        }

        @NonNull public static UploadRequestBuilder newBuilder() {
            return new UploadRequestBuilder();
        }

        @NonNull public UploadRequestBuilder setHost(@NonNull String host) {
            this.host = host;
            return this;
        }

        @NonNull public UploadRequestBuilder setUrl(@NonNull String url) {
            this.url = url;
            return this;
        }
    }
}
