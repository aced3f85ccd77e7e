/*
 * Picks one device location from a mix of provider fixes and collects Wi-Fi and cell-tower
 * readings, all through static helpers that share a few mutable static settings. getBestLocation
 * and selectLocation split the input into fixes from "pdd_network_provider", system fixes and a
 * GPS subset of the system fixes. They rank each group with pickBestLocation or
 * selectRecentLocations/selectBestLocation, and fall back to the network group when the system
 * choice fails isFresh. refreshRemoteConfig overwrites earthRadius and the two ranking flags,
 * which distanceMeters, the GCJ conversion and selectBestLocation read; until it runs, the
 * defaults hold. Cell data is returned either synchronously as an entity or asynchronously as maps
 * through StationCallback.
 */
package com.melvetor.bg.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.location.report.BaseStationInfoListEntity;
import com.melvetor.bg.location.report.WifiInfoListEntity;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melvetor.bg.utils.CollectionUtils;

/**
 * Stateless except for the public static fields below, so every caller in the process sees the
 * same radius and flags.
 */
public class LocationUtil {
    private static final String TAG = "GPSORBIT_LocationUtil";
    //地球半径单位m
    public static Double earthRadius = 6378245.0;

    /**
     * elapsedRealtime timestamp of the last reported cell-info failure; 0 means none has been
     * reported yet, which lets the first failure through.
     */
    private static long lastCellErrorTime;

    /**
     * When false, selectBestLocation skips fixes whose time is ahead of the wall clock; when true,
     * such fixes get a lower score because their negative age is subtracted.
     */
    public static boolean futureTimeEnabled = true;
    /**
     * Gates the in-place newest-first sort at the start of selectBestLocation; it is refreshed
     * from remote config.
     */
    public static boolean sortV3Enabled = true;

    /**
     * 获取距离
     *
     * @param lon1 经度
     * @param lat1 纬度
     * @param lon2 经度
     * @param lat2 纬度
     * @return 两点之间的距离，单位m
     */
    public static int distanceMeters(Double lon1, Double lat1, Double lon2, Double lat2) {
        // Haversine formula: a is the latitude difference and b the longitude difference, both in
        // radians. The arguments are boxed Doubles, so a null argument throws NullPointerException
        // on unboxing.
        Double radlat1 = LocationUtil.toRadians(lat1);
        Double radlat2 = LocationUtil.toRadians(lat2);
        Double a = radlat1 - radlat2;
        Double b = LocationUtil.toRadians(lon1) - LocationUtil.toRadians(lon2);
        // Example: two points 0.01 degrees of latitude apart on the same meridian give a central
        // angle of 0.000174533 rad, and times 6378245 that is about 1113.2, returned as 1113.
        Double s = LocationUtil.earthRadius * 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radlat1) * Math.cos(radlat2) * Math.pow(Math.sin(b / 2), 2)));
        // The cast truncates toward zero instead of rounding, so 1113.9 m is reported as 1113.
        return (int) s.doubleValue();
    }

    /**
     * 获取列表
     *
     * @param result 待转换扫描结果
     * @return 列表
     */
    public static List<Map<String, Object>> getWifiList(List<ScanResult> result) {
        // Returned even on failure, so callers always get a non-null list that may be empty or,
        // after an exception, only partly filled.
        List<Map<String, Object>> wifiList = new ArrayList<>();
        try {
            if (result == null || result.isEmpty()) {
                Log.info(TAG, "get wifilist failed ,reason is empty");
                return wifiList;
            }
            for (ScanResult s : result) {
                // Scan entries with a null or empty SSID are dropped, so the output can be shorter
                // than the input.
                if (TextUtils.isEmpty(s.SSID)) {
                    continue;
                }
                // Each entry is a map with the keys "bssid", "ssid" and "level", where level holds
                // the scan's signal level as an Integer.
                Map<String, Object> wifiInfo = new HashMap<>();
                wifiInfo.put("bssid", s.BSSID);
                wifiInfo.put("ssid", s.SSID);
                wifiInfo.put("level", s.level);
                wifiList.add(wifiInfo);
            }
        } catch (Exception e) {
            Log.error(TAG, "getWifiList exception:%s", e.toString());
        }
        return wifiList;
    }

    /**
     * 获取wifi列表
     *
     * @param context    上下文
     * @param scanResult 待转换扫描结果
     * @return 转换后的Wifi
     */
    public static WifiInfoListEntity getWifiInfoEntity(Context context, List<ScanResult> scanResult) {
        try {
            //获取wifi连接信息
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Returns null when there is no Wi-Fi service or when an exception is thrown. It
            // returns an empty entity when there are no scan results. Callers must therefore
            // handle both null and an empty entity.
            if (wifiManager == null) {
                return null;
            }
            if (scanResult != null && !scanResult.isEmpty()) {
                // Defaults to an empty string so the entity is still built if the connection-info
                // lookup fails.
                String bssid = "";
                // The connected-network lookup has its own catch so that a failure here only loses
                // the BSSID, not the scan results.
                try {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null) {
                        bssid = info.getBSSID();
                    }
                } catch (Throwable e) {
                    Log.errorWithThrowable(TAG, "getConnectionInfo", e);
                }
                return new WifiInfoListEntity(bssid, scanResult);
            }
            Log.info(TAG, "getWifiListData failed ,reason is empty");
            return new WifiInfoListEntity();
        } catch (Exception e) {
            Log.error(TAG, "getWifiListData exception:%s", e.toString());
        }
        return null;
    }

    /**
     * 获取基站信息
     *
     * @param context 上下文
     * @return 基站信息填充类
     */
    public static BaseStationInfoListEntity getBaseStationInfo(Context context) {
        // The entity is created up front so that an exception partway through the cell loop still
        // yields a timestamped entity holding the cells read so far.
        BaseStationInfoListEntity baseStationInfoListEntity = new BaseStationInfoListEntity();
        List<BaseStationInfoListEntity.BaseStationInfo> baseStationInfos = new ArrayList<>();
        try {
            // Without the coarse-location grant on Android M or later the method returns null,
            // unlike the empty entity returned when the platform gives no cell list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.info(TAG, "getCellInfoListEntity failed ,reason is no permission");
                return null;
            }
            // A null TelephonyManager would throw NullPointerException here; the outer catch turns
            // that into an entity with an empty list.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();

            if (cellInfos == null) {
                Log.info(TAG, "getCellInfoListEntity return null");
                return BaseStationInfoListEntity.create();
            }
            Log.debug(TAG, "getCellInfoListEntity size:%s", cellInfos.size());

            // Every field starts at 0 or an empty string, and only the fields for the cell's own
            // radio type are filled in. The instanceof checks are separate ifs, but each CellInfo
            // matches at most one type, so a cell of an unlisted type is stored with an empty type
            // and all zeros.
            for (CellInfo cellInfo : cellInfos) {
                boolean isRegistered = cellInfo.isRegistered();
                int cid = 0;
                int lac = 0;
                String mcc = "";
                String mnc = "";
                int level = 0;
                int dbm = 0;
                String type = "";
                int baseStationId = 0; //基站ID
                int systemId = 0;//CDMA系统编号
                int networkId = 0;//注册的网络的编号
                long nci = 0;//NR下基站小区编号
                int pci = 0;//NR下物理小区的ID
                int ci = 0;
                int tac = 0;
                int bsLat = 0;
                int bsLng = 0;
                int psc = 0;

                //GSM
                if (cellInfo instanceof CellInfoGsm) {
                    type = "gsm";
                    cid = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
                    lac = ((CellInfoGsm) cellInfo).getCellIdentity().getLac();
                    // The MCC/MNC string getters need Android P or later; on older releases mcc
                    // and mnc stay empty for GSM, WCDMA and LTE cells.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        mcc = ((CellInfoGsm) cellInfo).getCellIdentity().getMccString();
                        mnc = ((CellInfoGsm) cellInfo).getCellIdentity().getMncString();
                    }
                    CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                    dbm = cellSignalStrengthGsm.getDbm();
                    level = cellSignalStrengthGsm.getLevel();
                }

                //CDMA电信
                if (cellInfo instanceof CellInfoCdma) {
                    type = "cdma";
                    baseStationId = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
                    networkId = ((CellInfoCdma) cellInfo).getCellIdentity().getNetworkId();
                    systemId = ((CellInfoCdma) cellInfo).getCellIdentity().getSystemId();
                    // Only CDMA identities carry a base-station position here, so bsLat and bsLng
                    // stay 0 for every other radio type.
                    bsLat = ((CellInfoCdma) cellInfo).getCellIdentity().getLatitude();
                    bsLng = ((CellInfoCdma) cellInfo).getCellIdentity().getLongitude();
                    dbm = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                    level = ((CellInfoCdma) cellInfo).getCellSignalStrength().getLevel();
                }

                //WCDMA联通3G
                if (cellInfo instanceof CellInfoWcdma) {
                    type = "wcdma";
                    cid = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
                    lac = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        mcc = ((CellInfoWcdma) cellInfo).getCellIdentity().getMccString();
                        mnc = ((CellInfoWcdma) cellInfo).getCellIdentity().getMncString();
                    }
                    psc = ((CellInfoWcdma) cellInfo).getCellIdentity().getPsc();
                    dbm = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                    level = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getLevel();
                }

                //4G LTE
                if (cellInfo instanceof CellInfoLte) {
                    type = "lte";
                    ci = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
                    tac = ((CellInfoLte) cellInfo).getCellIdentity().getTac();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        mcc = ((CellInfoLte) cellInfo).getCellIdentity().getMccString();
                        mnc = ((CellInfoLte) cellInfo).getCellIdentity().getMncString();
                    }
                    dbm = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                    level = ((CellInfoLte) cellInfo).getCellSignalStrength().getLevel();
                }

                //5G NR
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                    type = "nr";
                    pci = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getPci();
                    nci = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getNci();
                    tac = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getTac();
                    mcc = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getMccString();
                    mnc = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getMncString();
                    dbm = ((CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength()).getDbm();
                    level = ((CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength()).getLevel();
                }

                // Every CellInfo from the platform produces one record, registered or not;
                // isRegistered is copied into connected so consumers can tell the serving cell
                // apart.
                BaseStationInfoListEntity.BaseStationInfo baseStationInfo = new BaseStationInfoListEntity.BaseStationInfo();
                baseStationInfo.setBaseStationId(baseStationId);
                baseStationInfo.setStrType(type);
                baseStationInfo.setMcc(mcc);
                baseStationInfo.setMnc(mnc);
                baseStationInfo.setCid(cid);
                baseStationInfo.setLac(lac);
                baseStationInfo.setSystemId(systemId);
                baseStationInfo.setNetworkId(networkId);
                baseStationInfo.setConnected(isRegistered);
                baseStationInfo.setBsLat(bsLat);
                baseStationInfo.setBsLng(bsLng);
                baseStationInfo.setDbm(dbm);
                baseStationInfo.setLevel(level);
                baseStationInfo.setNci(nci);
                baseStationInfo.setPci(pci);
                baseStationInfo.setCi(ci);
                baseStationInfo.setTac(tac);
                baseStationInfo.setPsc(psc);
                baseStationInfos.add(baseStationInfo);
            }

        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "getCellInfoListEntity failed",e);
        }

        // The timestamp is the wall-clock time of the collection and is set after the loop,
        // including after a caught exception.
        baseStationInfoListEntity.setTimeMills(System.currentTimeMillis());
        baseStationInfoListEntity.setStationInfoList(baseStationInfos);
        return baseStationInfoListEntity;
    }

    /**
     * 收集基站信息，异步方法
     *
     * @param context  上下文
     * @param callback 回调
     */
    public static void collectBaseStations(Context context, final StationCallback callback) {
        // Shared across all exit paths. The callback receives this list in every branch shown,
        // empty when permission is missing or the request fails.
        final List<Map<String, Object>> stations = new ArrayList<>();
        try {
            // Missing coarse-location permission on Android M or later is answered synchronously
            // with an empty list, so the callback may run on the caller's thread before this
            // method returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.info(TAG, "get cellinfo failed ,reason is no permission");
                if (callback != null) {
                    callback.onStationInfo(stations);
                }
                return;
            }
            // The request is delegated to TelephonyService; the anonymous callback does the
            // conversion and calls StationCallback once per result it receives.
            TelephonyService.getInstance().requestCellInfos(new TelephonyService.CellInfoCallback() {
                @Override
                public void onResult(List<CellInfo> list, String failReason) {
                    try {
                        if (list == null || list.isEmpty()) {
                            Log.info(TAG, "getCellInfoList return null,errorMsg:" + failReason);
                            // A failure is reported only when a reason string is present; an empty
                            // list with no reason is just logged.
                            if (!TextUtils.isEmpty(failReason)) {
                                long curTime = SystemClock.elapsedRealtime();
                                // 三分钟汇报一次
                                if (lastCellErrorTime == 0 || (curTime - lastCellErrorTime) > 180 * 1000) {
                                    lastCellErrorTime = curTime;
                                    Map<String, String> stringMap = new HashMap<>();
                                    stringMap.put("error_msg", failReason);
                                    stringMap.put("module", "getCellFailed");
                                    Log.debug("GPSORBIT_LocationReporter", "reportGetCellError:" + failReason);
                                    ModuleApi.get(ReportApi.class).reportCustom(84, null, stringMap, null, null);
                                }
                            }
                        } else {
                            Log.debug(TAG, "getCellInfoList size:%s", list.size());
                            // Same per-type extraction as getBaseStationInfo, but this path leaves
                            // out pci and the CDMA base-station position, and returns plain maps
                            // instead of entity objects.
                            for (CellInfo cellInfo : list) {
                                int cid = 0;
                                int lac = 0;
                                String mcc = "";
                                String mnc = "";
                                int level = 0;
                                int dbm = 0;
                                String type = "";
                                int baseStationId = 0; //基站ID
                                int systemId = 0;//CDMA系统编号
                                int networkId = 0;//注册的网络的编号
                                long nci = 0;//NR下基站小区编号
                                int ci = 0;
                                int tac = 0;
                                int psc = 0;

                                //GSM
                                if (cellInfo instanceof CellInfoGsm) {
                                    type = "gsm";
                                    cid = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
                                    lac = ((CellInfoGsm) cellInfo).getCellIdentity().getLac();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        mcc = ((CellInfoGsm) cellInfo).getCellIdentity().getMccString();
                                        mnc = ((CellInfoGsm) cellInfo).getCellIdentity().getMncString();
                                    }
                                    CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                                    dbm = cellSignalStrengthGsm.getDbm();
                                    level = cellSignalStrengthGsm.getLevel();
                                }

                                //CDMA电信
                                if (cellInfo instanceof CellInfoCdma) {
                                    type = "cdma";
                                    baseStationId = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
                                    networkId = ((CellInfoCdma) cellInfo).getCellIdentity().getNetworkId();
                                    systemId = ((CellInfoCdma) cellInfo).getCellIdentity().getSystemId();
                                    dbm = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                                    level = ((CellInfoCdma) cellInfo).getCellSignalStrength().getLevel();
                                }

                                //WCDMA联通3G
                                if (cellInfo instanceof CellInfoWcdma) {
                                    type = "wcdma";
                                    cid = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
                                    lac = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        mcc = ((CellInfoWcdma) cellInfo).getCellIdentity().getMccString();
                                        mnc = ((CellInfoWcdma) cellInfo).getCellIdentity().getMncString();
                                    }
                                    psc = ((CellInfoWcdma) cellInfo).getCellIdentity().getPsc();
                                    dbm = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                                    level = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getLevel();
                                }

                                //4G LTE
                                if (cellInfo instanceof CellInfoLte) {
                                    type = "lte";
                                    ci = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
                                    tac = ((CellInfoLte) cellInfo).getCellIdentity().getTac();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        mcc = ((CellInfoLte) cellInfo).getCellIdentity().getMccString();
                                        mnc = ((CellInfoLte) cellInfo).getCellIdentity().getMncString();
                                    }
                                    dbm = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                                    level = ((CellInfoLte) cellInfo).getCellSignalStrength().getLevel();
                                }

                                //5G NR
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                                    type = "nr";
                                    nci = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getNci();
                                    tac = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getTac();
                                    mcc = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getMccString();
                                    mnc = ((CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity()).getMncString();
                                    dbm = ((CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength()).getDbm();
                                    level = ((CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength()).getLevel();
                                }

                                // Map keys differ from the entity setters: systemId goes under
                                // "sid", networkId under "nid" and baseStationId under "bid".
                                Map<String, Object> cell = new HashMap<>();
                                cell.put("cid", cid);
                                cell.put("lac", lac);
                                cell.put("mcc", mcc);
                                cell.put("mnc", mnc);
                                cell.put("dbm", dbm);
                                cell.put("level", level);
                                cell.put("nci", nci);
                                cell.put("ci", ci);
                                cell.put("tac", tac);
                                cell.put("sid", systemId);
                                cell.put("nid", networkId);
                                cell.put("bid", baseStationId);
                                cell.put("type", type);
                                cell.put("psc", psc);
                                stations.add(cell);
                            }
                        }
                    } catch (Throwable e) {
                        Log.errorWithThrowable(TAG, "get station info failed", e);
                    }

                    // Runs after both the empty-list and the conversion branch, so each onResult
                    // call produces exactly one onStationInfo call.
                    if (callback != null) {
                        callback.onStationInfo(stations);
                    }

                }
            });
        } catch (Exception e) {
            // Covers failures while starting the request; the callback then gets the list, empty
            // unless the request had already delivered a result.
            Log.errorWithThrowable(TAG, "get station info failed", e);
            if (callback != null) {
                callback.onStationInfo(stations);
            }
        }
    }

    /**
     * Degrees to radians on a boxed Double; a null argument throws NullPointerException on
     * unboxing.
     */
    public static Double toRadians(Double d) {
        return d * Math.PI / 180;
    }

    /**
     * Reloads the shared settings, passing the current earthRadius as the fallback so a missing
     * key keeps the previous value. Both flags fall back to true.
     */
    public static void refreshRemoteConfig() {
        earthRadius = ModuleApi.get(RemoteConfigApi.class).getDouble(
                "location.earth_radius", earthRadius);
        futureTimeEnabled = ModuleApi.get(RemoteConfigApi.class).isFlowControl(
                "enableFutureTimeLocation", true);
        sortV3Enabled = ModuleApi.get(RemoteConfigApi.class).isFlowControl(
                "enableSortV3Location", true);
    }

    /**
     * Latitude part of the GCJ offset: a polynomial in the shifted coordinates plus sine terms.
     * The result is an intermediate quantity that toGcjLocation scales into degrees.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math
                .abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 /
                3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math
                .PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Longitude counterpart of transformLat, with the same structure but its own coefficients;
     * toGcjLocation scales its result by the local parallel's radius.
     */
    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs
                (x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 /
                3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math
                .PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Works on coordinates shifted by 105 degrees of longitude and 35 of latitude. It turns the
     * two raw offsets into degrees by dividing by the radii of curvature at the input latitude,
     * then adds them to the WGS input.
     */
    private static android.location.Location toGcjLocation(double wgsLng,
                                                           double wgsLat) {
        double dLat = transformLat(wgsLng - 105.0, wgsLat - 35.0);
        double dLng = transformLng(wgsLng - 105.0, wgsLat - 35.0);
        double radLat = wgsLat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        // magic becomes one minus a fixed constant times sin squared of the latitude; it and its
        // square root set the meridian radius (dLat) and the parallel radius (dLng).
        magic = 1 - 0.00669342162296594323 * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((earthRadius * (1 - 0.00669342162296594323)) / (magic *
                sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (earthRadius / sqrtMagic * Math.cos(radLat) * Math.PI);
        // The returned Location has an empty provider name and only latitude and longitude set;
        // time, accuracy and the other fields keep their defaults.
        android.location.Location location = new android.location.Location("");
        location.setLatitude(wgsLat + dLat);
        location.setLongitude(wgsLng + dLng);
        return location;
    }

    /**
     * Sends telemetry for a fallback from the system fix. Each Location argument may be null and
     * is then recorded as the string "null" or as 0.
     */
    private static void reportLocationFailback(@Nullable android.location.Location result,
                                               @Nullable android.location.Location systemLocation, @Nullable android.location.Location networkLocation, String scene) {
        Map<String, String> tagField = new HashMap<>();
        tagField.put("module", "locationFailback");
        // "type" is "null" when there was no system fix at all and "timeout" when there was one
        // that isFresh rejected.
        tagField.put("type", systemLocation == null ? "null" : "timeout");
        tagField.put("finalResultProvider", result == null ? "null" : result.getProvider());
        tagField.put("systemProvider", systemLocation == null ? "null" :
                systemLocation.getProvider());
        tagField.put("systemMTime", systemLocation == null ? "null" : String.valueOf
                (systemLocation.getTime()));
        tagField.put("pddMTime", networkLocation == null ? "null" : String.valueOf(networkLocation
                .getTime()));
        tagField.put("systemLat", systemLocation == null ? "null" : String.valueOf
                (systemLocation.getLatitude()));
        tagField.put("systemLng", systemLocation == null ? "null" : String.valueOf
                (systemLocation.getLongitude()));
        tagField.put("pddLat", networkLocation == null ? "null" : String.valueOf(networkLocation
                .getLatitude()));
        tagField.put("pddLng", networkLocation == null ? "null" : String.valueOf(networkLocation
                .getLongitude()));
        tagField.put("scene", scene);

        Map<String, Long> longMap = new HashMap<>();
        longMap.put("systemAcc", systemLocation == null ? 0L : (long) Math.round(systemLocation
                .getAccuracy()));
        longMap.put("pddAcc", networkLocation == null ? 0L : (long) Math.round(networkLocation.getAccuracy()));
        // Ages are in whole seconds and capped at 10 * 24 * 3600 = 864000, ten days, so an ancient
        // or zero timestamp reports 864000 instead of a huge value. A null location reports 0.
        long systemMDiff = systemLocation == null ? 0 : (System.currentTimeMillis() -
                systemLocation.getTime()) / 1000;
        longMap.put("systemDiffTime", systemMDiff > 10 * 24 * 3600 ? 10 * 24 * 3600 : systemMDiff);
        long networkDiff = networkLocation == null ? 0 : (System.currentTimeMillis() - networkLocation
                .getTime()) / 1000;
        longMap.put("pddDiffTime", networkDiff > 10 * 24 * 3600 ? 10 * 24 * 3600 : networkDiff);
        CmtvReportUtils.reportStringAndLongMap(84, tagField, longMap);
    }

    /**
     * Reports how far an accurate GPS result lies from a recent fix in the given list. It runs
     * only when there is a fresh, nearly simultaneous pair to compare.
     */
    private static void reportGpsDistance(android.location.Location result, List<android
            .location.Location> locationList) {
        if (result == null || !"gps".equals(result.getProvider())) {
            return;
        }
        // Only GPS results reporting 20 m accuracy or better are compared; a location with no
        // accuracy reports 0 and therefore passes.
        if (result.getAccuracy() > 20) {
            return;
        }
        // Sorts the caller's list in place, newest first. The loop therefore takes the newest fix
        // that is at most 10 s old, or none when even the newest is older.
        Collections.sort(locationList, (o1, o2) -> compareNewestFirstV3(o1, o2));
        android.location.Location selectedLocation = null;
        for (android.location.Location location : locationList) {
            if ((System.currentTimeMillis() - location.getTime() <= 10 * 1000)) {
                selectedLocation = location;
                break;
            }
        }
        if (selectedLocation == null) {
            return;
        }
        // The two fixes must be less than 20 s apart. A GPS fix at t=100 s and a network fix at
        // t=85 s are compared; one at t=78 s is not.
        if (Math.abs(result.getTime() - selectedLocation.getTime()) >= 20 * 1000) {
            return;
        }
        long distance = distanceMeters(result.getLongitude(), result.getLatitude(), selectedLocation.getLongitude(), selectedLocation.getLatitude());
        Map<String, String> tagMap = new HashMap<>();
        Map<String, Long> longTagMap = new HashMap<>();
        tagMap.put("location", selectedLocation.toString());
        longTagMap.put("distance", distance);
        ModuleApi.get(ReportApi.class).reportCustom(99, null, tagMap, null, longTagMap);
    }

    /**
     * Thin public wrapper over toGcjLocation that converts WGS longitude/latitude to GCJ.
     */
    public static android.location.Location toGcj(double lng, double lat) {
        return toGcjLocation(lng, lat);
    }

    /**
     * Inverts the offset in one step: it computes the forward offset at the GCJ point itself and
     * subtracts it, so gcj - (toGcj(gcj) - gcj). That is approximate, because the true offset is
     * defined at the unknown WGS point.
     */
    public static android.location.Location gcjToWgs(double gcjLng, double gcjLat) {
        android.location.Location gcjLocation = toGcjLocation(gcjLng, gcjLat);
        android.location.Location location = new android.location.Location("");
        location.setLatitude(2 * gcjLat - gcjLocation.getLatitude());
        location.setLongitude(2 * gcjLng - gcjLocation.getLongitude());
        return location;
    }

    /**
     * Returns null for null input or when the conversion throws; otherwise a result carrying only
     * the GCJ latitude and longitude.
     */
    @Nullable
    public static LocationTransformResult transformLocation(android.location.Location source) {
        if (source == null) {
            return null;
        }
        LocationTransformResult result = null;
        try {
            android.location.Location gcj = toGcj(source.getLongitude(), source.getLatitude());
            result = new LocationTransformResult();
            result.setGcjLatitude(gcj.getLatitude());
            result.setGcjLongitude(gcj.getLongitude());


        } catch (Throwable e) {
            Log.errorWithThrowable(TAG, "transformLocation", e);
        }
        return result;

    }

    /**
     * Null counts as stale. The threshold comes from remote config in seconds (default 600) and is
     * turned into milliseconds. With the default, a fix 660000 ms old exceeds 600000 and is stale.
     * A threshold of 0 or below turns the age check off.
     */
    private static boolean isFresh(android.location.Location result) {
        if (result == null) {
            return false;
        }
        boolean treatAsValid = true;
        long thresholdMillis = ModuleApi.get(RemoteConfigApi.class).getLong("location.best_location_threshold", 600) * 1000;
        if (thresholdMillis > 0
                && System.currentTimeMillis() - result.getTime() > thresholdMillis) {
            treatAsValid = false;
        }
        return treatAsValid;
    }

    /**
     * A non-positive time is never treated as old. Elapsed time is truncated to whole seconds
     * before the comparison, so with the default of 600 a fix 600.9 s old still counts as not old.
     */
    public static boolean isOldTime(long mTime) {
        if (mTime <= 0) {
            return false;
        }
        return (System.currentTimeMillis() - mTime) / 1000 > ModuleApi.get(RemoteConfigApi.class).getInt("location.old_location_threshold", 600);
    }

    public static boolean isGcjDistanceCompareEnabled() {
        return ModuleApi.get(RemoteConfigApi.class).isFlowControl(
                "enableCompareGcjDistance", true);
    }

    /**
     * The three compareNewestFirst variants all order by time in descending order and are used by
     * different callers.
     */
    private static int compareNewestFirst(android.location.Location lhs, android.location.Location rhs) {
        // Newest first
        return Long.compare(rhs.getTime(), lhs.getTime());
    }

    private static int compareNewestFirstV2(android.location.Location lhs, android.location.Location rhs) {
        // Newest first
        return Long.compare(rhs.getTime(), lhs.getTime());
    }

    private static int compareNewestFirstV3(android.location.Location lhs, android.location.Location rhs) {
        return Long.compare(rhs.getTime(), lhs.getTime());
    }

    /**
     * 遍历定位结果选择最优的一个
     *
     * @param minAccuracyThresholdMeters 最小的定位精确度
     * @param maxNMS_thresholdKMH        反推accuracy
     */
    @Nullable
    public static android.location.Location selectBestLocation(List<android.location.Location> locations, int minAccuracyThresholdMeters, int maxNMS_thresholdKMH) {
        if (locations == null || locations.isEmpty()) {
            return null;
        }

        android.location.Location best = null;
        // A very large float, so the first scored fix always replaces the initial null.
        float bestScore = Long.MAX_VALUE;
        long realNow = System.currentTimeMillis();
        if (sortV3Enabled) {
            // This sort changes the order of the caller's list.
            Collections.sort(locations, (o1, o2) -> compareNewestFirst(o1, o2));
        }
        for (android.location.Location source : locations) {
            if (source.hasAccuracy()) {
                long deltaTime = (realNow - source.getTime()) / 1000;
                // A fix whose time lies in the future has a negative age; unless
                // futureTimeEnabled, it is skipped entirely.
                if (deltaTime < 0 && !futureTimeEnabled) {
                    continue;
                }
                float accuracy = source.getAccuracy() + deltaTime * maxNMS_thresholdKMH;
                if (accuracy < bestScore) {
                    best = source;
                    bestScore = accuracy;
                } else if (accuracy == bestScore && (best == null || source.getTime() > best.getTime())) {
                    best = source;
                }
            }
        }

        // The threshold test uses the raw accuracy, not the age-adjusted score. If the winner is
        // not strictly below minAccuracyThresholdMeters, or no fix had an accuracy, the newest fix
        // in the list is returned instead.
        if (best != null && best.getAccuracy() < minAccuracyThresholdMeters) {
            return best;
        } else {
            return latestLocation(locations);
        }
    }

    @NonNull
    public static Pair<android.location.Location, List<android.location.Location>> selectRecentLocations(
            List<android.location.Location> locations, int maxNMS_thres_meters,
            long maxRecentOldMs, int maxNMS_thres_kmh) {
        // Never returns null; an empty or null input yields a pair of nulls.
        if (locations == null || locations.isEmpty()) {
            return new Pair<>(null, null);
        }
        Pair<android.location.Location, List<android.location.Location>> currentResult;
        List<android.location.Location> recentLocationList = new ArrayList<>();
        long realNow = System.currentTimeMillis();
        for (android.location.Location location : locations) {
            // Keeps fixes strictly younger than maxRecentOldMs; a fix exactly maxRecentOldMs old
            // is excluded.
            if (realNow - location.getTime() < maxRecentOldMs) {
                recentLocationList.add(location);
            }
        }

        if (!CollectionUtils.isEmpty(recentLocationList)) {
            android.location.Location bestRecentLocation = selectBestLocation(recentLocationList,
                    maxNMS_thres_meters, maxNMS_thres_kmh);
            currentResult = new Pair<>(bestRecentLocation, recentLocationList);
        } else {
            android.location.Location latestLocation = latestLocation(locations);
            currentResult = new Pair<>(latestLocation, null);
        }
        return currentResult;
    }

    /**
     * 选择最佳的定位结果，返回原始定位
     */
    public static Pair<android.location.Location, List<android.location.Location>> selectLocation(
            List<android.location.Location> locations,
            LocationClientOption locationClientOption,
            int maxNMS_thres_meters, long maxRecentOldMs, int maxNMS_thres_kmh) {
        // The input list must not be null. Each surviving fix goes either to the network group or
        // to the system group; GPS fixes are also added to gpsLocations, so they sit in two lists.
        List<android.location.Location> networkLocations = new ArrayList<>();
        List<android.location.Location> gpsLocations = new ArrayList<>();
        List<android.location.Location> systemLocations = new ArrayList<>();
        for (android.location.Location location : locations) {
            // Drops null entries and any fix with latitude or longitude below 1 degree, which also
            // removes points with negative coordinates.
            if (location == null || location.getLatitude() < 1 || location.getLongitude() < 1) {
                Log.info(TAG, "ignore location location == null || <1");
                continue;
            }
            if ("pdd_network_provider".equals(location.getProvider())) {
                networkLocations.add(location);
                continue;
            }
            systemLocations.add(location);
            if ("gps".equals(location.getProvider())) {
                gpsLocations.add(location);
            }
        }
        Pair<android.location.Location, List<android.location.Location>> currentResult = new
                Pair<>(null, null);
        // In GPS-first mode the GPS group is tried first, but its pair is returned only when its
        // chosen fix is non-null and passes isFresh.
        if (locationClientOption != null && locationClientOption.isGpsFirst()) {
            currentResult = selectRecentLocations(gpsLocations, maxNMS_thres_meters,
                    maxRecentOldMs, maxNMS_thres_kmh);
        }
        if (currentResult.first == null || !isFresh(currentResult.first)) {
            Pair<android.location.Location, List<android.location.Location>> systemResult =
                    selectRecentLocations(systemLocations, maxNMS_thres_meters, maxRecentOldMs,
                            maxNMS_thres_kmh);
            // A fresh system choice wins outright, without looking at network fixes.
            if (isFresh(systemResult.first)) {
                return systemResult;
            }
            Pair<android.location.Location, List<android.location.Location>> networkResult =
                    selectRecentLocations(networkLocations, maxNMS_thres_meters, maxRecentOldMs,
                            maxNMS_thres_kmh);
            // Otherwise the network choice is used only if it exists and is strictly newer than
            // the system choice, or there is no system choice. Example: system fix at t=1000 and
            // network fix at t=1500 returns the network pair.
            if (networkResult.first != null && (systemResult.first == null || networkResult.first.getTime() > systemResult.first.getTime())) {
                return networkResult;
            } else {
                return systemResult;
            }
        }
        return currentResult;
    }

    @Nullable
    public static android.location.Location latestLocation(List<android.location.Location> locations) {
        if (locations == null || locations.isEmpty()) {
            return null;
        }
        android.location.Location latest = null;
        for (android.location.Location location : locations) {
            if (latest == null || location.getTime() > latest.getTime()) {
                latest = location;
            }
        }
        return latest;
    }

    /**
     * 选取一个最优的定位权重
     *
     * @param locations 所有的定位结果
     * @return Best Location
     */
    @Nullable
    public static android.location.Location getBestLocation(@NonNull List<android.location.Location> locations,
                                                            String scene, LocationClientOption
                                                                    locationClientOption) {
        // The input must not be null, but it may contain null entries, which are filtered out
        // below. The lists are new, so the sorts inside pickBestLocation do not reorder the
        // caller's list.
        List<android.location.Location> networkLocations = new ArrayList<>();
        List<android.location.Location> removedLocations = new ArrayList<>();
        List<android.location.Location> gpsLocations = new ArrayList<>();
        List<android.location.Location> systemLocations = new ArrayList<>();
        for (android.location.Location location : locations) {
            // Same filter as selectLocation: null entries and coordinates below 1 degree are
            // logged and skipped.
            if (location == null || location.getLatitude() < 1 || location.getLongitude() < 1) {
                if (location == null) {
                    Log.info(TAG, "removed reason is null");
                } else {
                    Log.info(TAG, "latitude: %s,longitude:%s", location.getLatitude(), location.getLongitude());
                }
                continue;
            }
            // Unlike selectLocation, the GPS check below also runs for network-provider fixes, so
            // a network fix whose provider is not "gps" never enters gpsLocations.
            if ("pdd_network_provider".equals(location.getProvider())) {
                networkLocations.add(location);
            } else {
                systemLocations.add(location);
            }
            if ("gps".equals(location.getProvider())) {
                gpsLocations.add(location);
            }
        }
        android.location.Location result = null;
        Log.debug(TAG, "total locations count = %s", locations.size());
        // In GPS-first mode a stale or missing GPS pick falls back to the best of all system
        // fixes; otherwise only system fixes are ranked.
        if (locationClientOption != null && locationClientOption.isGpsFirst()) {
            result = pickBestLocation(gpsLocations);
            if (!isFresh(result)) {
                result = pickBestLocation(systemLocations);
            }
        } else {
            result = pickBestLocation(systemLocations);
        }

        // Fallback to network fixes runs only when the system choice is null or older than the
        // isFresh threshold.
        if (!isFresh(result)) {
            Log.info(TAG, "getBestLocation result is not Available,location=" + result);
            //如果系统Location结果不可用，判断一下网络定位结果的时间，如果比系统定位新，使用网络定位结果
            android.location.Location bestNetworkLocation = null;
            if (networkLocations.size() > 0) {
                bestNetworkLocation = pickBestLocation(networkLocations);
            }
            android.location.Location finalResult = result;
            // A network fix replaces the system choice only when it is strictly newer or there is
            // no system choice; otherwise the stale system fix is kept.
            if (bestNetworkLocation != null && (result == null || bestNetworkLocation.getTime() > result.getTime())) {
                if (!removedLocations.isEmpty()) {
                    removedLocations.add(bestNetworkLocation);
                    pickBestLocation(networkLocations);
                }
                Log.info(TAG, "getBestLocation use bestNetworkLocation=" + bestNetworkLocation);
                finalResult = bestNetworkLocation;
            }

            // Telemetry is sent on every fallback, even when the stale system fix is kept. A
            // failure while reporting is caught so it cannot change the returned location.
            try {
                reportLocationFailback(finalResult, result, bestNetworkLocation, scene);
            } catch (Exception e) {
                Log.errorWithThrowable(TAG, "reportSystemLocationFailback", e);
            }
            result = finalResult;

        }

        // When no fix survives filtering and ranking, a "no_location" event with the input size is
        // sent before null is returned.
        if (result == null) {
            Map<String, Object> customParams = new HashMap<>();
            ModuleApi.get(ReportApi.class).newMarmot()
                    .reportId(11000)
                    .errorCode("no_location")
                    .level(2)
                    .message("getBestLocation result == null, locations.size = " + locations.size())
                    .payload(customParams)
                    .report();
        }

        // Runs on every call, including a null result, for which it returns at once. It sorts
        // networkLocations again in place.
        reportGpsDistance(result, networkLocations);
        
        return result;
    }

    /**
     * 选取一个最优的定位权重
     *
     * @param locations 所有的定位结果
     * @return Best Location
     */
    private static android.location.Location pickBestLocation(@NonNull List<android.location.Location> locations) {
        android.location.Location best = null;
        long now = System.currentTimeMillis();
        if (locations.isEmpty()) {
            return best;
        }

        // Calculate the tolerance
        long tolerance = Math.max(10000, ModuleApi.get(RemoteConfigApi.class).getLong("location.old_crisis", 10000));

        // Newest first
        Collections.sort(locations, (o1, o2) -> compareNewestFirstV2(o1, o2));

        // Find best
        for (android.location.Location location : locations) {
            // A fix counts as old when it is more than tolerance milliseconds before now.
            if (best == null) {
                Log.debug(TAG, "No result, use this one");
            } else if (now - best.getTime() > tolerance) {
                // Current result is too old
                Log.debug(TAG, "Current result is old");
                // When both the current choice and the candidate are old, the candidate replaces
                // it only if it has an accuracy and the current choice has none or is strictly
                // less accurate.
                if (now - location.getTime() <= tolerance) {
                    // New one is newer
                    Log.debug(TAG, "new isn't old");
                } else {
                    // Both are old, keep the more accurate one
                    if (!location.hasAccuracy() || (best.hasAccuracy() && !(location.getAccuracy() < best.getAccuracy()))) {
                        Log.debug(TAG, "Stick with result");
                        continue;
                    }
                    Log.debug(TAG, "Best either has no accuracy or is less accurate");
                }
            } else {
                // Current result is newer
                Log.debug(TAG, "result is not old");
                // A recent choice is never replaced by an old candidate. Between two recent fixes,
                // the candidate must be strictly more accurate or the only one with an accuracy.
                // Example with tolerance 10000 and now 100000: A at 98000 with 30 m, then B at
                // 95000 with 10 m replaces it, and C at 80000 with 5 m is skipped as old.
                if (now - location.getTime() > tolerance) {
                    // New one is too old though
                    Log.debug(TAG, "Stick with result");
                    continue;
                }
                Log.debug(TAG, "new isn't old");
                // New one must be more accurate
                if (!location.hasAccuracy() || (best.hasAccuracy() && !(location.getAccuracy() < best.getAccuracy()))) {
                    Log.debug(TAG, "Stick with result");
                    continue;
                }
                Log.debug(TAG, "Best either has no accuracy or is less accurate");
            }
            best = location;
        }
        return best;
    }

    /**
     * Delegates to isOldTime using the location's time, so a non-positive time reports false.
     */
    public static boolean isLocationOld(Location location) {
        return isOldTime(location.getTime());
    }

    /**
     * Receives the collected cell maps; the list passed in is never null but may be empty when
     * permission is missing or collection fails.
     */
    public interface StationCallback {
        void onStationInfo(@NonNull List<Map<String, Object>> list);
    }

}
