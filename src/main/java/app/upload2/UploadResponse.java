/*
 * Records the outcome of an upload: URL, file path, error code and exception, HTTP status, elapsed
 * cost, uploaded size, response headers and body text. UploadResponseBuilder collects these values
 * and build passes itself to the private constructor, which copies each one, so a response cannot
 * be changed after creation.
 */
package app.upload2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class UploadResponse {
    @Nullable
    private final String url;
    @Nullable
    private final String filePath;
    private final int errorCode;
    @Nullable
    private final Exception reason;
    private final long totalCost;
    private final long uploadedSize;

    /**
     * Response headers are copied from the builder at construction; no getter exposes this map,
     * and toString prints it.
     */
    private final Map<String, String> headers = new HashMap<>();

    @Nullable
    private final String bodyString;

    private final int statusCode;


    /**
     * Copies every builder field, including a snapshot of the headers map, so later putHeader
     * calls on the same builder do not reach this object.
     */
    private UploadResponse(@NonNull UploadResponseBuilder builder) {
        this.filePath = builder.filePath;
        this.url = builder.url;
        this.errorCode = builder.errorCode;
        this.reason = builder.reason;
        this.totalCost = builder.totalCost;
        this.uploadedSize = builder.uploadedSize;
        this.headers.putAll(builder.headers);
        this.bodyString = builder.bodyString;
        this.statusCode = builder.statusCode;
    }

    @Nullable public String getBodyString() {
        return bodyString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Nullable public Exception getReason() {
        return reason;
    }

    @Nullable public String getFilePath() {
        return filePath;
    }

    public long getTotalCost() {
        return totalCost;
    }

    @Nullable public String getUrl() {
        return url;
    }

    /**
     * Success depends on the status code alone, 200 through 299, regardless of errorCode or
     * reason: 204 is a success, 304 and the default 0 are not.
     */
    public boolean isSuccess() {
        return this.statusCode >= 200 && this.statusCode < 300;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The summary shows url, file path, error code, reason, cost, uploaded size, headers and body
     * text; a null url or body prints as null.
     */
    @NonNull @Override public String toString() {
        return "UploadResponse{" +
                "url='" + url + '\'' +
                ", filepath='" + filePath + '\'' +
                ", errorCode=" + errorCode +
                ", reason=" + reason +
                ", totalCost=" + totalCost +
                ", uploadedSize=" + uploadedSize+
                ", headers=" + headers +
                ", bodyString='" + bodyString + '\'' +
                '}';
    }

    public static final class UploadResponseBuilder {
        @Nullable
        private String url;
        @Nullable
        private String filePath;
        /**
         * Numeric fields start at 0, so a response built without setStatusCode reports isSuccess
         * false.
         */
        private int statusCode = 0;
        private int errorCode = 0;
        @Nullable
        private Exception reason;
        private long totalCost = 0;
        private long uploadedSize = 0;

        private final Map<String, String> headers = new HashMap<>();
        @Nullable
        private String bodyString;

        private UploadResponseBuilder() {

        }

        @NonNull public static UploadResponseBuilder newBuilder() {
            return new UploadResponseBuilder();
        }

        /**
         * A null key is dropped, a null value is stored, and repeating a key keeps only the latest
         * value.
         */
        @NonNull public UploadResponseBuilder putHeader(@Nullable String key, @Nullable String value) {
            if (key != null) {
                this.headers.put(key, value);
            }
            return this;
        }

        @NonNull public UploadResponseBuilder setBodyString(@Nullable String bodyString) {
            this.bodyString = bodyString;
            return this;
        }

        @NonNull public UploadResponse build() {
            return new UploadResponse(this);
        }

        @NonNull public UploadResponseBuilder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        @NonNull public UploadResponseBuilder setReason(@Nullable Exception reason) {
            this.reason = reason;
            return this;
        }

        @NonNull public UploadResponseBuilder setUploadedSize(@Nullable long uploadedSize) {
            this.uploadedSize = uploadedSize;
            return this;
        }

        @NonNull public UploadResponseBuilder setFilePath(@Nullable String filePath) {
            this.filePath = filePath;
            return this;
        }

        /**
         * Stores the HTTP status that isSuccess alone decides on; errorCode and reason are kept
         * separately by their own setters.
         */
        @NonNull public UploadResponseBuilder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        @NonNull public UploadResponseBuilder setTotalCost(@Nullable long totalCost) {
            this.totalCost = totalCost;
            return this;
        }

        @NonNull public UploadResponseBuilder setUrl(@Nullable String url) {
            this.url = url;
            return this;
        }
    }
}
