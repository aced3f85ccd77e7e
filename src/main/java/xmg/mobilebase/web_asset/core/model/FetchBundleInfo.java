/*
 * Holds the options for one bundle fetch: a main business type and a set of extra ones, whether to
 * download immediately, a start time, a priority, and whether background download is allowed.
 * Every field can be changed through its setter. Only setDownloadImmediately also changes another
 * field: it moves the priority up to at least 8 when the download is immediate, and down to at
 * most 2 when it is not.
 */
package xmg.mobilebase.web_asset.core.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class FetchBundleInfo implements Serializable {
    private boolean mDownloadImmediately;

    private int mDownloadPriority;
    private long mStartTime;
    /**
     * Starts empty and grows only through addBizType, and the set drops duplicates. getBizTypes
     * returns this same set, so changes a caller makes to it change this object.
     */
    private final Set<String> mBizTypes = new HashSet<>();
    private String mBizType;
    /**
     * 是否允许在后台下载
     */
    private boolean mAllowBackgroundDownload;

    /**
     * The priority is stored exactly as given, without the bound that setDownloadImmediately
     * applies. For example, (immediate true, priority 3) keeps 3 until setDownloadImmediately is
     * called.
     */
    public FetchBundleInfo(String bizType, boolean downloadImmediately, long startTime, boolean allowBackgroundDownload, int downloadPriority) {
        mBizType = bizType;
        mDownloadImmediately = downloadImmediately;
        mStartTime = startTime;
        mAllowBackgroundDownload = allowBackgroundDownload;
        mDownloadPriority = downloadPriority;
    }

    public void addBizType(String bizType) {
        mBizTypes.add(bizType);
    }

    public boolean isAllowBackgroundDownload() {
        return mAllowBackgroundDownload;
    }

    public String getBizType() {
        return mBizType;
    }

    public Set<String> getBizTypes() {
        return mBizTypes;
    }

    public int getDownloadPriority() {
        return mDownloadPriority;
    }

    public boolean isDownloadImmediately() {
        return mDownloadImmediately;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setAllowBackgroundDownload(boolean allowBackgroundDownload) {
        mAllowBackgroundDownload = allowBackgroundDownload;
    }

    public void setBizType(String bizType) {
        mBizType = bizType;
    }

    public void setDownloadImmediately(boolean downloadImmediately) {
        mDownloadImmediately = downloadImmediately;
        // 如果是立即下载那么优先级不得低于 8，否则不得高于 2
        if (mDownloadImmediately && mDownloadPriority < 8) {
            mDownloadPriority = 8;
        } else if (!mDownloadImmediately && mDownloadPriority > 2) {
            mDownloadPriority = 2;
        }
    }

    /**
     * This setter applies no bound, so calling it after setDownloadImmediately can undo the bound
     * that call set.
     */
    public void setDownloadPriority(int downloadPriority) {
        mDownloadPriority = downloadPriority;
    }

    @Override
    public String toString() {
        return "FetchBundleInfo{" +
                "mDownloadImmediately=" + mDownloadImmediately +
                ", mDownloadPriority=" + mDownloadPriority +
                ", mStartTime=" + mStartTime +
                ", mBizTypes=" + mBizTypes +
                ", mBizType='" + mBizType + '\'' +
                ", mAllowBackgroundDownload=" + mAllowBackgroundDownload +
                '}';
    }
}
