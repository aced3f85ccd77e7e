/*
 * Describes the result of an image upload: the stored URL, size, dimensions and ETag, plus a
 * second set of values for a processed version of the image. Instances are made only through the
 * nested builder. Its chained with-calls each set one value and return the same builder, and
 * build() copies all nine values into the response. The response has no getters or setters, so its
 * values are fixed after build and appear only through toString.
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
     * Copies every builder field as it is. A value never set stays null for strings and 0 for
     * numbers, so toString then prints, for example, width=0 and processedUrl='null'.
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
     * Holds values while they are set one by one. build() may be called more than once, and each
     * call makes a new response from the values current at that moment.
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

        /**
         * The constructor is private, so this static method is the only way to get a builder.
         */
        public static ImageUploadResponseBuilder builder() {
            return new ImageUploadResponseBuilder();
        }

        public ImageUploadResponse build() {
            return new ImageUploadResponse(this);
        }

        public ImageUploadResponseBuilder withETag(String eTag2) {
            this.eTag = eTag2;
            return this;
        }

        public ImageUploadResponseBuilder withHeight(long height2) {
            this.height = height2;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedHeight(long processedHeight2) {
            this.processedHeight = processedHeight2;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedSize(long processedSize2) {
            this.processedSize = processedSize2;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedUrl(String processedUrl2) {
            this.processedUrl = processedUrl2;
            return this;
        }

        public ImageUploadResponseBuilder withProcessedWidth(long processedWidth2) {
            this.processedWidth = processedWidth2;
            return this;
        }

        public ImageUploadResponseBuilder withSize(long size2) {
            this.size = size2;
            return this;
        }

        public ImageUploadResponseBuilder withUrl(String url2) {
            this.url = url2;
            return this;
        }

        public ImageUploadResponseBuilder withWidth(long width2) {
            this.width = width2;
            return this;
        }
    }
}
