/*
 * Counts per-module read and write outcomes of the storage layer and sends them as metric events
 * through ReportUtils. Reads are recorded on a low-priority pool task that accumulates counts and
 * sends a read report once the total passes a threshold. Writes are counted on the caller's thread
 * and sent only when reportWrite is called. The other report methods send one-off events about
 * load failures, save failures, load status and write error codes. Every public method does
 * nothing when the switch read at class initialization is off, and counter updates lock on the
 * moduleId string object passed in.
 */
package xmg.mobilebase.arch.config.internal;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.remoteconfig3.AppStatusHelper;
import remoteconfig2.RemoteConfigSwitches;
import log.Logger;
import remoteconfig.ProcessUtils;
import remoteconfig.ReportUtils;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.ConfigState;
import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadGuard;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.threadpool.ThreadTask;

public class MMKVWriteReadRecord {
   /**
    * Keyed by module id plus "read" or "write", so "mango_ab" gives "mango_abread"; errorCounts
    * uses the same keys.
    */
   private static final Map<String, Integer> successCounts = new ConcurrentHashMap();
   private static final Map<String, Integer> errorCounts = new ConcurrentHashMap();
   /**
    * Keyed by the bare module id; counts read failures flagged as read errors.
    */
   private static final Map<String, Integer> errorCountsWhenLoad = new ConcurrentHashMap();
   private static final Map<String, Integer> writeRetryErrorCounts = new ConcurrentHashMap();
   /**
    * Subset of errorCountsWhenLoad that counts only read errors where the file was not empty.
    */
   private static final Map<String, Integer> loadFailedCounts = new ConcurrentHashMap();
   /**
    * Both values are read once when the class loads, so later switch changes are not seen.
    */
   private static boolean enabled = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
   private static int maxReadRecords = RemoteConfigSwitches.getReportFrequency();

   /**
    * Clears only read-side entries; the module's write counters are left intact.
    */
   private static void clearReadRecords(String moduleId) {
      synchronized(moduleId) {
         successCounts.remove(moduleId + "read");
         errorCounts.remove(moduleId + "read");
         errorCountsWhenLoad.remove(moduleId);
         loadFailedCounts.remove(moduleId);
      }

   }

   private static void clearWriteRecords(String moduleId) {
      synchronized(moduleId) {
         successCounts.remove(moduleId + "write");
         errorCounts.remove(moduleId + "write");
         writeRetryErrorCounts.remove(moduleId);
      }

   }

   /**
    * Only the three listed module ids map to an app status flag; any other id gives false.
    */
   private static boolean hasFullUpdate(String moduleId) {
      switch(moduleId) {
      case "mango-config-kv":
         return AppStatusHelper.hasFlag("config_has_full_update");
      case "mango_ab":
         return AppStatusHelper.hasFlag("ab_has_full_update");
      case "mango_ab_exp":
         return AppStatusHelper.hasFlag("exp_has_full_update");
      default:
         return false;
      }
   }

   /**
    * Same lookup as getErrorCount(moduleId, "read"); a missing key counts as zero.
    */
   private static long getReadErrorNum(String moduleId) {
      Integer errorNum = errorCounts.get(moduleId + "read");
      if (errorNum == null) {
         return 0L;
      } else {
         return (long)errorNum;
      }
   }

   private static int getLoadFailedCount(String moduleId) {
      Integer loadFailedCount = loadFailedCounts.get(moduleId);
      return loadFailedCount == null ? 0 : loadFailedCount;
   }

   private static int getReadErrorWhenLoadCount(String moduleId) {
      Integer readErrorNum = errorCountsWhenLoad.get(moduleId);
      return readErrorNum == null ? 0 : readErrorNum;
   }

   private static long getErrorCount(String prefix, String type) {
      Integer errorNum = errorCounts.get(prefix + type);
      if (errorNum == null) {
         return 0L;
      } else {
         return (long)errorNum;
      }
   }

   private static long getSuccessCount(String prefix, String type) {
      Integer successNum = successCounts.get(prefix + type);
      if (successNum == null) {
         return 0L;
      } else {
         return (long)successNum;
      }
   }

   private static long getWriteRetryErrorCount(String moduleId) {
      Integer writeRetryErrorNum = writeRetryErrorCounts.get(moduleId);
      if (writeRetryErrorNum == null) {
         return 0L;
      } else {
         return (long)writeRetryErrorNum;
      }
   }

   /**
    * The threshold check runs before the current read is counted. With maxReadRecords 100 and
    * counts starting at zero, calls 1 to 101 only count; on call 102 the total is 101 > 100, so
    * 101 reads are reported and cleared, and this read becomes the first of the next batch.
    */
   private static void doUpdateReadRecord(String moduleId, boolean isSuccess, boolean isReadError, boolean isFileEmpty) {
      // Holding the lock across reading, reporting, clearing and incrementing keeps another task
      // from counting a read into a batch that is being cleared; the nested increments lock the
      // same object again, which Java monitors allow.
      synchronized(moduleId) {
         long successNum = getSuccessCount(moduleId, "read");
         long errorNum = getReadErrorNum(moduleId);
         int readErrorNumLoad = getReadErrorWhenLoadCount(moduleId);
         int readErrorNumLoadFailed = getLoadFailedCount(moduleId);
         // report and reset once enough reads have been recorded
         if (successNum + errorNum > (long)maxReadRecords) {
            reportRead(moduleId, successNum, errorNum, (long)readErrorNumLoad, (long)readErrorNumLoadFailed);
            clearReadRecords(moduleId);
         }

         if (isSuccess) {
            incrementSuccessCount(moduleId, "read");
         } else {
            incrementErrorCount(moduleId, "read");
            incrementReadErrorRecords(moduleId, isReadError, isFileEmpty);
         }
      }

   }

   /**
    * The message is added only when non-empty, so an empty message yields an event with just the
    * module tag.
    */
   public static void reportLoadDataFailure(String moduleId, String loadLocalDataFailedMsg) {
      if (enabled) {
         Map<String, String> tagMap = new HashMap();
         tagMap.put("module_id", moduleId);
         Map<String, String> stringMap = new HashMap();
         if (!TextUtils.isEmpty(loadLocalDataFailedMsg)) {
            stringMap.put("load_local_data_fail_msg", loadLocalDataFailedMsg);
         }

         Logger.i("RemoteConfig.MMKVWriteReadRecord", "reportLoadData tagMap: " + tagMap + " stringMap: " + stringMap);
         ReportUtils.reportImmediatelyPmm(20013L, tagMap, stringMap, null);
      }
   }

   public static void reportLoadDataStatus(String moduleId, boolean loadLocalDataStatus, String loadLocalDataFailedMsg, boolean isReadError, boolean isFileEmpty) {
      if (enabled) {
         Map<String, String> tagMap = new HashMap();
         tagMap.put("module_id", moduleId);
         tagMap.put("load_local_data_status", String.valueOf(loadLocalDataStatus));
         tagMap.put("load_local_is_read_error", String.valueOf(isReadError));
         tagMap.put("load_local_is_file_empty", String.valueOf(isFileEmpty));
         tagMap.put("has_full_update", String.valueOf(hasFullUpdate(moduleId)));
         // The upgrade tag is left out when the provider's update time is zero; otherwise it is
         // "true" when the update time is earlier than the last check time, so 1000 and 2000 give
         // true and equal values give false.
         long lastUpdateTime = RemoteConfig.getProvider().getUpdateTime();
         if (lastUpdateTime != 0L) {
            tagMap.put("is_upgrade_from_not_bottom_support", String.valueOf(isLowerVersion(lastUpdateTime, RemoteConfig.getProvider().getLastCheckTime())));
         }

         tagMap.put("is_first_launch", String.valueOf(AppStatusHelper.isFirstLaunch()));
         Map<String, String> stringMap = new HashMap();
         if (!TextUtils.isEmpty(loadLocalDataFailedMsg)) {
            stringMap.put("load_local_data_fail_msg", loadLocalDataFailedMsg);
         }

         Logger.i("RemoteConfig.MMKVWriteReadRecord", "reportLoadData tagMap: " + tagMap + " stringMap: " + stringMap);
         ReportUtils.reportImmediatelyPmm(20013L, tagMap, stringMap, null);
      }
   }

   /**
    * Sends the given numbers as they are; doUpdateReadRecord passes the current batch counts and
    * clears them afterwards.
    */
   public static void reportRead(String moduleId, long readSuccessNum, long readErrorNum, long readErrorNumWhenLoad, long readErrorNumLoadFailed) {
      if (enabled) {
         Map<String, String> tagMap = new HashMap();
         tagMap.put("module_id", moduleId);
         tagMap.put("type", "read");
         tagMap.put("report_process_name", ProcessUtils.getProcessName());
         Map<String, Long> longMap = new HashMap();
         longMap.put("read_error_num", readErrorNum);
         longMap.put("read_success_num", readSuccessNum);
         longMap.put("read_error_num_when_load", readErrorNumWhenLoad);
         longMap.put("read_error_num_loaded_failed", readErrorNumLoadFailed);
         Logger.i("RemoteConfig.MMKVWriteReadRecord", "reportRead tagMap: " + tagMap + " longMap: " + longMap);
         ReportUtils.reportImmediatelyPmm(20013L, tagMap, null, longMap);
      }
   }

   public static void reportSaveFileFailed(String moduleId, String saveLocalFileFailedMsg) {
      if (enabled) {
         Map<String, String> tagMap = new HashMap();
         tagMap.put("module_id", moduleId);
         Map<String, String> stringMap = new HashMap();
         if (!TextUtils.isEmpty(saveLocalFileFailedMsg)) {
            stringMap.put("save_file_failed", saveLocalFileFailedMsg);
         }

         Logger.i("RemoteConfig.MMKVWriteReadRecord", "reportLoadData tagMap: " + tagMap + " stringMap: " + stringMap);
         ReportUtils.reportImmediatelyPmm(20013L, tagMap, stringMap, null);
      }
   }

   /**
    * Snapshot, send and clear happen under one lock, so each report covers exactly the writes
    * counted since the previous reportWrite and none is lost between sending and clearing.
    */
   public static void reportWrite(String moduleId) {
      if (enabled) {
         Map<String, String> tagMap = new HashMap();
         tagMap.put("module_id", moduleId);
         tagMap.put("type", "write");
         tagMap.put("report_process_name", ProcessUtils.getProcessName());
         Map<String, Long> longMap = new HashMap();
         synchronized(moduleId) {
            longMap.put("write_error_num", getErrorCount(moduleId, "write"));
            longMap.put("write_success_num", getSuccessCount(moduleId, "write"));
            longMap.put("write_retry_error_num", getWriteRetryErrorCount(moduleId));
            Logger.i("RemoteConfig.MMKVWriteReadRecord", "reportWrite tagMap: " + tagMap + " longMap: " + longMap);
            ReportUtils.reportImmediatelyPmm(20013L, tagMap, null, longMap);
            clearWriteRecords(moduleId);
         }
      }
   }

   /**
    * Maps each code to a reported value and sends each distinct value once, since errorResult is a
    * set. For example, codes {"2","7","1"} become {"-1","1"} and send two events, while empty
    * codes are skipped with a warning.
    */
   public static void reportWriteErrorCodes(String moduleId, Set<String> errorCodes) {
      if (enabled) {
         if (errorCodes != null && !errorCodes.isEmpty()) {
            Iterator<String> iterator = errorCodes.iterator();
            Set<String> errorResult = new HashSet();

            while(iterator.hasNext()) {
               String errorCode = iterator.next();
               if (TextUtils.isEmpty(errorCode)) {
                  Logger.w("RemoteConfig.MMKVWriteReadRecord", "reportWriteErrorCode errorCode is empty");
               } else if (errorCode.equals(String.valueOf(2)) || errorCode.equals(String.valueOf(3)) || errorCode.equals(String.valueOf(4))) {
                  errorResult.add(String.valueOf(-1));
               } else if (errorCode.equals(String.valueOf(1))) {
                  errorResult.add(String.valueOf(1));
               } else if (errorCode.equals(String.valueOf(-100))) {
                  errorResult.add(String.valueOf(-100));
               } else {
                  errorResult.add(String.valueOf(-1));
               }
            }

            for (String errorCode : errorResult) {
               Map<String, String> tagMap = new HashMap();
               tagMap.put("module_id", moduleId);
               tagMap.put("error_code", errorCode);
               ReportUtils.reportImmediatelyPmm(20013L, tagMap, null, null);
               Logger.i("RemoteConfig.MMKVWriteReadRecord", "reportWrite tagMap: " + tagMap);
            }
         } else {
            Logger.w("RemoteConfig.MMKVWriteReadRecord", "reportWriteErrorCode errorCodes is null");
         }
      }
   }

   /**
    * The read-modify-write is done under the prefix lock because ConcurrentHashMap makes a single
    * get or put atomic but not the pair.
    */
   private static void incrementErrorCount(String prefix, String type) {
      synchronized(prefix) {
         Integer errorNum = errorCounts.get(prefix + type);
         if (errorNum == null) {
            errorNum = 0;
         }

         errorCounts.put(prefix + type, errorNum + 1);
      }

   }

   /**
    * Does nothing unless isReadError is true. A read error on an empty file increments only
    * errorCountsWhenLoad, while one on a non-empty file increments both counters.
    */
   private static void incrementReadErrorRecords(String moduleId, boolean isReadError, boolean isFileEmpty) {
      if (isReadError) {
         synchronized(moduleId) {
            Integer readErrorNumLoad = errorCountsWhenLoad.get(moduleId);
            if (readErrorNumLoad == null) {
               readErrorNumLoad = 0;
            }

            errorCountsWhenLoad.put(moduleId, readErrorNumLoad + 1);
            if (isFileEmpty) {
               return;
            }

            Integer readErrorNumLoadFailed = loadFailedCounts.get(moduleId);
            if (readErrorNumLoadFailed == null) {
               readErrorNumLoadFailed = 0;
            }

            loadFailedCounts.put(moduleId, readErrorNumLoadFailed + 1);
         }
      }

   }

   /**
    * The arguments are captured by the task and counted later on the pool, so the counters do not
    * change before this method returns.
    */
   public static void updateReadRecord(final String moduleId, final boolean isSuccess, final boolean isReadError, final boolean isFileEmpty) {
      if (enabled) {
         ThreadPool.getInstance().postLowPriorityTask(ThreadBiz.BS, "RemoteConfig#updateReadRecord", new ThreadTask() {
            @Override
            public String getTaskName() {
               return TaskUtils.findTaskName(this);
            }

            @Override
            public void run() {
               MMKVWriteReadRecord.doUpdateReadRecord(moduleId, isSuccess, isReadError, isFileEmpty);
            }

            @Override
            public boolean isUrgent() {
               return ThreadGuard.accept(this);
            }
         });
      }
   }

   /**
    * Only failures flagged as retry errors are counted here.
    */
   private static void incrementWriteRetryErrorCount(String moduleId, boolean isRetryError) {
      if (isRetryError) {
         synchronized(moduleId) {
            Integer writeRetryErrorNum = writeRetryErrorCounts.get(moduleId);
            if (writeRetryErrorNum == null) {
               writeRetryErrorNum = 0;
            }

            writeRetryErrorCounts.put(moduleId, writeRetryErrorNum + 1);
         }
      }

   }

   /**
    * Returns the updated count, so the first success for a key stores and returns 1.
    */
   private static int incrementSuccessCount(String prefix, String type) {
      synchronized(prefix) {
         Integer successNum = successCounts.get(prefix + type);
         if (successNum == null) {
            successNum = 0;
         }

         successCounts.put(prefix + type, successNum + 1);
         return successNum + 1;
      }
   }

   /**
    * ConfigState.isSuccess decides success. The retry-error counter moves only on failures flagged
    * as retry errors.
    */
   public static void updateWriteRecord(String moduleId, ConfigState dataWithCode, boolean isRetryError) {
      if (enabled) {
         // A null state is logged and recorded as neither a success nor an error.
         if (dataWithCode == null) {
            Logger.w("RemoteConfig.MMKVWriteReadRecord", "updateWriteRecord dataWithCode is null");
            return;
         }

         if (dataWithCode.isSuccess()) {
            incrementSuccessCount(moduleId, "write");
         } else {
            incrementErrorCount(moduleId, "write");
            incrementWriteRetryErrorCount(moduleId, isRetryError);
         }
      }

   }

   /**
    * Compares the two timestamps as given; true only when the first is strictly smaller.
    */
   private static boolean isLowerVersion(long oldVersion, long newVersion) {
      return oldVersion < newVersion;
   }
}
