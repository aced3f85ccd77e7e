/*
 * Detector that CatonPlugin picks in debug builds: each non-empty stall trace is shown in a dialog
 * and accepted for upload, and all of its switches are on.
 */
package xmg.mobilebase.apm.caton;

import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.LinkedHashMap;

import app.diagnostics2.DeviceInfoUtil;
import app.thread2.TaskExecutor;
import xmg.mobilebase.apm.common.ApmLog;

class CatonDebugStrategy implements CatonDetector {
   public boolean onCatonDetected(@Nullable final String stackTrace, final long cost) {
      if (TextUtils.isEmpty(stackTrace)) {
         ApmLog.info("Papm.Caton.Debug", "notifyCatonDetected trace is emtpy, return.");
         // Returning false makes reportCaton skip the upload and keep its cooldown unchanged.
         return false;
      } else {
         Handler mainHandler = TaskExecutor.getInstance().getMainHandler();
         // Posted so the dialog is built on the main thread, and the method returns true before
         // the dialog shows.
         mainHandler.post(new Runnable() {
            public void run() {
               LinkedHashMap<String, String> msKey = new LinkedHashMap();
               msKey.put("trace：", stackTrace);
               msKey.put("cost time：", String.valueOf(cost) + "ms");
               DeviceInfoUtil.showDebugDialog("danger!!! find long time cost method", msKey, "lag");
            }
         });
         return true;
      }
   }

   public boolean isEnabled() {
      return true;
   }

   public boolean isStackCaptureEnabled() {
      return true;
   }

   public boolean isSampleEnabled() {
      return true;
   }

   public int getThreshold() {
      // CatonPlugin.initCooldown uses this as the upload cooldown: 60000 ms, doubled to 120000 ms
      // outside the main process.
      return 60000;
   }
}
