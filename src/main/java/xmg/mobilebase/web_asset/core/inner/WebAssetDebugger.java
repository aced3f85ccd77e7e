/*
 * Lets a developer override installed web-asset bundles with scanned ones while debugging. A
 * scanned JSON result names a bundle id, a download URL and a directory name. When both this
 * debugger and the global debug switch are on, the zip is downloaded, unpacked into
 * filesDir/web_asset_debugger/<dirName>, and recorded in an intercept list that is persisted as
 * JSON in a key-value store. Lookups for install time, bundle directory and single files consult
 * that list and return 0 or null when disabled or when the id is absent. If a rescanned bundle
 * differs from the stored one, the old files are deleted on an IO thread before the new download
 * starts. Listeners are notified after each change to the list.
 */
package xmg.mobilebase.web_asset.core.inner;

import android.app.XmgActivityThread;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import okhttp3.Response;

import log.Logger;

import debugger.AssetDebugger;

import util.DebugSwitch;
import util.JsonUtil;
import util.Md5CheckerFactory;
import util.StringUtils;

import app.AppContext;

import checker.MD5Checker;

import storage.KvStore;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.putils.JsonUtils;
import xmg.mobilebase.sevenfaith.UnzipUtil;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.web_asset.core.WebAssetManagerImpl;
import xmg.mobilebase.web_asset.core.model.ScanBundleInfo;

public class WebAssetDebugger implements AssetDebugger {

  /**
   * Read by the lookup methods from any thread and written only by setDebugEnabled.
   */
  private volatile boolean enabled;
  private final File debuggerDir;
  /**
   * Copy-on-write so that lookups can iterate while network and IO callbacks add or remove entries
   * concurrently.
   */
  private final List<ScanBundleInfo> interceptBundles;
  private final List<Listener> listeners;

  /**
   * Opened lazily by getStorage() on first use.
   */
  private KvStore storage;

  public WebAssetDebugger() {
    debuggerDir = new File(XmgActivityThread.currentApplication().getApplicationContext().getFilesDir(),
        "web_asset_debugger");
    interceptBundles = new CopyOnWriteArrayList<>();
    listeners = new CopyOnWriteArrayList<>();
  }

  @Override
  public void setDebugEnabled(boolean enable) {
    enabled = enable;
    // Disabling clears only the in-memory list; the persisted JSON stays, so enabling again
    // restores the same bundles through loadInterceptBundles.
    if (enabled) {
      loadInterceptBundles();
    } else {
      interceptBundles.clear();
    }
    notifyListeners();
  }

  private void notifyListeners() {
    for (Listener listener : listeners) {
      if (listener == null) {
        continue;
      }
      listener.onChanged();
    }
  }

  /**
   * A result of 0 means no debug bundle overrides this component.
   */
  @Override
  public long getBundleInstallTime(@NonNull String cpntId) {
    if (!enabled) {
      return 0L;
    }
    ScanBundleInfo bundleInfo = findBundleById(cpntId);
    if (bundleInfo != null) {
      return bundleInfo.getBundleInstallTime();
    }
    return 0L;
  }

  @Override
  public void onScanResult(@NonNull String jsonResult, PrepareCallback prepareCallback,
      DownloadCallback downloadCallback) {
    // Two gates apply: this debugger's own flag, which toasts a hint when off, and the global
    // DebugSwitch, which returns silently.
    if (!enabled) {
      showToast("please open webAsset debug switch");
      return;
    }
    if (!isDebugSwitchOpen()) {
      return;
    }
    final ScanBundleInfo bundleInfo = JsonUtil.fromJson(jsonResult, ScanBundleInfo.class);
    if (bundleInfo == null || !bundleInfo.isValid()) {
      Logger.warn("WebAsset.WebAssetDebugger",
          "scan result is invalid. %s", jsonResult);
      return;
    }
    // Canonical paths resolve ".." in dirName. Example: with base .../files/web_asset_debugger,
    // dirName "a" resolves to .../web_asset_debugger/a and passes, while "../x" resolves to
    // .../files/x and is rejected.
    if (!isBundleFolderInsideDebuggerDir(bundleInfo)) {
      Logger.warn("WebAsset.WebAssetDebugger",
          "scan result dir_name is invalid. %s", jsonResult);
      return;
    }
    bundleInfo.setBundleInstallTime(System.currentTimeMillis());
    final ScanBundleInfo oldBundleInfo = findSameBundle(bundleInfo);
    if (oldBundleInfo == null) {
      downloadBundle(bundleInfo, prepareCallback, downloadCallback);
      return;
    }
    // A different bundle with the same id is downloaded only after the old files are cleared
    // successfully; if clearing fails, the old entry stays in the list.
    if (!oldBundleInfo.equals(bundleInfo)) {
      Logger.info("WebAsset.WebAssetDebugger",
          "delete local out-of-date bundle. %s", oldBundleInfo);
      clearBundle(oldBundleInfo, new ClearCallback() {
        @Override
        public void onCleared(boolean success) {
          if (success) {
            interceptBundles.remove(oldBundleInfo);
            downloadBundle(bundleInfo, prepareCallback, downloadCallback);
            notifyListeners();
          } else {
            showToast("clean old bundleInfo fail");
          }
        }
      });
    } else {
      Logger.info("WebAsset.WebAssetDebugger",
          "already downloaded before, no need to download again");
      // The same bundle already unpacked is reused, and only onPrepared fires; no download
      // callback is made.
      if (prepareCallback != null) {
        invokeOnPrepared(prepareCallback);
      }
    }
  }

  private static boolean isDebugSwitchOpen() {
    return DebugSwitch.isOpen();
  }

  @Nullable
  @Override
  public String getBundleDirPath(String cpntId) {
    if (!enabled) {
      return null;
    }
    ScanBundleInfo bundleInfo = findBundleById(cpntId);
    if (bundleInfo != null) {
      Logger.info("WebAsset.WebAssetDebugger",
          "intercept getBundleDir %s", cpntId);
      // Entries are added only after a successful unzip, so a returned path points at unpacked
      // content.
      return getBundleFolder(bundleInfo).getAbsolutePath();
    }
    return null;
  }

  @Nullable
  @Override
  public String interceptFile(String cpntId, String filename) {
    if (!enabled) {
      return null;
    }
    ScanBundleInfo bundleInfo = findBundleById(cpntId);
    if (bundleInfo == null) {
      return null;
    }
    // filename is resolved relative to the bundle folder, and only an existing regular file is
    // returned.
    File existFile = new File(getBundleFolder(bundleInfo), filename);
    if (!existFile.isFile()) {
      return null;
    }
    Logger.info("WebAsset.WebAssetDebugger",
        "intercept file: %s", existFile.getPath());
    return existFile.getAbsolutePath();
  }

  /**
   * Replaces any entry with the same bundle id, so additions made here keep one entry per id. The
   * whole list is then rewritten to storage with a synchronous commit.
   */
  private void addInterceptBundle(@NonNull ScanBundleInfo bundleInfo) {
    ScanBundleInfo old = findSameBundle(bundleInfo);
    if (old != null) {
      interceptBundles.remove(old);
    }
    interceptBundles.add(bundleInfo);
    getStorage().putString("KEY_INTERCEPT_BUNDLES",
            JsonUtil.toJson(interceptBundles))
        .commit();
    notifyListeners();
  }

  private void loadInterceptBundles() {
    String json = getStorage().getString("KEY_INTERCEPT_BUNDLES", null);
    if (!TextUtils.isEmpty(json)) {
      try {
        // If parsing throws after this clear, the in-memory list is left empty; a null or empty
        // stored value leaves the list untouched.
        interceptBundles.clear();
        interceptBundles.addAll(JsonUtils.fromJsonArray(json, ScanBundleInfo.class));
      } catch (Exception ex) {
        Logger.warn("WebAsset.WebAssetDebugger",
            "updateIntercepted json parse fail. %s", ex.getMessage());
      }
    }
  }

  private KvStore getStorage() {
    if (storage == null) {
      storage = AppContext.getContext()
          .openKvStore("web-asset-debugger", true, null);
    }
    return storage;
  }

  /**
   * Starts by showing a toast and posting onDownloading, then issues an async GET. Success leads
   * to unzipBundle; a non-success code or an IOException only shows a toast, so onPrepared is
   * never called in those cases.
   */
  private void downloadBundle(@NonNull final ScanBundleInfo bundleInfo, final PrepareCallback prepareCallback,
      final DownloadCallback downloadCallback) {
    showToast("begin download scan scanBundleInfo" + bundleInfo.bundleId);
    invokeOnDownloading(downloadCallback);
    final String fullUrl = bundleInfo.fullUrl;
    if (fullUrl == null) {
      Logger.warn("WebAsset.WebAssetDebugger", "fullUrl is null!");
      return;
    }
    QuickCall.get(fullUrl).build().enqueue(new QuickCall.ResponseCallback<Response>() {
      @Override
      public void onResponse(QuickHttpResult<Response> quickCallResponse) {
        if (!quickCallResponse.isSuccessful()) {
          showToast("Network Error: " + quickCallResponse.code());
          return;
        }
        unzipBundle(quickCallResponse.body(), bundleInfo, prepareCallback);
      }

      @Override
      public void onFailure(IOException e) {
        showToast("Network Error: " + e.getMessage());
      }
    });
  }

  /**
   * onDownloading runs on an IO pool thread, not the UI thread.
   */
  private void invokeOnDownloading(@NonNull final DownloadCallback downloadCallback) {
    ThreadPool.getInstance().ioTask(ThreadBiz.BS, "WebAssetDebugger#invokeOnDownloading", new Runnable() {
      @Override
      public void run() {
        downloadCallback.onDownloading();
      }
    });
  }

  /**
   * The whole response body is read into memory and unpacked into the bundle folder. The bundle is
   * registered, prepared and announced only after unzip returns, so any exception along the way
   * leaves it unregistered and shows a failure toast.
   */
  private void unzipBundle(okhttp3.Response response, @NonNull ScanBundleInfo bundleInfo,
      final PrepareCallback prepareCallback) {
    ZipInputStream zis = null;
    try {
      byte[] body = response.body().bytes();
      ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body));
      zis = in;
      UnzipUtil.unzip(zis, getBundleFolder(bundleInfo).getAbsolutePath());
      addInterceptBundle(bundleInfo);
      if (prepareCallback != null) {
        invokeOnPrepared(prepareCallback);
      }
      //通知上层，bundle 发生了变化。
      WebAssetManagerImpl webAssetManager = (WebAssetManagerImpl) AppContext.getWebAssetManager();
      webAssetManager.notifyBundleUpdated(bundleInfo.bundleId);
      Logger.info("WebAsset.WebAssetDebugger", "scan bundle success. %s", bundleInfo);
      showToast("scanBundleInfo scan success. " + bundleInfo.bundleId);
    } catch (Exception ex) {
      showToast("scanBundleInfo scan fail ." + ex.getMessage());
    } finally {
      // Closes the zip stream on both success and failure paths.
      StringUtils.closeQuietly(zis);
    }
  }

  /**
   * onPrepared is posted to the UI thread, so it runs after this method returns.
   */
  private void invokeOnPrepared(@NonNull final PrepareCallback prepareCallback) {
    ThreadPool.getInstance().uiTask(ThreadBiz.BS, "WebAssetDebugger#invokeOnPrepared", new Runnable() {
      @Override
      public void run() {
        prepareCallback.onPrepared();
      }
    });
  }

  /*
    Bundle files location: {filesDir}/web_asset_debugger/{dirName}/{filename}
   */
  private File getBundleFolder(@NonNull ScanBundleInfo bundleInfo) {
    return new File(debuggerDir, bundleInfo.dirName);
  }

  private boolean isBundleFolderInsideDebuggerDir(@NonNull ScanBundleInfo bundleInfo) {
    try {
      String base = debuggerDir.getCanonicalPath();
      String folder = getBundleFolder(bundleInfo).getCanonicalPath();
      // The base itself is accepted (for example dirName "."), as is any path under base plus a
      // separator. A bare prefix check would also accept sibling directories such as
      // web_asset_debugger2.
      return folder.equals(base) || folder.startsWith(base + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Runs on an IO thread. The file list comes from the bundle's "<id>.md5checker" file; when it
   * lists nothing, the bundle counts as cleared without deleting anything. Otherwise each listed
   * file is deleted, and a failed delete marks the clear as failed but the loop continues. The
   * result then goes to clearCallback on the UI thread.
   */
  private void clearBundle(@NonNull final ScanBundleInfo bundleInfo, final ClearCallback clearCallback) {

    ThreadPool.getInstance().ioTask(ThreadBiz.BS, "WebAssetDebugger#clearBundleFiles", new Runnable() {
      @Override
      public void run() {
        boolean cleared = false;
        Logger.info("WebAsset.WebAssetDebugger",
            "start to clear bundleInfo: %s", bundleInfo.bundleId);
        // delete md5checker file
        File md5CheckerFile = new File(getBundleFolder(bundleInfo),
            bundleInfo.bundleId + ".md5checker");
        try {
          MD5Checker md5Checker = Md5CheckerFactory.create(md5CheckerFile.toString());
          Set<String> patchedFiles = null;
          if (md5Checker != null) {
            patchedFiles = md5Checker.getFileNames();
          }
          if (patchedFiles == null || patchedFiles.isEmpty()) {
            cleared = true;
            Logger.info("WebAsset.WebAssetDebugger",
                "empty bundleInfo. %s", bundleInfo.bundleId);
          } else {
            // The result of deleting the checker file does not affect the cleared flag.
            if (md5CheckerFile.delete()) {
              // ignore.
            }
            File bundleFolder = getBundleFolder(bundleInfo);
            cleared = true;
            int count = 1;
            for (String filename : patchedFiles) {
              File file = new File(bundleFolder, filename);
              if (file.isFile() && file.exists()) {
                if (file.delete()) {
                  count++;
                  continue;
                }
                cleared = false;
                Logger.warn("WebAsset.WebAssetDebugger",
                    "delete file fail. %s", file.getAbsolutePath());
              } else {
                count++;
              }
            }
            Logger.info("WebAsset.WebAssetDebugger",
                "delete %d files", count);
          }
        } catch (Exception e) {
          cleared = false;
          Logger.warn("WebAsset.WebAssetDebugger",
              "clearBundleFiles error. %s", e.getMessage());
        }
        if (cleared) {
          showToast("clean success." + bundleInfo.bundleId);
        } else {
          showToast("clean fail ." + bundleInfo.bundleId);
        }
        if (clearCallback != null) {
          invokeOnCleared(cleared, clearCallback);
        }
      }
    });
  }

  private void invokeOnCleared(final boolean cleared, final ClearCallback clearCallback) {
    if (clearCallback == null) {
      return;
    }
    ThreadPool.getInstance().uiTask(ThreadBiz.BS, "WebAssetDebugger#invokeOnCleared", new Runnable() {
      @Override
      public void run() {
        clearCallback.onCleared(cleared);
      }
    });
  }

  /**
   * The toast is posted to the UI thread, so this can be called from network and IO callbacks; the
   * message is also written to the debug log.
   */
  private void showToast(final String msg) {
    ThreadPool.getInstance().uiTask(ThreadBiz.BS, "WebAssetDebugger#toast", new Runnable() {
      @Override
      public void run() {
        Toast.makeText(XmgActivityThread.currentApplication().getApplicationContext(),
            msg, Toast.LENGTH_SHORT).show();
      }
    });
    Logger.debug("WebAsset.WebAssetDebugger", msg);
  }


  /**
   * Returns the first entry whose id matches; a null cpntId never matches because equals(null) is
   * false.
   */
  private @Nullable ScanBundleInfo findBundleById(final String cpntId) {
    for (ScanBundleInfo item : interceptBundles) {
      if (item != null && item.bundleId != null && item.bundleId.equals(cpntId)) {
        return item;
      }
    }
    return null;
  }

  private @Nullable ScanBundleInfo findSameBundle(@NonNull ScanBundleInfo bundleInfo) {
    return findBundleById(bundleInfo.bundleId);
  }

  /**
   * Holds the same three JSON keys as the scan payload. Equality compares all three strings
   * null-safely, and isValid requires each to be non-empty.
   */
  public static class ScanResult implements Serializable {

    @SerializedName("cpnt_id")
    @Nullable
    public String bundleId;
    @SerializedName("full_url")
    @Nullable
    public String fullUrl;
    @SerializedName("dir_name")
    @Nullable
    public String dirName;

    @Override
    public boolean equals(@Nullable Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof ScanResult)) {
        return false;
      }
      ScanResult that = (ScanResult) obj;
      return TextUtils.equals(this.bundleId, that.bundleId) &&
          TextUtils.equals(this.fullUrl, that.fullUrl) &&
          TextUtils.equals(this.dirName, that.dirName);
    }

    @Override
    public int hashCode() {
      return bundleId != null ? bundleId.hashCode() : super.hashCode();
    }

    boolean isValid() {
      return !TextUtils.isEmpty(bundleId) && !TextUtils.isEmpty(fullUrl)
          && !TextUtils.isEmpty(dirName);
    }

    @NonNull
    @Override
    public String toString() {
      return "ScanResult{" +
          "bundleId='" + bundleId + '\'' +
          "full_url='" + fullUrl + '\'' +
          "dir_name='" + dirName + '\'' +
          '}';
    }
  }
}
