/*
 * Decides which patch format a download URL refers to by comparing it with the URL half of each
 * pair in the bundle's remote info. The checks run in a fixed order, and the first match wins; an
 * empty URL or no match gives UNKNOWN. getPatchManager returns the manager held by the
 * PatchRuntime singleton.
 */
package xmg.mobilebase.web_asset.core.inner;

import android.text.TextUtils;

import log.Logger;

import xmg.mobilebase.web_asset.core.model.BundleDownloadInfo;

public class WebAssetDownload {

  public static PatchType detectPatchType(BundleDownloadInfo bundleDownloadInfo,
      String url) {
    Logger.info("WebAssetDownload",
        "url: %s, remote info: %s", url, bundleDownloadInfo.remoteInfo);
    if (TextUtils.isEmpty(url)) {
      return PatchType.UNKNOWN;
    }
    // All diff URLs are checked before any full URL, so a URL listed both as a diff and as a full
    // package is reported as the diff type.
    if (url.equals(bundleDownloadInfo.remoteInfo.getBrDiffPair().first)) {
      return PatchType.BR_DIFF;
    }
    if (url.equals(bundleDownloadInfo.remoteInfo.getZ7DiffPair().first)) {
      return PatchType.Z7_DIFF;
    }
    if (url.equals(bundleDownloadInfo.remoteInfo.getZipDiffPair().first)) {
      return PatchType.ZIP_DIFF;
    }
    if (url.equals(bundleDownloadInfo.remoteInfo.getBrFullPair().first)) {
      return PatchType.BR_FULL;
    }
    if (url.equals(bundleDownloadInfo.remoteInfo.getZ7FullPair().first)) {
      return PatchType.Z7_FULL;
    }
    if (url.equals(bundleDownloadInfo.remoteInfo.getZipFullPair().first)) {
      return PatchType.ZIP_FULL;
    }
    return PatchType.UNKNOWN;
  }

  /**
   * Each constant carries a display label and a numeric id; ids 1 to 6 cover the six known formats
   * and -1 marks UNKNOWN.
   */
  public enum PatchType {

    ZIP_DIFF("Zip Diff", 1),

    ZIP_FULL("Zip Full", 2),

    Z7_DIFF("7z Diff", 3),

    Z7_FULL("7z Full", 4),

    BR_DIFF("Br Diff", 5),

    BR_FULL("Br Full", 6),

    UNKNOWN("Unknown", -1);

    public String val;
    public int id;

    PatchType(String val, int id) {
      this.val = val;
      this.id = id;
    }

  }

  public static PatchManager getPatchManager() {
    return PatchRuntime.instance().getPatchManager();
  }

}
