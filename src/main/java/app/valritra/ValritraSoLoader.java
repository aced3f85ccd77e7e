/*
 * Loads a named native library once per process. It first loads a fixed chain of dependency
 * libraries, then records the name so later calls return at once. One lock on
 * NativeLibLoader.class guards both the check and the loading. Old entries in the application temp
 * directory are also pruned: in a background task before each load when the flag is on, or inline
 * after each load attempt otherwise.
 */
package app.valritra;

import android.util.Log;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.exp.ExpConfigManager;
import app.pmm.NativeLibLoader;
import app.storage4.StorageHelper;
import config.remote.ConfigManager;
import log.Logger;
import yuv.YuvLibrary;

import xmg.mobilebase.fdkaac.FdkAAC;
import xmg.mobilebase.sargeras.inh.ICommon;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.tronav.TronAVLoader;

public class ValritraSoLoader {

  /**
   * Read once when the class initializes, so flag changes take effect only in a new process.
   */
  private static boolean deleteWhenLoad =
      ExpConfigManager.getExpProvider().isFlowControl("ab_valritra_delete_when_load_612", true);

  private static final NativeLibLoader loader =
      new NativeLibLoader() {
        @Override
        public void loadLibrary(String libname) {
          System.loadLibrary(libname);
        }
      };

  public static boolean isLoaded(String name) {
    // Uses the same lock as loadInternal, so a caller never sees a load that is still halfway
    // done.
    synchronized (NativeLibLoader.class) {
      return loadedLibs.contains(name);
    }
  }

  public static boolean load(String name) {
    if (deleteWhenLoad) {
      // delete expired files in the valritra temp dir in the background
      ThreadPool.getInstance()
          .postTask(
              ThreadBiz.Sagera,
              "ValritraLoader#deleteExpiredFile",
              () -> deleteExpiredFiles());
    }
    return loadInternal(loader, name);
  }

  private static final Set<String> loadedLibs = new CopyOnWriteArraySet<>();

  /**
   * On a cached name this returns true before any dependency loading or inline cleanup.
   */
  private static boolean loadInternal(NativeLibLoader nloader, String name) {
    synchronized (NativeLibLoader.class) {
      if (loadedLibs.contains(name)) {
        return true;
      }

      boolean result = false;
      boolean fdkProxy = ExpConfigManager.getExpProvider().isFlowControl(
              "ab_valritra_use_fdk_api_608", true);

      try {
        NativeLibLoader loader = nloader != null ? nloader : ValritraSoLoader.loader;
        // Dependencies load in this fixed order before the target. The yuv, fdk_aac and ffmpeg-xmg
        // libraries are loaded directly only when their own loaders report they are not already
        // available.
        loader.loadLibrary("c++_shared");
        if (!YuvLibrary.load()) {
          Logger.info(TAG, "Yuv.load() failed, use system instead");
          loader.loadLibrary("yuv");
        }

        // fdk_aac is loaded here when the fdk proxy flag is off, or when FdkAAC reports that it is
        // not loaded.
        if (!fdkProxy || !FdkAAC.isLoaded()) {
          loader.loadLibrary("fdk_aac");
        }
        
        loader.loadLibrary("audio_engine");

        if (!TronAVLoader.loadFfmpeg()) {
          loader.loadLibrary("ffmpeg-xmg");
        }
        loader.loadLibrary(name);

        Logger.info(TAG, "loadNativeOnce: lib load succ " + name);
        // The name is recorded only after every load succeeds. On any Throwable, including
        // UnsatisfiedLinkError, the error is logged, false is returned, and the next call retries
        // the whole chain.
        loadedLibs.add(name);
        result = true;
      } catch (Throwable err) {
        Logger.error(TAG, Log.getStackTraceString(err));
      }

      if (!deleteWhenLoad) {
        deleteExpiredFiles();
      }

      return result;
    }
  }

  private static void deleteExpiredFiles() {
    try {
      String valritraFilePath = (String) ICommon.applicationTempDirPath();
      if(valritraFilePath == null){
        return;
      }

      File valritraFile = new File(valritraFilePath);
      Logger.info(
          TAG,
          "valritra temp dir: "
              + valritraFilePath
              + ", exist? "
              + valritraFile.exists()
              + ", isDir? "
              + valritraFile.isDirectory());
      if (valritraFile.exists() && valritraFile.isDirectory()) {
        File[] valritraFiles = valritraFile.listFiles();

        if (valritraFiles == null || valritraFiles.length == 0) {
          Logger.info(TAG, "no sub dirs");
          return;
        }

        // The limit is in days and defaults to 1. A non-numeric value makes parseInt throw, and
        // the outer catch then ends the cleanup.
        String strExpiredTimeLimit =
            ConfigManager.getInstance().getConfiguration("valritra.expired_time_limit", "1");
        int expiredTimeLimit = 1;
        if (strExpiredTimeLimit != null) {
          expiredTimeLimit = Integer.parseInt(strExpiredTimeLimit);
        }
        long currentTimeMillis = System.currentTimeMillis();
        for (File file : valritraFiles) {
          long lastModified = file.lastModified();
          // With a limit of 1 the threshold is 1 × 86,400,000 ms, so an entry last modified 25
          // hours ago is deleted. The 24L forces long arithmetic, so large day counts do not
          // overflow int.
          if (currentTimeMillis - lastModified > expiredTimeLimit * 24L * 3600 * 1000L) {
            Logger.info(TAG, "deleteFile: " + file.getAbsolutePath());
            // Only direct children of the temp directory are checked. An expired directory is
            // removed along with all its contents.
            if (file.isDirectory()) {
              StorageHelper.deleteRecursively(file, "xmg.mobilebase.sargeras.inh.ValritraLoader");
            } else {
              StorageHelper.deleteFile(file, "xmg.mobilebase.sargeras.inh.ValritraLoader");
            }
          }
        }
      }
    } catch (Throwable e) {
      // Any failure here is only logged, so cleanup never affects the load result.
      Logger.warn(TAG, "remove valritra dirpath catch exception");
    }
  }

  private static final String TAG = "ValritraSoLoader";
}
