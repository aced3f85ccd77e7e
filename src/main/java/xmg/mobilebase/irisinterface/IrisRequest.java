/*
 * Immutable description of one download, made only through Builder because the constructor is
 * private. build() copies every builder field into a new request, so changing the builder
 * afterwards leaves requests already built unchanged, and one builder can make several requests.
 * The getters only return stored values; nothing here checks url, priority or the MD5 settings.
 */
package xmg.mobilebase.irisinterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What a caller asks Iris to download. Built with Builder; priority is one of 0, 2, 4, 8.
 */
public class IrisRequest {
    @NonNull
    private final String url;
    @NonNull
    private final String business;
    @NonNull
    private final String tag;
    @Nullable
    private final String saveDir;
    @Nullable
    private final String fileName;
    @Nullable
    private final String md5;
    @Nullable
    private final String appData;
    /**
     * Any int is stored as given; the builder does not map or clamp it, so keeping to 0, 2, 4 or 8
     * is up to the caller.
     */
    private final int priority;
    private final boolean resumable;
    /**
     * Kept apart from md5: a request may carry a hash with checkMd5 false, or the reverse, and
     * this class accepts both.
     */
    private final boolean checkMd5;

    private IrisRequest(@NonNull Builder builder) {
        this.url = builder.url;
        this.business = builder.business;
        this.tag = builder.tag;
        this.saveDir = builder.saveDir;
        this.fileName = builder.fileName;
        this.md5 = builder.md5;
        this.appData = builder.appData;
        this.priority = builder.priority;
        this.resumable = builder.resumable;
        this.checkMd5 = builder.checkMd5;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public String getBusiness() {
        return business;
    }

    @NonNull
    public String getTag() {
        return tag;
    }

    @Nullable
    public String getSaveDir() {
        return saveDir;
    }

    @Nullable
    public String getFileName() {
        return fileName;
    }

    @Nullable
    public String getMd5() {
        return md5;
    }

    @Nullable
    public String getAppData() {
        return appData;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isResumable() {
        return resumable;
    }

    public boolean isCheckMd5() {
        return checkMd5;
    }

    public static class Builder {
        /**
         * The three required strings start as empty strings rather than null, so their NonNull
         * getters hold even when a caller never sets them.
         */
        private String url = "";
        private String business = "";
        private String tag = "";
        private String saveDir;
        private String fileName;
        private String md5;
        private String appData;
        /**
         * Priority 4 applies when priority() is never called; resumable and checkMd5 default to
         * false.
         */
        private int priority = 4;
        private boolean resumable;
        private boolean checkMd5;

        @NonNull
        public Builder url(@NonNull String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder business(@NonNull String business) {
            this.business = business;
            return this;
        }

        @NonNull
        public Builder tag(@NonNull String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * saveDir and fileName may stay null; this class chooses no directory or name of its own.
         */
        @NonNull
        public Builder saveDir(@Nullable String saveDir) {
            this.saveDir = saveDir;
            return this;
        }

        @NonNull
        public Builder fileName(@Nullable String fileName) {
            this.fileName = fileName;
            return this;
        }

        @NonNull
        public Builder md5(@Nullable String md5) {
            this.md5 = md5;
            return this;
        }

        @NonNull
        public Builder appData(@Nullable String appData) {
            this.appData = appData;
            return this;
        }

        @NonNull
        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        @NonNull
        public Builder resumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        @NonNull
        public Builder checkMd5(boolean checkMd5) {
            this.checkMd5 = checkMd5;
            return this;
        }

        @NonNull
        public IrisRequest build() {
            // The builder passes itself to the constructor, which reads the builder's fields at
            // this moment only.
            return new IrisRequest(this);
        }
    }
}
