/*
 * Immutable pair of host strings, one for signing and one for uploading, which can only be created
 * through the nested builder because the constructor is private. build() copies both builder
 * values into a new entity, so later builder calls leave an entity already built unchanged. A host
 * whose with-method was never called stays null.
 */
package app.upload3;

public class ApplicationHostEntity {
    private String applicationSignatureHost;
    private String applicationUploadHost;

    private ApplicationHostEntity(ApplicationHostEntityBuilder builder) {
        this.applicationSignatureHost = builder.applicationSignatureHost;
        this.applicationUploadHost = builder.applicationUploadHost;
    }

    public String getApplicationSignatureHost() {
        return this.applicationSignatureHost;
    }

    public String getApplicationUploadHost() {
        return this.applicationUploadHost;
    }

    public String toString() {
        return "ApplicationHostEntity{applicationSignatureHost=" + this.applicationSignatureHost + "', applicationUploadHost=" + this.applicationUploadHost + "}";
    }

    /**
     * Obtained through the static builder() method. Each with-method stores one value and returns
     * the same builder, so the calls can be chained before build().
     */
    public static class ApplicationHostEntityBuilder {
        private String applicationSignatureHost;
        private String applicationUploadHost;

        private ApplicationHostEntityBuilder() {
        }

        public static ApplicationHostEntityBuilder builder() {
            return new ApplicationHostEntityBuilder();
        }

        public ApplicationHostEntityBuilder withApplicationSignatureHost(String applicationSignatureHost) {
            this.applicationSignatureHost = applicationSignatureHost;
            return this;
        }

        public ApplicationHostEntityBuilder withApplicationUploadHost(String applicationUploadHost) {
            this.applicationUploadHost = applicationUploadHost;
            return this;
        }

        public ApplicationHostEntity build() {
            return new ApplicationHostEntity(this);
        }
    }
}
