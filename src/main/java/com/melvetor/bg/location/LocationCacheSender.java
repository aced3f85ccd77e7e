package com.melvetor.bg.location;

import android.text.TextUtils;

import app.netcache.CacheNetManager;

import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.network.cache.BizType;
import com.melvetor.bg.helper.network.cache.database.RequestEntity;
import com.melvetor.bg.location.report.LocationReportReq;
import com.melvetor.bg.location.report.LocationReportService;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.NetworkApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmg.mobilebase.arch.quickcall.QuickCall;

/**
 * Uploads cached location reports in windows of 50. Within a window, requests that share the same
 * task id list are merged into one post.
 */
public class LocationCacheSender {
    /**
     * Process-wide throttle for sendCacheIfDue. The initial 0 lets the first call through.
     */
    private static long lastSendTime = 0;

    /**
     * Builds the merge key by appending "_" after each id, e.g. ["a","b"] gives "a_b_". Order
     * matters, so ["b","a"] is a different key. Returns null for a null or empty list.
     */
    private static String joinTaskIds(List<String> taskIdList){
        if(taskIdList != null && taskIdList.size() > 0){
            StringBuilder sb = new StringBuilder();
            for(String taskId : taskIdList){
                sb.append(taskId);
                sb.append("_");
            }
            return sb.toString();
        }
        return null;
    }

    private static void sendCacheRequests(List result){
        if(result != null && result.size() > 0){
            int total = result.size();
            Log.info("CacheNet_Location","sendCacheRequest size " + total);
            // Works from the end of the list backwards. For 120 entries the windows are [70,120),
            // [20,70) and [0,20).
            int processIndex = total;
            while (processIndex > 0) {
                int endIndex = processIndex;
                int step = 50;
                int startIndex = endIndex - step;
                startIndex = Math.max(0, startIndex);
                Log.info("CacheNet_Location", "sendCacheRequest start request " + startIndex + "=>" + endIndex);
                List<RequestEntity> valuesList = result.subList(startIndex, endIndex);
                // These maps are rebuilt for each window, so the same key appearing in two windows
                // is posted twice.
                Map<String, LocationReportReq> mTaskIdAndCoordinateInfoListMap = new HashMap<>();
                Map<String,String> mTaskIdAndBody = new HashMap<>();
                Map<String, List<RequestEntity>> mTaskIdAndCacheRequestList = new HashMap<>();
                for (RequestEntity cacheNetRequest : valuesList) {
                    // Entries without a body never join a group, so no callback ever deletes them
                    // and they stay cached.
                    if(cacheNetRequest == null || TextUtils.isEmpty(cacheNetRequest.body)){
                        continue;
                    }
                    LocationReportReq enumReq = new Gson().fromJson(cacheNetRequest.body, LocationReportReq.class);
                    if(enumReq != null) {
                        if(enumReq.getReportList() != null && enumReq.getReportList().size() > 0){
                            for(LocationReportReq.CoordinateInfosBean coordinateInfosBean: enumReq.getReportList()){
                                if(coordinateInfosBean != null) {
                                    // Every replayed point is marked as not real-time before
                                    // merging.
                                    coordinateInfosBean.setRealTimeReport(false);
                                }
                            }
                        }
                        String taskIdKey = joinTaskIds(enumReq.getTaskIdList());
                        // Requests with no task ids are left out of every group, so they are
                        // neither sent nor deleted.
                        if(taskIdKey != null) {
                            LocationReportReq request = mTaskIdAndCoordinateInfoListMap.get(taskIdKey);
                            if (request != null) {
                                if (request.getReportList() != null) {
                                    // Appends into the first request seen for this key, and that
                                    // object becomes the merged body.
                                    request.getReportList().addAll(enumReq.getReportList());
                                } else {
                                    request.setReportList(enumReq.getReportList());
                                }
                            } else {
                                mTaskIdAndCoordinateInfoListMap.put(taskIdKey, enumReq);
                                // Only the first request's header is kept, and it is used for the
                                // whole merged post.
                                mTaskIdAndBody.put(taskIdKey, cacheNetRequest.header);
                            }
                            List<RequestEntity> cacheNetRequests = mTaskIdAndCacheRequestList.get(taskIdKey);
                            if (cacheNetRequests == null) {
                                cacheNetRequests = new ArrayList<>();
                                cacheNetRequests.add(cacheNetRequest);
                                mTaskIdAndCacheRequestList.put(taskIdKey, cacheNetRequests);
                            } else {
                                cacheNetRequests.add(cacheNetRequest);
                            }
                        }
                    }
                }
                for(String taskId : mTaskIdAndCoordinateInfoListMap.keySet()){
                    List<RequestEntity> cacheNetRequests = mTaskIdAndCacheRequestList.get(taskId);
                    Log.info("CacheNet_Location", "sendCacheRequest taskIdList " + taskId + ",size " + cacheNetRequests.size());
                    LocationReportReq mergedQuickRequest = mTaskIdAndCoordinateInfoListMap.get(taskId);
                    if(mergedQuickRequest != null){
                      postCachedReport(mergedQuickRequest, mTaskIdAndBody.get(taskId), new CacheRequestCallback(cacheNetRequests,mergedQuickRequest));
                    }
                }

                // Pauses by the configured interval after every window, including the last. An
                // interrupt only ends the pause early.
                try {
                    Thread.sleep(LocationReportService.config.getTimingReportConfig().cacheRequestInterval);
                } catch (InterruptedException e) {
                    // Ignore
                }
                processIndex -= step;
            }

        }
    }


    private static void postCachedReport(LocationReportReq quickRequest, String header,QuickCall.ResponseCallback callback){
        QuickCall.Builder builder = QuickCall.newBuilderWithDefaults(DomainManager.getInstance().getBaseUrl() + LocationUtils.getReportUrl(
            quickRequest.getReportTypeCode()));
        // The stored header string is parsed as a JSON object and used as the request headers.
        HashMap<String,String> headerMap = new Gson().fromJson(header,HashMap.class);
        builder.setHeaders(headerMap);
        builder.setJsonBody(new Gson().toJson(quickRequest)).build().enqueue(callback);
    }

    public static void sendCacheIfDue(String from){
        long now = System.currentTimeMillis();
        boolean isConfigAllow = ModuleApi.get(RemoteConfigApi.class).isFlowControl("location.send_cache", true);
        // 5 * 60 * 1000 = 300000 ms, so calls less than 5 minutes apart are dropped.
        boolean isFrequencyEnough = now - lastSendTime > 5 * 60 * 1000;
        boolean isNetworkAvailable = ModuleApi.get(NetworkApi.class).netStatus().isConnected();
        if (isConfigAllow && isFrequencyEnough && isNetworkAvailable) {
            Log.info("CacheNet_Location","sendCacheRequest from "+from);
            // The time is taken before the async fetch, so a fetch that sends nothing still starts
            // a new 5-minute wait.
            lastSendTime = now;
            CacheNetManager.getInstance().getCacheRequestsAsync(BizType.LocationReport,(callback) -> sendCacheRequests(callback));
        } else {
            Log.info("CacheNet_Location", "sendCacheRequest ignore of config %b,frequency %b,network %b", isConfigAllow, isFrequencyEnough, isNetworkAvailable);
        }
    }
}
