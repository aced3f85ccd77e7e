/*
 * Adds account, organization, server-time and locale fields to a String report map in place,
 * shared by every report builder in this package. Each key is written only when absent, so values
 * a caller set beforehand win.
 */
package com.melvetor.bg.helper.report;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import java.util.Map;

import app.auth.AccountManager;
import app.channel.TmsChannel;
import servertime.ServerTimeSync;

/**
 * CMTV特有的一些公共参数
 */
public class CommonReportParams {


    /**
     * 填充一些运输那边的公共参数
     *
     * @param dataMap 需要填充的参数Map
     */
    public static void fillCommonParams(Map<String, String> dataMap) {
        // A null map is ignored rather than raising an error.
        if (dataMap == null) {
            return;
        }
        if (!dataMap.containsKey("cur_wid")) {
            // The "" + prefix turns the numeric and other non-String getter results into Strings.
            dataMap.put("cur_wid", ""+ AccountManager.getInstance().getCurOrgId());
        }
        if (!dataMap.containsKey("cur_org_name")) {
            dataMap.put("cur_org_name", AccountManager.getInstance().getCurOrgName());
        }
        if (!dataMap.containsKey("cur_role_list")) {
            dataMap.put("cur_role_list", AccountManager.getInstance().getCurRoleListString());
        }
        if (!dataMap.containsKey("cur_org_type")) {
            dataMap.put("cur_org_type", "" + AccountManager.getInstance().getCurOrgType());
        }
        if (!dataMap.containsKey("cur_warehouse_id")) {
            dataMap.put("cur_warehouse_id", "" + AccountManager.getInstance().getCurWarehouseId());
        }
        if (!dataMap.containsKey("biz_svr_timestamp")) {
            // Uses server-synced time, not the device clock.
            dataMap.put("biz_svr_timestamp", "" + ServerTimeSync.getInstance().getCurrentServerTime());
        }
        if (!dataMap.containsKey("uid")) {
            dataMap.put("uid", AccountManager.getInstance().getUid());
        }
        if (!dataMap.containsKey("org_dr")) {
            // These three keys are read from the "tms_flutter" store, fetched again on each call.
            dataMap.put("org_dr", ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).getString("currentOrgDR"));
        }
        if (!dataMap.containsKey("near_dr")) {
            dataMap.put("near_dr", ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).getString("nearestDR"));
        }
        if (!dataMap.containsKey("languageCode")) {
            dataMap.put("languageCode", ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).getString("languageTag"));
        }
    }
}
