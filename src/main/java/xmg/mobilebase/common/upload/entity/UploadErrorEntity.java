/*
 * Carries one upload step's outcome as an immutable value: the fields are private and have only
 * getters, and only the nested builder sets them. The builder fills its own working instance, and
 * build() returns a field-by-field copy, so one builder can keep changing and building without
 * altering entities it already produced. The defaults describe success with a response: errorCode
 * 0, an empty errorMsg, resCode 0 and resMsg "success".
 */
package xmg.mobilebase.common.upload.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Outcome of one upload step: errorCode 0 is success, any other code names the failure; resCode
 * and resMsg carry the server's HTTP code and body when there was a response, url the request and
 * ipReplaced whether it went to a replacement IP host. The builder takes the names each task uses.
 */
public class UploadErrorEntity {

    /**
     * resCode starts at DEFAULT_RES_CODE; NO_RES_CODE is the -1 counterpart of NO_RES_MSG below.
     */
    public enum CustomResCode {
        DEFAULT_RES_CODE(0),
        NO_RES_CODE(-1);

        private final int value;

        CustomResCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CustomResMsg {
        DEFAULT_RES_MSG("success"),
        NO_RES_MSG("no response");

        private final String value;

        CustomResMsg(String value) {
            this.value = value;
        }

        @NonNull
        public String getValue() {
            return value;
        }
    }

    /**
     * Built from the defaults alone; since the class exposes no setters, every caller shares this
     * one instance unchanged.
     */
    public static final UploadErrorEntity SUCCESS = ErrorEntityBuilder.newBuilder().build();

    private int errorCode;
    @NonNull
    private String errorMsg = "";
    private int resCode = CustomResCode.DEFAULT_RES_CODE.getValue();
    @Nullable
    private String resMsg = CustomResMsg.DEFAULT_RES_MSG.getValue();
    @Nullable
    private Exception exception;
    @Nullable
    private String url;
    private boolean ipReplaced;

    public int getErrorCode() {
        return errorCode;
    }

    @NonNull
    public String getErrorMsg() {
        return errorMsg;
    }

    public int getResCode() {
        return resCode;
    }

    @Nullable
    public String getResMsg() {
        return resMsg;
    }

    @Nullable
    public Exception getException() {
        return exception;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public boolean isIpReplaced() {
        return ipReplaced;
    }

    @Override
    @NonNull
    public String toString() {
        return "UploadErrorEntity{errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", resCode=" + resCode
                + ", resMsg=" + resMsg + ", url=" + url + ", ipReplaced=" + ipReplaced
                + ", exception=" + exception + "}";
    }

    /**
     * The setters come in alias groups (errorCode, setErrorCode and setCode, and so on), and every
     * alias delegates to the plain-named method. A change to how a field is stored therefore
     * belongs only in that method.
     */
    public static class ErrorEntityBuilder {
        /**
         * The working instance, reused across calls and never handed out; build() copies it.
         */
        private final UploadErrorEntity entity = new UploadErrorEntity();

        @NonNull
        public static ErrorEntityBuilder newBuilder() {
            return new ErrorEntityBuilder();
        }

        /**
         * Same as newBuilder: each call returns a fresh builder with default fields.
         */
        @NonNull
        public static ErrorEntityBuilder builder() {
            return new ErrorEntityBuilder();
        }

        @NonNull
        public ErrorEntityBuilder errorCode(int errorCode) {
            entity.errorCode = errorCode;
            return this;
        }

        @NonNull
        public ErrorEntityBuilder setErrorCode(int errorCode) {
            return errorCode(errorCode);
        }

        @NonNull
        public ErrorEntityBuilder setCode(int errorCode) {
            return errorCode(errorCode);
        }

        @NonNull
        public ErrorEntityBuilder errorMsg(@Nullable String errorMsg) {
            // Mapping null to "" keeps getErrorMsg non-null, which the event reporter relies on
            // when it puts the message into its tag map.
            entity.errorMsg = errorMsg == null ? "" : errorMsg;
            return this;
        }

        @NonNull
        public ErrorEntityBuilder setErrorMsg(@Nullable String errorMsg) {
            return errorMsg(errorMsg);
        }

        @NonNull
        public ErrorEntityBuilder setMessage(@Nullable String errorMsg) {
            return errorMsg(errorMsg);
        }

        @NonNull
        public ErrorEntityBuilder resCode(int resCode) {
            entity.resCode = resCode;
            return this;
        }

        @NonNull
        public ErrorEntityBuilder setResCode(int resCode) {
            return resCode(resCode);
        }

        @NonNull
        public ErrorEntityBuilder resMsg(@Nullable String resMsg) {
            entity.resMsg = resMsg;
            return this;
        }

        @NonNull
        public ErrorEntityBuilder setResMsg(@Nullable String resMsg) {
            return resMsg(resMsg);
        }

        @NonNull
        public ErrorEntityBuilder exception(@Nullable Exception exception) {
            entity.exception = exception;
            return this;
        }

        @NonNull
        public ErrorEntityBuilder setException(@Nullable Exception exception) {
            return exception(exception);
        }

        @NonNull
        public ErrorEntityBuilder setCause(@Nullable Exception exception) {
            return exception(exception);
        }

        @NonNull
        public ErrorEntityBuilder url(@Nullable String url) {
            entity.url = url;
            return this;
        }

        @NonNull
        public ErrorEntityBuilder setUrl(@Nullable String url) {
            return url(url);
        }

        @NonNull
        public ErrorEntityBuilder setUploadUrl(@Nullable String url) {
            return url(url);
        }

        @NonNull
        public ErrorEntityBuilder ipReplaced(boolean ipReplaced) {
            entity.ipReplaced = ipReplaced;
            return this;
        }

        /**
         * Sets the same ipReplaced flag as ipReplaced and setReplaceIp.
         */
        @NonNull
        public ErrorEntityBuilder setIpDirect(boolean ipReplaced) {
            return ipReplaced(ipReplaced);
        }

        @NonNull
        public ErrorEntityBuilder setReplaceIp(boolean ipReplaced) {
            return ipReplaced(ipReplaced);
        }

        @NonNull
        public UploadErrorEntity build() {
            // Copying, rather than returning entity itself, keeps built entities fixed. For
            // example, build(), then errorCode(5), then build() gives one entity with code 0 and
            // one with code 5; the exception reference is shared by both.
            UploadErrorEntity copy = new UploadErrorEntity();
            copy.errorCode = entity.errorCode;
            copy.errorMsg = entity.errorMsg;
            copy.resCode = entity.resCode;
            copy.resMsg = entity.resMsg;
            copy.exception = entity.exception;
            copy.url = entity.url;
            copy.ipReplaced = entity.ipReplaced;
            return copy;
        }
    }

    /**
     * The name UploadFileServiceImpl builds with; the same builder.
     */
    public static class Builder extends ErrorEntityBuilder {
    }
}
