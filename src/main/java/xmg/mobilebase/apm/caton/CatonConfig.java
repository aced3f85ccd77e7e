/*
 * Holds the caton settings for the whole process in one lazily created instance. initialize keeps
 * the supplied CatonConfig2 and copies its two count limits, then refresh snapshots its flags and
 * the extra-info maps for the background (false) and foreground (true) keys. Getters read only
 * these snapshots, so changes in CatonConfig2 show up only after refresh runs again.
 */
package xmg.mobilebase.apm.caton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class CatonConfig {
   /**
    * volatile so that the double-checked lock in getInstance never hands out a half-built
    * instance.
    */
   private static volatile CatonConfig INSTANCE;
   private boolean enabled;
   private boolean customInfoEnabled;
   private boolean debugEnabled;
   private boolean catonEnabled;
   private boolean stackEnabled;
   private boolean uploadLimitEnabled;
   private boolean anrEnabled;
   private int maxStackCount;
   private int maxCpuStackCount;
   private CatonConfig2 initData;
   /**
    * Keyed by the foreground flag and filled only by refresh, so it stays empty until initialize
    * has run.
    */
   private Map<Boolean, Map<String, String>> extraInfoByForeground = new HashMap();

   private CatonConfig() {
   }

   public static CatonConfig getInstance() {
      if (INSTANCE != null) {
         return INSTANCE;
      } else {
         // The second null check under the lock stops two threads that both saw null from each
         // creating an instance.
         synchronized(CatonConfig.class) {
            if (INSTANCE == null) {
               INSTANCE = new CatonConfig();
            }

            return INSTANCE;
         }
      }
   }

   public void initialize(@NonNull CatonConfig2 initData) {
      this.initData = initData;
      // maxStackCount comes from getDetectMinLevel() and maxCpuStackCount from getFrameCountLimit().
      // CatonPlugin skips the matching upload when either is 0 or less.
      this.maxStackCount = initData.getDetectMinLevel();
      this.maxCpuStackCount = initData.getFrameCountLimit();
      // refresh reads initData, so initialize must run before any direct call to refresh.
      this.refresh();
   }

   /**
    * Each field takes a getter with a different name, e.g. debugEnabled from isFrameDetectEnabled
    * and anrEnabled from isUploadEnabled, so check this mapping before relying on a getter.
    */
   public synchronized void refresh() {
      this.extraInfoByForeground.put(false, this.initData.getExtraInfo(false));
      this.extraInfoByForeground.put(true, this.initData.getExtraInfo(true));
      this.debugEnabled = this.initData.isFrameDetectEnabled();
      this.enabled = this.initData.isStackTraceEnabled();
      this.catonEnabled = this.initData.isCatonEnabled();
      this.anrEnabled = this.initData.isUploadEnabled();
      this.stackEnabled = this.initData.isTraceEnabled();
      this.customInfoEnabled = this.initData.isFrameRecordEnabled();
      this.uploadLimitEnabled = this.initData.isReleaseFpsEnabled();
   }

   @Nullable
   public Map<String, String> getExtraInfo(boolean foreground) {
      // Null before refresh has run, or when CatonConfig2 returned null for that key.
      return this.extraInfoByForeground.get(foreground);
   }

   public int getMaxCpuStackCount() {
      return this.maxCpuStackCount;
   }

   public int getMaxStackCount() {
      return this.maxStackCount;
   }

   public boolean getEnabled() {
      return this.enabled;
   }

   public boolean getCatonEnabled() {
      return this.catonEnabled;
   }

   public boolean getAnrEnabled() {
      return this.anrEnabled;
   }

   public boolean getStackEnabled() {
      return this.stackEnabled;
   }

   public boolean getCustomInfoEnabled() {
      return this.customInfoEnabled;
   }
}
