package upgrade.iris;

import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisCallerInfo;
import xmg.mobilebase.irisinterface.IrisResult;

/**
 * One upgrade download run through Iris: whether the download is still needed, where it goes, the
 * callback of the download and its events.
 *
 * @param <T> the upgrade info the task downloads
 */
public interface UpgradeTask<T> {

    /**
     * @param callerInfo what Iris already downloaded for this task; null when nothing
     */
    boolean shouldDownload(IrisCallerInfo callerInfo);

    IrisCallback<IrisResult> getDownloadCallback();

    void onBeginDownloadError(Exception e);

    void onDownloadSuccess(IrisCallerInfo callerInfo);

    void onBeginDownload(String saveAbsolutePath);

    String getSavePath();

    String getBizName();

    String getPatchPath();

    int getType();

    boolean isAutoDownload();

    T getUpgradeInfo();
}
