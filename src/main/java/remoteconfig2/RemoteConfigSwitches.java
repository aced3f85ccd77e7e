/*
 * Copies remote switches and report frequencies into the delegate key-value store from
 * ConfigInitializer.getDelegateSupplier(), and reads them back through static caches.
 * scheduleDelayedInit runs DelayedInitTask after ten seconds. That task pulls each value from the
 * control center or RemoteConfig and writes it under a fixed key. Each cached getter reads its key
 * from the store once under its own lock object and returns the field afterwards. A getter called
 * before the delayed push therefore sees a value stored earlier or its default. Only the
 * encryption switch reloads itself on change. The class also reports the test config digest and
 * buckets devices for a gray ratio.
 */
package remoteconfig2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.callback4.AbChangeListener;
import app.callback4.ExpAbChangeListener;
import log.Logger;
import remoteconfig.ControlCenterHolder;
import remoteconfig.MapBuilder;
import remoteconfig.ReportUtils;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.PerformanceTracker;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.putils.NumberUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class RemoteConfigSwitches {
   /**
    * Each flag turns true once its matching field has been loaded from the store. The same object
    * is also the monitor for that first load.
    */
   private static final AtomicBoolean mmkvErrorLock = new AtomicBoolean(false);
   private static final AtomicBoolean reportFrequencyLock = new AtomicBoolean(false);
   private static final AtomicBoolean openFixExpReportTimeLock = new AtomicBoolean(false);
   private static final AtomicBoolean triggerRandomReportLock = new AtomicBoolean(false);
   private static final AtomicBoolean regionChangeLock = new AtomicBoolean(false);
   private static final AtomicBoolean expValueEncryptLock = new AtomicBoolean(false);
   private static final AtomicBoolean fixChannelCloseYybLock = new AtomicBoolean(false);
   private static final AtomicBoolean uinChangeLock = new AtomicBoolean(false);
   private static boolean mmkvErrorBottomSwitch;
   /**
    * These starting values equal the defaults passed to getInt in the getters, and are replaced on
    * the first read.
    */
   private static int reportFrequency = 200;
   private static boolean openFixExpReportTime;
   private static boolean triggerRandomReport;
   private static boolean expValueEncrypt;
   private static boolean fixChannelCloseYyb;
   private static final AtomicBoolean reportConfigFrequencyLock = new AtomicBoolean(false);
   private static final AtomicBoolean reportAbFrequencyLock = new AtomicBoolean(false);
   private static final AtomicBoolean reportExpFrequencyLock = new AtomicBoolean(false);
   private static int reportConfigFrequency = 1;
   private static int reportAbFrequency = 1;
   private static int reportExpFrequency = 1;

   /**
    * Every push writes under the key its getter reads; renaming one side breaks the link.
    */
   private static void pushExpValueEncrypt() {
      boolean result = ControlCenterHolder.getControlCenter().isExpValueEncrypt();
      ConfigInitializer.getDelegateSupplier().putBoolean("ab_exp_value_encrypt_switch_6070", result);
   }

   /**
    * Reports once now with listener=false, then with listener=true each time
    * exp.test_config_digest changes.
    */
   public static void registerTestConfigListener() {
      reportTestConfig(false);
      RemoteConfig.listenKey("exp.test_config_digest", () -> {
         reportTestConfigDigest();
      });
   }

   private static void pushMmkvErrorSwitch() {
      boolean result = ControlCenterHolder.getControlCenter().isMmkvErrorBottomSwitch();
      ConfigInitializer.getDelegateSupplier().putBoolean("mmkv_error_bottom_switch", result);
   }

   private static void pushTriggerRandomReport() {
      boolean result = ControlCenterHolder.getControlCenter().isTriggerRandomReport();
      ConfigInitializer.getDelegateSupplier().putBoolean("ab_trigger_random_report_switch", result);
   }

   private static void pushOpenExpRelateCmt() {
      boolean result = ControlCenterHolder.getControlCenter().isOpenExpRelateCmt();
      ConfigInitializer.getDelegateSupplier().putBoolean("open_exp_relate_cmt_pmm_report", result);
   }

   private static void pushFixChannelCloseYyb() {
      // Reads RemoteConfig with a default of true, while isFixChannelCloseYyb falls back to false
      // when nothing was ever written.
      boolean result = RemoteConfig.getInstance().getBooleanDefault("ab_fix_channel_close_yyb_6190", true);
      ConfigInitializer.getDelegateSupplier().putBoolean("ab_fix_channel_close_yyb_6190", result);
   }

   private static void pushFixExpReportTime() {
      boolean result = ControlCenterHolder.getControlCenter().isOpenFixExpReportTime();
      ConfigInitializer.getDelegateSupplier().putBoolean("open_fix_exp_report_time", result);
   }

   private static void pushProcessLockModify() {
      boolean result = ControlCenterHolder.getControlCenter().isProcessLockModify();
      ConfigInitializer.getDelegateSupplier().putBoolean("open_process_lock_modify", result);
   }

   /**
    * Writes the value now and registers a listener that rewrites it on every change, so this key
    * stays current in the store. No getter here caches it.
    */
   private static void pushRegionChange() {
      boolean switchOn = RemoteConfig.getProvider().isRegionChanged();
      ConfigInitializer.getDelegateSupplier().putBoolean("ab_register_region_change_1590", switchOn);
      RemoteConfig.listenBoolean("ab_register_region_change_1590", false, new ExpAbChangeListener() {
         @Override
         public void onChanged() {
            boolean enabled = RemoteConfig.getProvider().isRegionChanged();
            ConfigInitializer.getDelegateSupplier().putBoolean("ab_register_region_change_1590", enabled);
         }
      });
   }

   private static void pushUinChange() {
      boolean result = RemoteConfig.getInstance().getBooleanFast("ab_register_uin_change_1410", false);
      ConfigInitializer.getDelegateSupplier().putBoolean("ab_register_uin_change_1410", result);
   }

   /**
    * A missing or non-numeric report frequency parses to 0 and becomes 200. The other three are
    * stored exactly as parsed, so a 0 is written and the getters' default of 1 no longer applies.
    */
   private static void pushReportFrequencies() {
      int result = NumberUtils.parseIntOrZero(ControlCenterHolder.getControlCenter().getReportFrequency());
      if (result == 0) {
         result = 200;
      }

      ConfigInitializer.getDelegateSupplier().putInt("report_frequency", result);
      int configFrequency = NumberUtils.parseIntOrZero(ControlCenterHolder.getControlCenter().getReportConfigFrequency());
      ConfigInitializer.getDelegateSupplier().putInt("report_config_frequency", configFrequency);
      int abFrequency = NumberUtils.parseIntOrZero(ControlCenterHolder.getControlCenter().getReportAbFrequency());
      ConfigInitializer.getDelegateSupplier().putInt("report_ab_frequency", abFrequency);
      int expFrequency = NumberUtils.parseIntOrZero(ControlCenterHolder.getControlCenter().getReportExpFrequency());
      ConfigInitializer.getDelegateSupplier().putInt("report_exp_frequency", expFrequency);
   }

   public static boolean isFixChannelCloseYyb() {
      // The flag is checked without locking. The first caller loads the stored value, and later
      // calls return the field even if the store changes.
      if (fixChannelCloseYybLock.get()) {
         return fixChannelCloseYyb;
      } else {
         synchronized(fixChannelCloseYybLock) {
            fixChannelCloseYyb = ConfigInitializer.getDelegateSupplier().getBoolean("ab_fix_channel_close_yyb_6190", false);
            fixChannelCloseYybLock.set(true);
            return fixChannelCloseYyb;
         }
      }
   }

   public static boolean isTriggerRandomReport() {
      if (triggerRandomReportLock.get()) {
         return triggerRandomReport;
      } else {
         synchronized(triggerRandomReportLock) {
            triggerRandomReport = ConfigInitializer.getDelegateSupplier().getBoolean("ab_trigger_random_report_switch", false);
            triggerRandomReportLock.set(true);
            return triggerRandomReport;
         }
      }
   }

   public static boolean isOpenFixExpReportTime() {
      if (openFixExpReportTimeLock.get()) {
         return openFixExpReportTime;
      } else {
         synchronized(openFixExpReportTimeLock) {
            openFixExpReportTime = ConfigInitializer.getDelegateSupplier().getBoolean("open_fix_exp_report_time", false);
            openFixExpReportTimeLock.set(true);
            return openFixExpReportTime;
         }
      }
   }

   public static int getReportAbFrequency() {
      if (reportAbFrequencyLock.get()) {
         return reportAbFrequency;
      } else {
         synchronized(reportAbFrequencyLock) {
            reportAbFrequency = ConfigInitializer.getDelegateSupplier().getInt("report_ab_frequency", 1);
            reportAbFrequencyLock.set(true);
            return reportAbFrequency;
         }
      }
   }

   public static int getReportConfigFrequency() {
      if (reportConfigFrequencyLock.get()) {
         return reportConfigFrequency;
      } else {
         synchronized(reportConfigFrequencyLock) {
            reportConfigFrequency = ConfigInitializer.getDelegateSupplier().getInt("report_config_frequency", 1);
            reportConfigFrequencyLock.set(true);
            return reportConfigFrequency;
         }
      }
   }

   public static int getReportExpFrequency() {
      if (reportExpFrequencyLock.get()) {
         return reportExpFrequency;
      } else {
         synchronized(reportExpFrequencyLock) {
            reportExpFrequency = ConfigInitializer.getDelegateSupplier().getInt("report_exp_frequency", 1);
            reportExpFrequencyLock.set(true);
            return reportExpFrequency;
         }
      }
   }

   public static int getReportFrequency() {
      if (reportFrequencyLock.get()) {
         return reportFrequency;
      } else {
         synchronized(reportFrequencyLock) {
            reportFrequency = ConfigInitializer.getDelegateSupplier().getInt("report_frequency", 200);
            reportFrequencyLock.set(true);
            return reportFrequency;
         }
      }
   }

   // Puts the device into a bucket 0..99 from the hashed scene and device id and compares it with the ratio.
   private static boolean isInGray(float ratio, String scene) {
      String udid = PerformanceTracker.hash(scene + Foundation.instance().appTools().deviceId()).toUpperCase();
      // String hashCode can be negative, so the remainder lies in -99..99. Adding 100 maps
      // negatives into 0..99, for example -37 becomes 63.
      int hash = udid.hashCode() % 100;
      if (hash < 0) {
         hash += 100;
      }

      Logger.info("RemoteConfig.Mutil", "isInGray bucket: " + hash + " gray: " + ratio);
      // A ratio of 0.3 admits buckets 0..29. A ratio of 0 admits none, and 1 or more admits every
      // bucket.
      return (float)hash < ratio * 100.0F;
   }

   public static boolean isExpValueEncrypt() {
      if (expValueEncryptLock.get()) {
         return expValueEncrypt;
      } else {
         synchronized(expValueEncryptLock) {
            expValueEncrypt = ConfigInitializer.getDelegateSupplier().getBoolean("ab_exp_value_encrypt_switch_6070", false);
            // The change listener re-pushes from the control center and then reloads the field.
            // This is the only cached switch that follows updates after its first read.
            RemoteConfig.getInstance().getBooleanSync("ab_exp_value_encrypt_switch_6070", false, new AbChangeListener() {
               @Override
               public void onChanged() {
                  RemoteConfigSwitches.runPushExpValueEncrypt();
                  RemoteConfigSwitches.expValueEncrypt = ConfigInitializer.getDelegateSupplier().getBoolean("ab_exp_value_encrypt_switch_6070", false);
               }
            });
            expValueEncryptLock.set(true);
            return expValueEncrypt;
         }
      }
   }

   public static boolean isMmkvErrorBottomSwitch() {
      if (mmkvErrorLock.get()) {
         return mmkvErrorBottomSwitch;
      } else {
         synchronized(mmkvErrorLock) {
            // Unlike the other boolean switches, this one defaults to true when the key was never
            // written.
            mmkvErrorBottomSwitch = ConfigInitializer.getDelegateSupplier().getBoolean("mmkv_error_bottom_switch", true);
            mmkvErrorLock.set(true);
            return mmkvErrorBottomSwitch;
         }
      }
   }

   public static boolean isOpenReportLocalDataEmpty() {
      // An unparsable ratio becomes 0, so the device is never in gray. The result is not cached,
      // so every call hashes again.
      return isInGray(NumberUtils.parseFloat(ControlCenterHolder.getControlCenter().getGrayRatio(), 0.0F), "open_report_local_data_empty");
   }

   private static void reportTestConfig(boolean listener) {
      if (ControlCenterHolder.getControlCenter().isTestConfigEnabled()) {
         // An absent key is reported as an empty string. Nothing is reported unless the control
         // center enables test config.
         String rawValue = RemoteConfig.getInstance().getRawString("exp.test_config_digest", "");
         ReportUtils.reportImmediately(11145L, MapBuilder.of("ab_exp_key", "exp.test_config_digest").put("test_exp_config_value", rawValue).put("exp_config_listener", String.valueOf(listener)).getMap(), null, null);
      }
   }

   /**
    * Package-private wrappers let other classes in the package trigger the private pushes.
    */
   static void runPushExpValueEncrypt() {
      pushExpValueEncrypt();
   }

   static void runPushRegionChange() {
      pushRegionChange();
   }

   static void runPushReportFrequencies() {
      pushReportFrequencies();
   }

   static void runPushTriggerRandomReport() {
      pushTriggerRandomReport();
   }

   static void runPushOpenExpRelateCmt() {
      pushOpenExpRelateCmt();
   }

   private static void reportTestConfigDigest() {
      reportTestConfig(true);
   }

   /**
    * Delays the pushes by 10000 ms on the BS pool, so getters called earlier still see stored or
    * default values.
    */
   public static void scheduleDelayedInit() {
      ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#setDelayGray", new DelayedInitTask(), 10000L, TimeUnit.MILLISECONDS);
   }

   /**
    * Each step writes an independent key. registerTestConfigListener also sends a report
    * immediately when enabled, and the region change step leaves a listener registered.
    */
   public static class DelayedInitTask implements Runnable {
      public void run() {
         RemoteConfigSwitches.pushProcessLockModify();
         RemoteConfigSwitches.pushMmkvErrorSwitch();
         RemoteConfigSwitches.runPushReportFrequencies();
         RemoteConfigSwitches.registerTestConfigListener();
         RemoteConfigSwitches.pushFixExpReportTime();
         RemoteConfigSwitches.runPushTriggerRandomReport();
         RemoteConfigSwitches.runPushOpenExpRelateCmt();
         RemoteConfigSwitches.runPushExpValueEncrypt();
         RemoteConfigSwitches.pushFixChannelCloseYyb();
         RemoteConfigSwitches.pushUinChange();
         RemoteConfigSwitches.runPushRegionChange();
      }
   }
}
