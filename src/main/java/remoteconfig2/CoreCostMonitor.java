/*
 * Collects remote-config startup cost statistics and sends them through RemoteConfig's provider
 * under event id 10177. Sampled gateway timings are sent at once. The SDK init cost and the cost
 * of each of the first ten config reads are queued in a shared static list. A background task
 * sends that list ten seconds after the tenth read. sampleGatewayCost and reportFirstConfig are
 * synchronized on the singleton, and only their paths append to the queue. Each of them first
 * checks isEnabled and does its work only when that returns false.
 */
package remoteconfig2;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.ConfigMaps;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class CoreCostMonitor {
   private static final boolean enabled = ConfigUtils.isLocalSwitchOn();
   /**
    * Static and shared with the scheduled flush task; entries stay here until that task has sent
    * them and cleared the list.
    */
   private static List<ConfigMaps> pendingReports = new ArrayList();
   /**
    * Volatile so the unlocked read in getInstance sees a fully built instance.
    */
   private static volatile CoreCostMonitor instance = null;
   /**
    * -1 means no cost has been set; reportSdkInit queues the init cost only when this is above
    * zero.
    */
   private static long sdkInitCost = -1L;
   /**
    * data_init is attached to reports only when this is 0 or more; at -1 it is left out.
    */
   private static int initType = -1;
   private Boolean startedByUser = null;
   /**
    * Starts at 1, so it holds the ordinal of the next config read to collect.
    */
   private final AtomicInteger readConfigCount = new AtomicInteger(1);
   /**
    * Ensures the SDK init cost is queued at most once, together with the first collected config
    * read.
    */
   private final AtomicBoolean sdkInitReported = new AtomicBoolean(false);
   /**
    * Runs from 1 to 100 and is then reset, which drives the 1-in-100 sampling.
    */
   private final AtomicInteger gatewayCount = new AtomicInteger(0);

   /**
    * Wraps the three maps into one ConfigMaps and queues it for the delayed flush; both callers
    * run inside reportFirstConfig, under the instance lock.
    */
   private static void addReport(Map<String, String> tagMap, Map<String, String> extraMap, Map<String, Long> costTimeMap) {
      ConfigMaps configMaps = new ConfigMaps();
      configMaps.setHeaders(tagMap);
      configMaps.setExtras(extraMap);
      configMaps.setTimestamps(costTimeMap);
      pendingReports.add(configMaps);
   }

   public static CoreCostMonitor getInstance() {
      // Double-checked locking: the unlocked check skips the lock once the instance exists, and
      // the check inside the lock stops two racing threads from each creating one.
      if (instance == null) {
         synchronized(CoreCostMonitor.class) {
            if (instance == null) {
               instance = new CoreCostMonitor();
            }
         }
      }

      return instance;
   }

   private void reportGatewayCost(long start) {
      Map<String, Long> costTimeMap = new HashMap(1);
      // start must come from SystemClock.elapsedRealtime(); for start 5000 and now 5120 the
      // reported cost is 120 ms. The report is sent at once with null headers instead of being
      // queued.
      long costTime = SystemClock.elapsedRealtime() - start;
      costTimeMap.put("cost_gateway", costTime);
      Map<String, String> extra = new HashMap(2);
      extra.put("type_cost", "gateway");
      extra.put("performance_improvement_version", "1");
      RemoteConfig.getProvider().reportStats(10177L, (Map)null, extra, costTimeMap);
   }

   private void reportSdkInit() {
      // The flag is set before the cost is checked, so a call made while sdkInitCost is still -1
      // or 0 uses up the single chance and nothing is queued later.
      if (!this.sdkInitReported.get()) {
         this.sdkInitReported.set(true);
         Map<String, Long> costTimeMap = new HashMap(1);
         Map<String, String> extra = new HashMap(4);
         if (sdkInitCost > 0L) {
            costTimeMap.put("cost_sdk_init", sdkInitCost);
            extra.put("type_cost", "sdk_init");
            extra.put("performance_improvement_version", "1");
            if (initType > -1) {
               extra.put("data_init", String.valueOf(initType));
            }

            Map<String, String> tagMap = new HashMap();
            tagMap.put("is_process_start_by_user", "" + RemoteConfig.isDowngraded());
            addReport(tagMap, extra, costTimeMap);
         }
      }

   }

   private void reportReadConfig(long readFirstConfigCost, long threadCpuCost, String firstConfigKey, int readConfigCount) {
      Map<String, Long> costTimeMap = new HashMap(1);
      Map<String, String> extra = new HashMap(7);
      // A negative cost skips the queue entry, but the debug log below is still written.
      if (readFirstConfigCost >= 0L) {
         costTimeMap.put("cost_read_first_config", readFirstConfigCost);
         costTimeMap.put("threadCpuCostTime", threadCpuCost);
         if (!TextUtils.isEmpty(firstConfigKey)) {
            extra.put("first_config_key", firstConfigKey);
         }

         if (initType > -1) {
            extra.put("data_init", String.valueOf(initType));
         }

         extra.put("type_cost", "read_first_config");
         extra.put("first_config_num", String.valueOf(readConfigCount));
         extra.put("performance_improvement_version", "1");
         Map<String, String> tagMap = new HashMap();
         if (readConfigCount >= 0) {
            tagMap.put("count", String.valueOf(readConfigCount));
         }

         tagMap.put("is_process_start_by_user", "" + RemoteConfig.isDowngraded());
         addReport(tagMap, extra, costTimeMap);
      }

      Logger.debugf("Config.CoreCostMonitor", "reportReadConfig. initType: %s; sdkInitCost: %sms; readFirstConfigCost: %sms; firstConfigNum: %s, firstConfigKey: %s, threadCpuCost: %d. ", initType, sdkInitCost, readFirstConfigCost, readConfigCount, firstConfigKey, threadCpuCost);
   }

   // Reports one out of every 100 gateway calls.
   public synchronized void sampleGatewayCost(long start) {
      // The body runs only when isEnabled returns false.
      if (!this.isEnabled()) {
         // The reset comes before the increment: after the 100th call the next call sets 0,
         // increments to 1 and is sampled, so calls 1, 101, 201 and so on are reported.
         if (this.gatewayCount.get() >= 100) {
            this.gatewayCount.set(0);
         }

         if (this.gatewayCount.incrementAndGet() % 100 == 1) {
            Logger.debugf("Config.CoreCostMonitor", "reportGatewayCost: %sms", this.gatewayCount.get());
            this.reportGatewayCost(start);
         }
      }

   }

   // Only the first 10 config reads are collected; after that the collected reports are flushed.
   public synchronized void reportFirstConfig(long readFirstConfigStart, long threadCpuStart, @NonNull String firstConfigKey) {
      if (!this.isEnabled()) {
         // Reads 1 to 10 are collected. The 10th raises the counter to 11 and triggers the flush,
         // and every later call falls through.
         if (this.readConfigCount.get() <= 10) {
            // The first collected read also queues the init cost, ahead of its own entry.
            this.reportSdkInit();
            // readFirstConfigStart must come from SystemClock.elapsedRealtime() and threadCpuStart
            // from SystemClock.currentThreadTimeMillis() taken on this same thread; otherwise the
            // differences mix clocks.
            long readFirstConfigCost = SystemClock.elapsedRealtime() - readFirstConfigStart;
            long threadCpuCost = SystemClock.currentThreadTimeMillis() - threadCpuStart;
            this.reportReadConfig(readFirstConfigCost, threadCpuCost, firstConfigKey, this.readConfigCount.get());
            if (this.readConfigCount.incrementAndGet() > 10) {
               this.flushReports();
            }

         }
      }
   }

   /**
    * Not synchronized, and must be set before the first collected read, because reportSdkInit runs
    * only once.
    */
   public static void setSdkInitCost(long costTime) {
      sdkInitCost = costTime;
   }

   // Always true, so the public report methods return without doing anything.
   private synchronized boolean isEnabled() {
      return true;
   }

   private void flushReports() {
      this.scheduleReport();
   }

   private void scheduleReport() {
      // Runs on the ThreadBiz.BS pool after a 10 second delay. By then reportFirstConfig adds no
      // more entries, since its counter is past 10.
      ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#CoreCostReport", new Runnable() {
         public void run() {
            // Null entries are skipped; each other entry is sent with its headers, extras and
            // timestamps under event 10177.
            for(ConfigMaps e : CoreCostMonitor.pendingReports) {
               if (e != null) {
                  Logger.debug("Config.CoreCostMonitor", "report tagMap: " + e.getHeaders() + " extraMap: " + e.getExtras() + " costTimeMap: " + e.getTimestamps());
                  RemoteConfig.getProvider().reportStats(10177L, e.getHeaders(), e.getExtras(), e.getTimestamps());
               }
            }

            // Clearing after the loop means each queued entry is sent once.
            CoreCostMonitor.pendingReports.clear();
         }
      }, 10000L, TimeUnit.MILLISECONDS);
   }
}
