package com.melvetor.bg.location;

import androidx.annotation.Nullable;

import app.netcache.CacheNetManager;

import com.melvetor.bg.location.report.LocationReportMetricHolder;
import com.melvetor.bg.location.report.LocationReportReq;
import com.melvetor.bg.location.report.LocationReporter2;
import com.melvetor.bg.location.report.LocationTaskManager;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.io.IOException;
import java.util.List;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * Settles all cached entries behind one merged post.
 */
class CacheRequestCallback implements QuickCall.ResponseCallback {
    final List entities;
    final LocationReportReq req;
    @Override
    public void onFailure(@Nullable IOException e) {
        // A transport failure keeps the entries and only updates their cache status, so they can
        // be sent again later.
        CacheNetManager.getInstance().setStatusCacheListAsync(entities);
        Log.warn("CacheNet_Location", "sendCacheRequest failed:" + entities.size());
    }

    @Override
    public void onResponse(@Nullable QuickHttpResult quickHttpResult) {
        boolean isQuickHttpNull =  (quickHttpResult == null || quickHttpResult.getRawResponse() == null);
        boolean isSuccess = !isQuickHttpNull && quickHttpResult.isSuccessful();
        if (isSuccess) {
            Log.info("CacheNet_Location","sendCacheRequest success %d", entities.size());
        }else {
            Log.info("CacheNet_Location","sendCacheRequest not success %d ", entities.size());
        }
        // Any response, successful or not, deletes the entries. Only a transport failure keeps
        // them.
        CacheNetManager.getInstance().deleteCacheListAsync(entities);
        // The retry is credited on success, or on any response while
        // "location_report_ignore_server" is on. The count passed is cached requests, not points.
        if(isSuccess || ModuleApi.get(RemoteConfigApi.class).isFlowControl("location_report_ignore_server", false)){
            LocationTaskManager report = LocationReportMetricHolder.getInstance();
            if (report instanceof LocationReporter2) {
                ((LocationReporter2)report).onRetrySuccess(req, entities.size());
            }
        }
    }

    CacheRequestCallback(List entities, LocationReportReq quickRequest) {
        this.entities = entities;
        this.req = quickRequest;
    }
}
