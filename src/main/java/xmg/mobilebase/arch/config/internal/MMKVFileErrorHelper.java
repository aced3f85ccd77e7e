/*
 * Tracks which storage modules have been flagged with errors, keeping the ids in memory and
 * persisting them as a JSON string list in error_mmkv_file_info.json under the app files
 * directory. The singleton constructor loads that file, then on a pool thread registers a receiver
 * so that updates from other processes trigger a reload. updateErrorInfo and removeErrorInfo
 * change the in-memory set and post a task that rewrites the whole file under an in-process write
 * lock and a cross-process file lock, then broadcasts to the package. The public query and update
 * methods do nothing, or return false, when the switch read at construction is off.
 */
package xmg.mobilebase.arch.config.internal;

import android.app.Application;
import android.app.XmgActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import remoteconfig2.ConfigUtils;
import remoteconfig2.RemoteConfigSwitches;
import log.Logger;
import remoteconfig.FileLockHelper;
import remoteconfig.GsonUtil;
import remoteconfig.ProcessLockInfoUtil;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class MMKVFileErrorHelper {
   private static volatile MMKVFileErrorHelper instance;
   /**
    * Module ids currently flagged; guarded by its own monitor, separate from the read/write lock,
    * which only orders file access.
    */
   private final Set<String> mErrorModuleId = new HashSet();
   private final Object mLock = new Object();
   /**
    * Reloads take the read lock and the async rewrite takes the write lock, so within one process
    * a reload never overlaps a rewrite.
    */
   private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
   private final ReentrantReadWriteLock.ReadLock mReadLock;
   private final ReentrantReadWriteLock.WriteLock mWriteLock;
   private FileLockHelper mErrorInfoMmkv;
   /**
    * Captured once at construction, so later switch changes have no effect on this instance.
    */
   private boolean mEnabled;
   private File mFileDir;
   private File mErrorInfoFile;

   /**
    * Loads before registering the receiver, so the set reflects the file before any update
    * broadcast can trigger a reload.
    */
   private MMKVFileErrorHelper() {
      this.mReadLock = this.rwl.readLock();
      this.mWriteLock = this.rwl.writeLock();
      this.mErrorInfoMmkv = new FileLockHelper("write_error_info");
      this.mEnabled = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
      this.mFileDir = XmgActivityThread.getApplication().getFilesDir();
      this.mErrorInfoFile = new File(this.mFileDir, "error_mmkv_file_info.json");
      this.reloadErrorInfo();
      this.registerBroadcastReceiver();
   }

   /**
    * A missing file or an IOException leaves the current set unchanged; the read lock is released
    * in finally on every path, including the early return.
    */
   private void readErrorInfo() {
      try {
         this.acquireReadLock();
         if (!this.mErrorInfoFile.exists()) {
            Logger.w("RemoteConfig.MMKVFileErrorHelper", "readErrorInfo mErrorInfoFile is not exist");
            return;
         }

         this.loadErrorInfoFromFile();
      } catch (IOException e) {
         Logger.e("RemoteConfig.MMKVFileErrorHelper", "readErrorInfo exception: ", e);
      } finally {
         this.releaseReadLock();
      }

   }

   /**
    * Replaces the whole set with the file's contents when parsing yields a list, and keeps the old
    * set on a null result. Bytes are decoded with the platform default charset, matching getBytes
    * in writeErrorInfo.
    */
   private void loadErrorInfoFromFile() throws IOException {
      byte[] data = ConfigUtils.readFileBytes(this.mErrorInfoFile);
      String errorInfoStr = new String(data);
      Logger.i("RemoteConfig.MMKVFileErrorHelper", "readErrorInfo errorInfoStr: " + errorInfoStr);
      Type type = (new TypeToken<List<String>>() {
      }).getType();
      List<String> errorInfoList = (List)GsonUtil.fromJsonType(errorInfoStr, type);
      if (errorInfoList != null) {
         synchronized(this.mErrorModuleId) {
            this.mErrorModuleId.clear();
            this.mErrorModuleId.addAll(errorInfoList);
         }
      }

   }

   /**
    * A lock failure is only logged, so the caller continues without the lock; releaseReadLock
    * would then throw IllegalMonitorStateException, which it also catches and logs.
    */
   private void acquireReadLock() {
      try {
         this.mReadLock.lock();
      } catch (Exception e) {
         Logger.e("RemoteConfig.MMKVFileErrorHelper", "readLock exception: ", e);
      }

   }

   /**
    * The action string matches the filter built in registerBroadcastReceiver, setPackage keeps
    * delivery inside this app, and the process-name extra lets the sending process's own receiver
    * skip it.
    */
   private void sendUpdateBroadcast() {
      String action = XmgActivityThread.currentPackageName() + ".mmkv_error_update";
      Intent intent = new Intent();
      intent.putExtra("send_broadcast_process_name", XmgActivityThread.currentProcessName());
      XmgActivityThread.getApplication().sendBroadcast(intent.setAction(action).setPackage(XmgActivityThread.currentPackageName()));
   }

   private void releaseReadLock() {
      try {
         this.mReadLock.unlock();
      } catch (Exception e) {
         Logger.e("RemoteConfig.MMKVFileErrorHelper", "unReadLock exception: ", e);
      }

   }

   private void releaseWriteLock() {
      try {
         this.mWriteLock.unlock();
      } catch (Exception e) {
         Logger.e("RemoteConfig.MMKVFileErrorHelper", "unWriteLock exception: ", e);
      }

   }

   /**
    * Serializes the whole current set, not just moduleId, so the file mirrors memory as it is when
    * this runs; moduleId only appears in the log.
    */
   private void writeErrorInfo(String moduleId, Pair<FileChannel, FileLock> processLockInfo) throws IOException {
      String errorModuleInfoStr;
      synchronized(this.mErrorModuleId) {
         errorModuleInfoStr = GsonUtil.toJson(this.mErrorModuleId);
      }
      Logger.i("RemoteConfig.MMKVFileErrorHelper", "writeErrorInfo errorModuleInfoStr: " + errorModuleInfoStr);
      if (errorModuleInfoStr == null) {
         Logger.w("RemoteConfig.MMKVFileErrorHelper", "writeErrorInfo is null");
         // The switch picks which cross-process lock is in use and must match the choice made in
         // writeErrorInfoAsync.
         if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
            this.mErrorInfoMmkv.releaseLock();
         } else {
            ProcessLockInfoUtil.releaseProcessLock(processLockInfo);
         }

      } else if (this.mFileDir == null) {
         Logger.w("RemoteConfig.MMKVFileErrorHelper", "writeErrorInfo file dir is null");
         if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
            this.mErrorInfoMmkv.releaseLock();
         } else {
            ProcessLockInfoUtil.releaseProcessLock(processLockInfo);
         }

      } else {
         // The broadcast is sent only after the file is written, so a receiving process rereads
         // the new content.
         ConfigUtils.safelyWriteToFile(errorModuleInfoStr.getBytes(), this.mFileDir.getAbsolutePath(), this.mErrorInfoFile.getName());
         Logger.i("RemoteConfig.MMKVFileErrorHelper", "sendBroadcast update error info, moduleId: " + moduleId);
         this.sendUpdateBroadcast();
      }
   }

   private void acquireWriteLock() {
      try {
         this.mWriteLock.lock();
      } catch (Exception e) {
         Logger.e("RemoteConfig.MMKVFileErrorHelper", "writeLock exception: ", e);
      }

   }

   public static MMKVFileErrorHelper getInstance() {
      if (instance == null) {
         synchronized(MMKVFileErrorHelper.class) {
            if (instance == null) {
               instance = new MMKVFileErrorHelper();
            }
         }
      }

      return instance;
   }

   /**
    * Returns false when disabled, even if ids are stored.
    */
   public boolean hasErrorInfo(String moduleId) {
      if (!this.mEnabled) {
         return false;
      } else {
         synchronized(this.mErrorModuleId) {
            return this.mErrorModuleId.contains(moduleId);
         }
      }
   }

   public void removeErrorInfo(String moduleId) {
      if (this.mEnabled) {
         // The unlocked check is a fast path; it is repeated inside the lock because another
         // thread may have removed the id in between.
         if (this.mErrorModuleId.contains(moduleId)) {
            synchronized(this.mErrorModuleId) {
               if (!this.mErrorModuleId.contains(moduleId)) {
                  return;
               }

               Logger.i("RemoteConfig.MMKVFileErrorHelper", "removeErrorInfo: " + moduleId);
               this.mErrorModuleId.remove(moduleId);
               // Runs while holding the set's monitor, but it only posts a task; the file is
               // written later on a pool thread.
               this.persistErrorInfo(moduleId);
            }

         }
      }
   }

   /**
    * errorCode is only logged; only the module id is stored, and an id already present is neither
    * added again nor rewritten.
    */
   public void updateErrorInfo(String moduleId, int errorCode) {
      if (this.mEnabled) {
         if (!this.mErrorModuleId.contains(moduleId)) {
            Logger.i("RemoteConfig.MMKVFileErrorHelper", "updateErrorInfo moduleId: " + moduleId + " errorType: " + errorCode);
            synchronized(this.mErrorModuleId) {
               if (this.mErrorModuleId.contains(moduleId)) {
                  return;
               }

               this.mErrorModuleId.add(moduleId);
               this.persistErrorInfo(moduleId);
            }

         }
      }
   }

   /**
    * Registration runs off the calling thread; if it throws, the failure is logged and this
    * process does not reload on other processes' updates.
    */
   private void registerBroadcastReceiver() {
      ThreadPool.getInstance().runTask(ThreadBiz.BS, "RemoteConfig#asyncRegisterBroadcast", new Runnable() {
         @Override
         public void run() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(XmgActivityThread.currentPackageName() + ".mmkv_error_update");

            try {
               Application mApp = XmgActivityThread.currentApplication();
               mApp.registerReceiver(new BroadcastReceiver() {
                  @Override
                  public void onReceive(Context context, Intent intent) {
                     // ignore the broadcast sent by this process itself
                     if (TextUtils.equals(intent.getStringExtra("send_broadcast_process_name"), XmgActivityThread.currentProcessName())) {
                        Logger.w("RemoteConfig.MMKVFileErrorHelper", "registerBroadcast processName equal");
                     } else {
                        Logger.i("RemoteConfig.MMKVFileErrorHelper", "receive mmkv error update");
                        // Reloads the whole file rather than applying a change, since the
                        // broadcast carries no ids.
                        MMKVFileErrorHelper.this.reloadErrorInfo();
                     }
                  }
               }, intentFilter);
            } catch (Throwable e) {
               Logger.e("RemoteConfig.MMKVFileErrorHelper", "asyncRegisterBroadcast exception: ", e);
            }

         }
      });
   }

   private void reloadErrorInfo() {
      this.readErrorInfo();
   }

   /**
    * The in-process write lock is taken first, then the cross-process file lock, and both are
    * released in reverse order in finally. The same switch is read at each step so acquire and
    * release use the same kind of lock.
    */
   private void writeErrorInfoAsync(final String moduleId) {
      ThreadPool.getInstance().postTask(ThreadBiz.BS, "RemoteConfig#updateErrorInfo", new Runnable() {
         @Override
         public void run() {
            MMKVFileErrorHelper.this.acquireWriteLock();
            Pair<FileChannel, FileLock> processLockInfo;
            if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
               MMKVFileErrorHelper.this.mErrorInfoMmkv.createProcessLock();
               // With the switch on, the lock is held inside mErrorInfoMmkv, so no channel and
               // lock pair is passed on.
               processLockInfo = null;
            } else {
               processLockInfo = ProcessLockInfoUtil.createProcessLock("write_error_info");
            }

            try {
               MMKVFileErrorHelper.this.writeErrorInfo(moduleId, processLockInfo);
            } catch (IOException e) {
               Logger.e("RemoteConfig.MMKVFileErrorHelper", "writeErrorInfo exception: ", e);
            } finally {
               if (!RemoteConfigSwitches.isFixChannelCloseYyb()) {
                  ProcessLockInfoUtil.releaseProcessLock(processLockInfo);
               } else {
                  MMKVFileErrorHelper.this.mErrorInfoMmkv.releaseLock();
               }

               MMKVFileErrorHelper.this.releaseWriteLock();
            }

         }
      });
   }

   private void persistErrorInfo(String moduleId) {
      this.writeErrorInfoAsync(moduleId);
   }
}
