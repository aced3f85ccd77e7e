/*
 * Reads the device's cell info for a caller and reports it as either a list or a failure string.
 * It also records when the screen last came on. A lazily created singleton registers itself for
 * screen-on broadcasts, and onReceive stores the wall-clock time of each one. requestCellInfos
 * gathers diagnostics: the telephony feature, the fine-location permission and whether location is
 * enabled. From Android Q it asks TelephonyManager for a fresh update delivered on executor
 * threads; below Q it reads the cached list synchronously. In both paths dispatchCellInfo decides
 * between success and failure. A list that is empty, or made only of placeholder GSM entries,
 * becomes a failure string built from the diagnostics.
 */
package com.melvetor.bg.location;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.config6.AppContext;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Requests cell infos and records the time the screen is turned on from sleep.
 */
public class TelephonyService extends BroadcastReceiver {

  /**
   * The Q+ cell-info callbacks run on these pool threads, so the caller's callback may be invoked
   * off the calling thread.
   */
  private final Executor executor = Executors.newCachedThreadPool();
  /**
   * Wall-clock millis of the last screen-on seen while interactive; -1 until the first such
   * broadcast.
   */
  private long screenOnTime = -1;

  /**
   * The holder defers construction, and with it the receiver registration, until the first
   * getInstance call.
   */
  private static class InstanceHolder {
    private static final TelephonyService INSTANCE = new TelephonyService();
  }

  private TelephonyService() {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_SCREEN_ON);
    AppContext.getContext().registerReceiver(this, intentFilter);
  }

  public static TelephonyService getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * elapsedRealtime of the last full dump; 0 means nothing has been dumped yet.
   */
  private long lastLogTime;

  /**
   * Returns "empty" for null, the list's size otherwise, and the full toString at most once per
   * 180000 ms. For example, two calls with 3 infos made 60 s apart return the full list and then
   * "3".
   */
  private String describeCellInfos(@Nullable List<CellInfo> cellInfos) {
    String ret;
    if (cellInfos != null) {
      ret = "" + cellInfos.size();
      long nowTime = SystemClock.elapsedRealtime();
      if (cellInfos.size() > 0) {
        if (lastLogTime == 0 || nowTime - lastLogTime > 180000) {
          ret = cellInfos.toString();
          lastLogTime = nowTime;
        }
      }
    } else {
      ret = "empty";
    }
    return ret;
  }

  private void dispatchCellInfo(List<CellInfo> infos, int sdkVer, String phoneInfo, boolean permissionInfo, String gpsInfo, CellInfoCallback callback) {
    // A list made only of default GSM cell infos is reported as a failure

    if (infos != null && !infos.isEmpty()) {
      if (isAllDefaultGsm(infos)) {
        // The awake time is the shorter of the uptime and the time since the last screen-on. For
        // example, 500000 ms after boot with the screen turned on 20000 ms ago, it is 20000.
        long awakeTime = SystemClock.elapsedRealtime();
        if (screenOnTime != -1) {
          awakeTime = Math.min(awakeTime, System.currentTimeMillis() - screenOnTime);
        }
        Log.error("TelephonyService", "[research_location] doOnCellInfo, got defaultInfos, awakeTime: " + awakeTime);
        if (callback != null)
          callback.onResult(null, String.format("awakeTime:%s+sysVer:%s+hasFeature:%s+hasPerm:%s+GPS:%s", awakeTime, sdkVer, phoneInfo, permissionInfo, gpsInfo));
      } else {
        // valid cell infos
        if (callback != null)
          callback.onResult(infos, null);
      }
    } else {
      // error case in all scenes
      String fsc = String.format("sysVer:%s+hasFeature:%s+hasPerm:%s+GPS:%s", sdkVer, phoneInfo, permissionInfo, gpsInfo);
      Log.error("TelephonyService", "[research_location] doOnCellInfo, empty infos of failedScene: " + fsc);
      if (callback != null)
        callback.onResult(null, fsc);
    }
  }

  /**
   * judge the invalid cell infos list with Apis
   *
   * @param infos raw data
   * @return true if all are defaultGsmCellInfos
   */
  private boolean isAllDefaultGsm(List<CellInfo> infos) {
    if (infos == null || infos.isEmpty())
      return false;

    // Each entry must be a GSM cell with LAC 0, CID 0 and -113 dBm to continue. Any other entry,
    // or a missing identity or strength, falls through to return false.
    for (int i = 0; i < infos.size(); i++) {
      CellInfo cellInfo = infos.get(i);
      if (cellInfo instanceof CellInfoGsm) {
        CellInfoGsm gsmInfo = (CellInfoGsm) cellInfo;
        CellIdentityGsm gsmId = gsmInfo.getCellIdentity();
        CellSignalStrengthGsm gsmSt = gsmInfo.getCellSignalStrength();
        if (gsmId == null || gsmSt == null)
          return false;
        else if (gsmId.getLac() == 0 && gsmId.getCid() == 0 && gsmSt.getDbm() == -113)
          continue;
      }
      return false;
    }
    return true;
  }

  public interface CellInfoCallback {
    /**
     * perhaps only one of param is not null
     * @param cellInfos success
     * @param failedScene a string containing failed situations including sysVer, hasFeature, hasPerm, GPS and errCode
     */
    void onResult(List<CellInfo> cellInfos, String failedScene);
  }

  public void requestCellInfos(final CellInfoCallback callback) {
    Log.info("TelephonyService", "[research_location] requestCellInfos.");
    TelephonyManager m = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    if (m == null) {
      Log.error("TelephonyService", "[research_location] requestCellInfos, telephonyManager null !!!");
      if (callback != null)
        callback.onResult(null, "noTM");
      return;
    }
    final StringBuilder phoneInfo = new StringBuilder();
    PackageManager pm = AppContext.getContext().getPackageManager();
    if (pm == null) {
      phoneInfo.append("noPM");
    } else {
      // Appends "true" or "false"; it stays "noPM" when there is no package manager.
      phoneInfo.append(pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
    }
    final int sdkVer = Build.VERSION.SDK_INT;
    final boolean permissionInfo = ContextCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    final StringBuilder gpsInfo = new StringBuilder();
    LocationManager lm = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) {
      gpsInfo.append("noLM");
    } else if (sdkVer >= Build.VERSION_CODES.P) {
      gpsInfo.append(lm.isLocationEnabled() ? "enabled" : "disabled");
    }

    // Start of the interval reported as "cost" in the log lines.
    final long startTime = SystemClock.elapsedRealtime();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      m.requestCellInfoUpdate(executor, new TelephonyManager.CellInfoCallback() {
        @Override
        public void onCellInfo(List<CellInfo> cellInfos) {
          Log.info("TelephonyService", "[research_location] onCellInfo: " + describeCellInfos(cellInfos) + ",cost:" + (SystemClock.elapsedRealtime() - startTime));
          dispatchCellInfo(cellInfos, sdkVer, phoneInfo.toString(), permissionInfo, gpsInfo.toString(), callback);
        }

        @Override
        public void onError(int errCode, Throwable detail) {
          // A null detail gives an empty errMsg; the result is always a failure with no cell list.
          String fsc = String.format("errCode:%s+errMsg:%s+sysVer:%s+hasFeature:%s+hasPerm:%s+GPS:%s", errCode, detail == null ? "" : detail.getMessage(), sdkVer, phoneInfo, permissionInfo, gpsInfo);
          Log.error("TelephonyService", "[research_location] onError, failedScene: " + fsc + ",cost:" + (SystemClock.elapsedRealtime() - startTime));
          if (callback != null) {
            callback.onResult(null, fsc);
          }
        }
      });
    } else {
      // Below Q the list is returned synchronously, so the callback runs on the calling thread
      // before requestCellInfos returns.
      List<CellInfo> infos = m.getAllCellInfo();
      Log.info("TelephonyService", "[research_location] It's an underQ system, get all infos: " + describeCellInfos(infos) + ",cost:" + (SystemClock.elapsedRealtime() - startTime));
      dispatchCellInfo(infos, sdkVer, phoneInfo.toString(), permissionInfo, gpsInfo.toString(), callback);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    PowerManager pm = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
    // Screen-on broadcasts are recorded only when the device is interactive at delivery time.
    if (pm.isInteractive()) {// 屏幕从休眠中点亮，记录时间
      Log.info("TelephonyService", "[research_location] onReceiveScreenOn from sleep");
      screenOnTime = System.currentTimeMillis();
    }
  }
}
