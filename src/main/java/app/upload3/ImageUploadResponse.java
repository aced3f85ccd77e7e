/*
 * Immutable result of an image upload: the stored image's URL, byte size, width, height and ETag,
 * plus the same measures for a processed copy. Values come only through the nested builder, whose
 * build() copies every field into a new response. A field that was never set stays null or 0.
 */
package app.upload3;

public class ImageUploadResponse {
    private String eTag;
    private long height;
    private long processedHeight;
    private long processedSize;
    private String processedUrl;
    private long processedWidth;
    private long size;
    private String url;
    private long width;

    /**
     * Private, so the builder is the only way to create a response. The builder is read once here,
     * and later changes to it do not reach this response.
     */
    private ImageUploadResponse(ImageUploadResponseBuilder builder) {
        this.url = builder.url;
        this.width = builder.width;
        this.height = builder.height;
        this.eTag = builder.eTag;
        this.processedUrl = builder.processedUrl;
        this.size = builder.size;
        this.processedSize = builder.processedSize;
        this.processedHeight = builder.processedHeight;
        this.processedWidth = builder.processedWidth;
    }

    public String toString() {
        return "ImageUploadResponse{url='" + this.url + "', width=" + this.width + ", height=" + this.height + ", size=" + this.size + ", eTag='" + this.eTag + "', processedWidth='" + this.processedWidth + "', processedHeight='" + this.processedHeight + "', processedSize='" + this.processedSize + "', processedUrl='" + this.processedUrl + "'}";
    }

    /**
     * Each with-method stores one value and returns this builder, so one builder can produce
     * several responses that differ only in the fields set between builds.
     */
    public static class ImageUploadResponseBuilder {
        private String eTag;
        private long height;
        private long processedHeight;
        private long processedSize;
        private String processedUrl;
        private long processedWidth;
        private long size;
        private String url;
        private long width;

        private ImageUploadResponseBuilder() {
        }

        public static ImageUploadResponseBuilder builder() {
            return new ImageUploadResponseBuilder();
        }

        /**
         * Each call creates a new response from the builder's current values. For example,
         * build(), withWidth(640), build() gives two responses with widths 0 and 640.
         */
        public ImageUploadResponse build() {
            return new ImageUploadResponse(this);
        }

        public ImageUploadResponseBuilder withETag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public ImageUploadResponseBuilder withHeight(long height) {
            this.height = height;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedHeight(long processedHeight) {
            this.processedHeight = processedHeight;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedSize(long processedSize) {
            this.processedSize = processedSize;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedUrl(String processedUrl) {
            this.processedUrl = processedUrl;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedWidth(long processedWidth) {
            this.processedWidth = processedWidth;
            return this;
        }

        public ImageUploadResponseBuilder withSize(long size) {
            this.size = size;
            return this;
        }

        public ImageUploadResponseBuilder withUrl(String url) {
            this.url = url;
            return this;
        }

        public ImageUploadResponseBuilder withWidth(long width) {
            this.width = width;
            return this;
        }
    }
}
