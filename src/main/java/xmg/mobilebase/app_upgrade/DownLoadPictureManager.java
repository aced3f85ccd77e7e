/*
 * Fetches the upgrade picture described by remote config and keeps one verified local copy.
 * downloadPicture reads an ImageInfo through readUpgradePictureConfig and stops if its url or md5
 * is empty. It also stops if the saved file already has the expected MD5. Otherwise it downloads
 * to upgrade_picture.png in the app files directory. The stored path in UpgradePrefs changes only
 * after a successful download whose MD5 matches, so it only ever points at a verified file. Both
 * outcomes send tracking event 10295 with the result.
 */
package xmg.mobilebase.app_upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import config.remote.ConfigManager;
import log.Logger;
import upgrade.util2.FileMd5Util;
import upgrade.util2.TrackReportUtils;

import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.common_upgrade.UpgradeConstants;

public class DownLoadPictureManager {

  public static void downloadPicture(Context context) {
    Logger.i("Upgrade.DownLoadPictureManager", "downloadPicture");

    final ImageInfo imageInfo = readUpgradePictureConfig();
    Logger.infoFormat("Upgrade.DownLoadPictureManager", "downloadPicture imageInfo: %s", imageInfo);
    // Config may give a url without an md5 or the reverse; either gap stops the download, since
    // the file could not be verified.
    if (TextUtils.isEmpty(imageInfo.url) || TextUtils.isEmpty(imageInfo.md5)) {
      Logger.infoFormat("Upgrade.DownLoadPictureManager", "upgrade picture url or md5 is empty, url: %s, md5: %s", imageInfo.url, imageInfo.md5);
      return;
    }

    String picturePath = UpgradePrefs.getInstance().getPicturePath();
    // A stored path whose file MD5 equals the expected one means the picture is current. An empty
    // path or a mismatch leads on to a fresh download.
    if (!TextUtils.isEmpty(picturePath) && imageInfo.md5.equals(FileMd5Util.getFileMd5(new File(picturePath)))) {
      Logger.infoFormat("Upgrade.DownLoadPictureManager", "had download, path: %s, md5: %s", picturePath, imageInfo.md5);
      return;
    }

    final File target;
    try {
      String dir = context.getApplicationContext().getFilesDir().getAbsolutePath();
      // Every download uses this one file name, so at most one picture file lives in the files
      // directory.
      String path = dir + "/upgrade_picture.png";
      target = new File(path);
    } catch (Exception e) {
      Logger.i("Upgrade.DownLoadPictureManager", "createFile failed");
      return;
    }

    QuickCall.newBuilderWithDefaults(imageInfo.url).build().download(target, new QuickCall.DownloadCallback() {
      @Override
      public void onFailure(IOException e) {

        Map<String, String> params = new HashMap<>();
        params.put("event", "downloadPicture");
        params.put("result", "failed");

        TrackReportUtils.reportTrackEvent(10295L, null, params, null, null);

        Logger.infoFormat("Upgrade.DownLoadPictureManager", "download failed, file: %s, error: %s", target.getAbsolutePath(), e.toString());
      }

      @Override
      public void onProgress(long max, long progress) {

      }

      @Override
      public void onSuccess(File file) {

        Map<String, String> params = new HashMap<>();
        params.put("event", "downloadPicture");
        params.put("result", "success");

        TrackReportUtils.reportTrackEvent(10295L, null, params, null, null);

        if(imageInfo.md5.equals(FileMd5Util.getFileMd5(file))) {
          UpgradePrefs.getInstance().setPicturePath(file.getAbsolutePath());
          Logger.infoFormat("Upgrade.DownLoadPictureManager", "download success, target: %s, md5: %s", file.getAbsolutePath(), imageInfo.md5);
        } else {
          Logger.infoFormat("Upgrade.DownLoadPictureManager", "download failed(md5 mismatch), target: %s, md5(info): %s, md5(target): %s",
              file.getAbsolutePath(), imageInfo.md5, FileMd5Util.getFileMd5(file));
        }
      }
    });
  }

  /**
   * Falls back to the UpgradeConstants default url and md5 when the config is empty, parses to
   * null or throws, so it never returns null. Fields can still be null when the JSON lacks them,
   * which the caller's empty checks handle.
   */
  private static ImageInfo readUpgradePictureConfig() {
    String upgradePictureConfig = ConfigManager.getInstance().getConfiguration("upgrade.upgrade_picture", "");
    if (!TextUtils.isEmpty(upgradePictureConfig)) {
      Logger.i("Upgrade.DownLoadPictureManager", "[readUpgradePictureConfig] upgradePictureConfig:" + upgradePictureConfig);
      try {
        Type type = new TypeToken<ImageInfo>() {
        }.getType();
        Gson gson = Foundation.instance().resourceSupplier().safeGson().get();
        ImageInfo imageInfo = gson.fromJson(upgradePictureConfig, type);
        if (imageInfo != null) {
          return imageInfo;
        } else {
          return new ImageInfo(UpgradeConstants.getDefaultPictureUrl(), UpgradeConstants.getDefaultPictureMd5());
        }
      } catch (Exception e) {
        Logger.i("Upgrade.DownLoadPictureManager", "[readUpgradePictureConfig] 解析Json异常 upgradePictureConfig:" + upgradePictureConfig);
        return new ImageInfo(UpgradeConstants.getDefaultPictureUrl(), UpgradeConstants.getDefaultPictureMd5());
      }
    } else {
      Logger.i("Upgrade.DownLoadPictureManager", "[readUpgradePictureConfig] null.");
      return new ImageInfo(UpgradeConstants.getDefaultPictureUrl(), UpgradeConstants.getDefaultPictureMd5());
    }
  }


  /**
   * Immutable url and md5 pair parsed from config.
   */
  private static class ImageInfo implements Serializable {
    public final String url;
    public final String md5;

    public ImageInfo(String url, String md5) {
      this.url = url;
      this.md5 = md5;
    }

    @Override
    public String toString() {
      return "ImageInfo{" +
          "url='" + url + '\'' +
          ", md5='" + md5 + '\'' +
          '}';
    }
  }
}
