/*
 * Stores outgoing requests in a Room table when they fail or are rejected, and later fetches and
 * resends them. postWithCache sends through request and hands the caller a Gson-parsed result.
 * Depending on the outcome, shouldCacheResponse or the failure path then decides whether
 * cacheRequestAsync writes a RequestEntity row. autoRequest, gated by a remote flag, network state
 * and a 15-minute spacing, runs sendCacheRequests on a worker. That method calls markExpired,
 * fetches rows while flagging them through removeFetchedCacheList, and resends them one at a time
 * with a pause between each. The public delete and set-status methods write results back, and
 * deleted ids go into a static list that stops the same row being sent again.
 */
package app.netcache;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.api.common.CommonApi;
import xmg.mobilebase.arch.quickcall.QuickCallClient;
import com.melvetor.bg.helper.network.cache.BizType;
import com.melvetor.bg.helper.network.cache.database.RequestEntity;
import com.melvetor.bg.helper.network.cache.database.TmsRoomDataBase;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.NetworkApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import app.config6.AppContext;
import app.request.cache.RequestDao;
import app.request.cache.RequestStatusHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import app.thread.ThreadUtil2;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * 缓存失败的请求，并在之后重新发送
 */
public class CacheNetManager {
    /**
     * Set once under the class lock in getInstance; volatile so the unlocked first check there
     * sees a fully built instance.
     */
    private static volatile CacheNetManager sInstance;
    /**
     * Wall-clock time of the last autoRequest that passed its gates; it starts at 0, so the first
     * call clears the 15-minute check.
     */
    private long lastAutoRequestTime;
    /**
     * When true, buildQuickCall gives every call it builds one retry; set through setDebugEnabled.
     */
    private boolean debugEnabled = false;

    /**
     * Ids of rows already deleted, shared by all instances; reads and writes here happen under the
     * CacheNetManager.class lock, and isAlreadySent can replace the list object, so no reference
     * to it should be kept outside that lock.
     */
    private static List<Integer> sentRequestIds = new ArrayList<>();

    /**
     * Receives rows fetched for a biz type; error and invalid-input paths pass a new empty list
     * rather than skipping the call.
     */
    public interface CacheListCallback {
        void onResult(List<RequestEntity> requestList);
    }

    /**
     * Taken from the Room database once in the constructor; methods check it for null and fall
     * back to an empty result or a log.
     */
    private RequestDao requestDao;

    /**
     * 缓存条件
     */
    public interface ShouldCacheChecker {
        /**
         * Consulted by shouldCacheResponse only when the response is not successful and
         * onlyCacheFailed is false; the result passed in can be null when no response arrived.
         */
        boolean shouldCache(QuickHttpResult<String> result);
    }

    private CacheNetManager() {
        requestDao = TmsRoomDataBase.getInstance(AppContext.getContext()).requestDao();
    }

    /**
     * Double-checked lazy singleton: the inner null check under the class lock stops two threads
     * that both saw null from each building an instance.
     */
    public static CacheNetManager getInstance() {
        if (sInstance == null) {
            synchronized (CacheNetManager.class) {
                if (sInstance == null) {
                    sInstance = new CacheNetManager();
                }
            }
        }
        return sInstance;
    }
    /**
     * Membership is checked before trimming, so the answer reflects the list as it stood. Once it
     * holds over 10000 ids, only the newest 5000 are kept, so the oldest ids are forgotten
     * and their rows are no longer skipped.
     */
    private boolean isAlreadySent(int requestId) {
        Integer id = requestId;
        synchronized (CacheNetManager.class) {
            boolean alreadySent = sentRequestIds.contains(id);
            // Example: at 10001 ids the list is cut to indexes 5001 through 10000, the last 5000
            // added.
            if (sentRequestIds.size() > 10000) {
                Log.info(TAG, "length bigger 10000,half");
                // 份缓存给删除掉
                int size = sentRequestIds.size();
                // A new ArrayList is taken because a subList view would keep the full backing list
                // alive and share its changes.
                sentRequestIds = new ArrayList<>(sentRequestIds.subList(size - 5000, size));
            }
            return alreadySent;
        }
    }

    private final static String TAG = "CacheNet_Manager";

    /**
     * Decides whether a delivered response is stored for resending. Cases: code 200 gives false;
     * code 500 with onlyCacheFailed false and no checker gives true; code 500 with onlyCacheFailed
     * true gives false; a null result is logged with code -1 and treated as failed.
     */
    private boolean shouldCacheResponse(QuickHttpResult<String> httpResult, boolean isOnlyCacheFailed, ShouldCacheChecker cacheChecker) {
        boolean shouldCache = false;
        boolean needCache = httpResult == null || httpResult.getRawResponse() == null; // 异常，缓存
        int code = needCache ? -1 : httpResult.getCode();
        if (needCache || !httpResult.isSuccessful()) { // 没成功情况下，需不需要缓存
            // && binds tighter than ||, so this reads isOnlyCacheFailed || (checker present and
            // refusing); a null checker never blocks caching.
            if (isOnlyCacheFailed || cacheChecker != null && !cacheChecker.shouldCache(httpResult)) {
                // 仅仅在失败的时候缓存
                Log.warn(TAG, "checkIfCache response error code %d,not need cache", code);
            } else { // 不需要只缓存失败的
                Log.warn(TAG, "checkIfCache response error code %d,need cache", code);
                shouldCache = true;
            }
        }
        return shouldCache;
    }

    /**
     * 通过BizType获取缓存请求并删除
     *
     * @param bizType        bizType
     * @param requestTime    requestTime
     * @param cacheListCallback callback
     */
    private void getBizCacheRequestAndDelSync(BizType bizType, long requestTime, CacheListCallback cacheListCallback) {
        // Repeats the DAO null check so the callback still gets an empty list; the fetch passes
        // autoRequest false, so only the bizType branch of getCacheRequestAndDel can return rows.
        if (requestDao == null) {
            if (cacheListCallback != null) {
                cacheListCallback.onResult(new ArrayList<>());
            }
            Log.error(TAG, "getBizCacheRequestAndDel requestDao null");
        } else {
            // Rows are not deleted on this path: getCacheRequestsByBizType passes them through
            // markPendingList and updateList.
            getCacheRequestAndDel(bizType, false, requestTime, cacheListCallback);
        }
    }

    /**
     * Validates bizType on the caller's thread and answers with an empty list at once, so the
     * worker task is only queued for a real biz type.
     */
    public void getBizCacheRequestAndDelAsync(BizType bizType, long requestTime, CacheListCallback cacheListCallback) {
        if (bizType == null) {
            if (cacheListCallback != null) {
                cacheListCallback.onResult(new ArrayList<>());
            }
            Log.error(TAG, "getBizCacheRequestAndDel bizType null");
            return;
        }
        ThreadUtil2.execute(() -> {
            getBizCacheRequestAndDelSync(bizType, requestTime, cacheListCallback);
        });

    }

    /**
     * Null or empty lists are dropped here; setStatusCacheListSync itself only rejects null.
     */
    private void setStatusCacheList(List<RequestEntity> entityList) {
        if (entityList != null && entityList.size() > 0) {
            setStatusCacheListSync(entityList);
        }
    }

    private void setStatusCache(RequestEntity entity) {
        setStatusCacheSync(entity);
    }

    /**
     * The id is recorded even when the delete throws, because deleteCacheSync logs and swallows
     * the error, so a row left in the table is still skipped by sendCacheRequests until the id is
     * trimmed away.
     */
    private void deleteCache(RequestEntity requestEntity) {
        deleteCacheSync(requestEntity);
        synchronized (CacheNetManager.class) {
            sentRequestIds.add(requestEntity._id);
        }
    }

    /**
     * Batch form of deleteCache; null entries are skipped when recording ids, and a null or empty
     * list records nothing.
     */
    private void deleteCacheList(List<RequestEntity> requestEntities) {
        deleteCacheListSync(requestEntities);
        if (requestEntities != null && requestEntities.size() > 0) {
            synchronized (CacheNetManager.class) {
                for (RequestEntity entity : requestEntities) {
                    if (entity != null) {
                        sentRequestIds.add(entity._id);
                    }
                }
            }
        }
    }

    /**
     * The public wrappers below run the private helpers inside ThreadUtil2.execute; DAO errors are
     * caught and logged inside those helpers.
     */
    public void deleteCacheListAsync(List<RequestEntity> requestEntities) {
        ThreadUtil2.execute(() -> {
            deleteCacheList(requestEntities);
        });
    }

    public void deleteCacheAsync(RequestEntity requestEntity) {
        ThreadUtil2.execute(() -> {
            deleteCache(requestEntity);
        });
    }

    public void setStatusCacheListAsync(List<RequestEntity> requestEntities) {
        ThreadUtil2.execute(() -> {
            setStatusCacheList(requestEntities);
        });
    }

    public void setStatusCacheAsync(RequestEntity requestEntity) {
        ThreadUtil2.execute(() -> {
            setStatusCache(requestEntity);
        });
    }

    /**
     * 存储缓存
     *
     * @param bizType        bizType
     * @param url            url
     * @param headerMap      headerMap
     * @param body           post 的 body
     * @param post           post 还是 get
     * @param onlyCacheFailed 是不是只在失败的时候缓存
     * @param autoRequest    是不是自动请求
     */
    private void cacheRequestSync(BizType bizType, String url, HashMap<String, String> headerMap, String body, boolean post,
                                  boolean onlyCacheFailed, boolean autoRequest) {
        // Without the DAO the request is dropped after the log and the caller is not told.
        if (requestDao == null) {
            Log.error(TAG, "cacheRequest requestDao null");
            return;
        }

        try {
            RequestEntity request = new RequestEntity();
            // The enum constant's name is stored and later passed to getPendingByBizType as the
            // lookup key, so renaming a BizType constant leaves older rows under the old name.
            request.bizType = bizType.name();
            request.url = url;
            // Gson writes a null map as the text null; sendCacheRequests parses that back to a
            // null map, which buildQuickCall accepts and sends with no extra headers.
            request.header = new Gson().toJson(headerMap);
            request.body = body;
            request.post = post;
            request.onlyCacheFailed = onlyCacheFailed;
            request.autoRequest = autoRequest;
            // Server time rather than the device clock, matching the server time that
            // sendCacheRequests passes to markExpired.
            request.requestTime = ModuleApi.get(CommonApi.class).getServerTime();
            // The new row gets the same markDone status that setStatusCacheSync applies, while
            // fetching applies markPendingList instead.
            RequestStatusHelper.markDone(request);

            Log.info(TAG, "cacheRequest %s", request.toString());
            requestDao.insert(request);
        } catch (Throwable e) {
            Log.error(TAG, "cacheRequest %s exception:%s", url, e.toString());
        }
    }

    public void cacheRequestAsync(@NonNull BizType bizType, @NonNull String url, HashMap<String, String> headerMap, String body
            , boolean post, boolean onlyCacheFailed, boolean autoRequest) {
        // Checked before queuing, so cacheRequestSync can call bizType.name() without its own null
        // check.
        if (TextUtils.isEmpty(url) || bizType == null) {
            Log.error(TAG, "cacheRequest invalid %s %s", url, bizType);
            return;
        }
        ThreadUtil2.execute(() -> {
            cacheRequestSync(bizType, url, headerMap, body, post, onlyCacheFailed, autoRequest);
        });
    }

    /**
     * Used both for live sends and for the placeholder Request behind error responses; a null url
     * becomes an empty string before it reaches the builder.
     */
    private QuickCall buildQuickCall(@NonNull String url, HashMap<String, String> headerMap, String body, boolean isPostRequest) {//NOSONAR
        QuickCall.Builder builder = QuickCall.newBuilderWithDefaults(url != null ? url : "");

        if (headerMap != null && headerMap.size() > 0) {
            Set<String> keySet = headerMap.keySet();
            for (String key : keySet) {
                String value = headerMap.get(key);
                // Entries with an empty key or value are dropped silently rather than sent as
                // blank headers.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    continue;
                }
                builder.setHeader(key, value);
            }
        }

        //debug模式
        if (debugEnabled) {
            //retry1次
            builder.setRetryCount(1);
        }

        // POST sends body as a form body, with an absent body sent as empty; otherwise the call
        // switches to GET and body is ignored.
        if (isPostRequest) {
            builder = builder.setFormBody(body != null ? body : "");
            return builder.build();
        }
        builder = builder.useGet();
        return builder.build();
    }

    /**
     * Builds a response with the given code (a negative code becomes 0, the lowest the builder
     * accepts) and message, so argument errors reach the caller
     * through onResponse rather than onFailure.
     */
    private QuickHttpResult buildFailedResponse(Request request, long requestTime, String msg, int code) {
        // sentRequestAtMillis is the caller's start time and receivedResponseAtMillis the current
        // time, so the timing spans only the local checks.
        Response response = new Response.Builder()
                .request(request)
                .message(msg)
                .protocol(Protocol.HTTP_1_1)
                .sentRequestAtMillis(requestTime)
                .receivedResponseAtMillis(System.currentTimeMillis())
                .code(Math.max(0, code))
                .build();
        return new QuickHttpResult<>(response, "", msg);
    }

    /**
     * 使用POST的方式请求
     *
     * @param url            url
     * @param headerMap      headerMap
     * @param body           body
     * @param callback       callback
     * @param bizType        bizType ，需要对接 bizType 才能自动缓存
     * @param onlyCacheFailed 是不是只在失败的时候缓存
     * @param autoRequest    自动请求
     */
    public <T> void postWithCache(@NonNull BizType bizType, @NonNull String url, HashMap<String, String> headerMap, String body,
                                  boolean onlyCacheFailed, boolean autoRequest, QuickCall.QuickCallback<T> callback, ShouldCacheChecker cacheChecker) {
        // Taken before validation so the synthetic error response carries the time the call began.
        long requestTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(url) || bizType == null) {
            if (callback != null) {
                // When both are invalid, the bizType message wins; the callback runs synchronously
                // on the caller's thread with a code-0 response, not onFailure.
                String err = bizType == null ? "biz type is null" : "url is empty";
                QuickCall quickCall = buildQuickCall(url, headerMap, body, true);
                callback.onResponse(buildFailedResponse(quickCall.getRequest(), requestTime, err, -1));
            }
            Log.error(TAG, "post request url is null");
            return;
        }

        Log.debug(TAG, "post %s from %s", url, bizType.name());
        // The callback's generic type becomes the Gson target; the body travels as a String and is
        // parsed in the inner callback.
        Type returnType = QuickCallClient.getCallbackType(callback);
        request(url, headerMap, body, true, new QuickCall.QuickCallback<String>() {
            @Override
            public void onResponse(QuickHttpResult<String> powerXResponseNonNull) {
                if (callback != null) {
                    Gson gson = new Gson();
                    T result = null;
                    try {
                        // A body that is not valid JSON for returnType leaves result null, but the
                        // callback is still called with the raw response and message.
                        result = gson.fromJson(powerXResponseNonNull.getBody(), returnType);
                    } catch (JsonParseException e) {
                        Log.warn(TAG, "post response parse failed %s", e.toString());
                    }
                    QuickHttpResult<T> result1 = new QuickHttpResult<>(powerXResponseNonNull.getRawResponse(), result, powerXResponseNonNull.getMessage());
                    callback.onResponse(result1);
                }
                // Runs after the caller's callback, and the stored row gets onlyCacheFailed false
                // whatever the caller passed.
                if (shouldCacheResponse(powerXResponseNonNull, onlyCacheFailed, cacheChecker)) { // 检查一遍是否需要缓存
                    cacheRequestAsync(bizType, url, headerMap, body, true, false, autoRequest);
                }
            }

            @Override
            public void onFailure(IOException e) {
                if (callback != null) {
                    // Transport failures are cached without consulting the checker, and the row
                    // keeps the caller's onlyCacheFailed value.
                    callback.onFailure(e);
                }
                Log.warn(TAG, "post response failed,start cache");
                cacheRequestAsync(bizType, url, headerMap, body, true, onlyCacheFailed, autoRequest);
            }
        });
    }

    /**
     * 普通请求
     *
     * @param url      url
     * @param headMap  headMap
     * @param body     body
     * @param isPost   isPost
     * @param callback callback
     */
    public void request(@NonNull String url, HashMap<String, String> headMap, String body, boolean isPost, QuickCall.QuickCallback<String> callback) {
        long requestTime = System.currentTimeMillis();
        // An empty url never reaches the network: a placeholder POST with an empty body is built
        // just to obtain a Request for the code-0 response.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                QuickCall quickCall = buildQuickCall(url, headMap, "", true);
                callback.onResponse(buildFailedResponse(quickCall.getRequest(), requestTime, "url empty", -1));
            }
            Log.warn(TAG, "request url is empty");
            return;
        }

        QuickCall quickCall = buildQuickCall(url, headMap, body, isPost);
        // The inner callback only forwards, so with a null callback the request is sent and its
        // outcome discarded.
        quickCall.enqueue(new QuickCall.QuickCallback<String>() {
            @Override
            public void onResponse(QuickHttpResult<String> powerXResponseNonNull) {
                if (callback != null) {
                    callback.onResponse(powerXResponseNonNull);
                }
            }

            @Override
            public void onFailure(IOException e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * 根据 requestTime 去获取缓存
     * @param requestTimeEndTime requestTimeEndTime
     * @return 缓存列表
     */
    private synchronized List<RequestEntity> getCacheRequestsBefore(long requestTimeEndTime) {
        // Synchronized on the instance, as is getCacheRequestsByBizType, so one fetch-and-mark
        // runs at a time per manager; this is a different lock from the class lock guarding
        // sentRequestIds.
        if (requestDao == null) {
            return new ArrayList<>();
        }
        List<RequestEntity> list = requestDao.getPendingAutoRequests(requestTimeEndTime);
        // Fetched rows are marked and written back before being returned.
        removeFetchedCacheList(list);
        return list;
    }
    private synchronized List<RequestEntity> getCacheRequestsByBizType(String bizTypeName, long requestTimeEndTime) {
        if (requestDao == null) {
            return new ArrayList<>();
        }
        List<RequestEntity> list = requestDao.getPendingByBizType(bizTypeName, requestTimeEndTime);
        removeFetchedCacheList(list);
        return list;
    }

    /**
     * 标记已取出的缓存状态
     * @param list list
     */
    private void removeFetchedCacheList(List<RequestEntity> list) {
        // This method updates rows rather than deleting them; null or empty lists skip the write.
        if (requestDao == null || list == null || list.size() <= 0) {
            Log.warn(TAG, "deletingCacheListSync invalid");
            return;
        }
        RequestStatusHelper.markPendingList(list);
        requestDao.updateList(list);
        Log.info(TAG, "deletingCacheListSync size %d", list.size());
    }

    /**
     * 获取本地缓存的请求，并删除
     *
     * @param bizType        bizType
     * @param autoRequest    是不是自动请求
     * @param requestTime    requestTime
     * @param callback callback
     */
    private void getCacheRequestAndDel(BizType bizType, boolean autoRequest, long requestTime, CacheListCallback callback) {
        Log.info(TAG, "getCacheRequestAndDel %s,%b,%d", bizType != null ? bizType.name() : "null", autoRequest, requestTime);

        if (requestDao == null) {
            if (callback != null) {
                callback.onResult(new ArrayList<>());
            }
            Log.error(TAG, "getCacheRequestAndDel requestDao null");
            return;
        }

        // A null callback returns before querying, so no rows are marked when nobody would receive
        // them.
        if (callback == null) {
            return;
        }

        try {
            List<RequestEntity> cacheRequestList = new ArrayList<>();
            // bizType takes precedence, and autoRequest is only considered when bizType is null;
            // with neither, an empty list is delivered.
            if (bizType != null) {
                cacheRequestList = getCacheRequestsByBizType(bizType.name(), requestTime);
            } else if (autoRequest) {
                cacheRequestList = getCacheRequestsBefore(requestTime);
            } else {
                Log.warn(TAG, "getCacheRequestAndDel bizType null and auto false,ignore");
            }
            Log.info(TAG, "getCacheRequestAndDel %d", cacheRequestList.size());
            callback.onResult(cacheRequestList);
        } catch (Throwable e) {
            // On an error the callback still receives an empty list before the error is logged.
            callback.onResult(new ArrayList<>());
            Log.error(TAG, "getCacheRequestAndDel %s exception:%s", bizType.name(), e.toString());
        }
    }

    /**
     * 定时从本地获取缓存请求
     */
    public void autoRequest() {
        long now = System.currentTimeMillis();
        //默认打开
        boolean isOpen = ModuleApi.get(RemoteConfigApi.class).isFlowControl("cache_net_auto_request", true);
        boolean isNetConnected = ModuleApi.get(NetworkApi.class).netStatus().isConnected();
        // 900000 ms is 15 minutes; for example, a call 600000 ms after the last run is ignored.
        boolean isReachInterval = (now - lastAutoRequestTime) > 900000L;
        if (isOpen && isNetConnected && isReachInterval) {
            // Stamped before the batch is queued, so the next window counts from this start
            // whatever the batch's outcome.
            lastAutoRequestTime = now;
            Log.info(TAG, "autoRequest");
            // Null bizType with autoRequest true takes the getCacheRequestsBefore branch, with
            // requestTime 0 and a spacing of 1000 ms, the same as sendCacheRequests' floor.
            sendCacheRequestsAsync(null, true, 0, 1000, CacheNetManager::logAutoRequestResult);
        } else {
            Log.info(TAG, "autoRequest ignore of config %b,frequency %b,network %b", isOpen, isReachInterval, isNetConnected);
        }
    }

    /**
     * Result sink for autoRequest batches; it only logs the two counts.
     */
    private static void logAutoRequestResult(List<RequestEntity> success, List<RequestEntity> failed) {
        Log.info(TAG, "auto request,success %d,failed %d", success.size(), failed.size());
    }

    /**
     * Receives the success and failed lists that sendCacheRequests also hands to each
     * RequestResultCallback.
     */
    public interface BatchResultCallback {
        void onBatchResult(List<RequestEntity> success, List<RequestEntity> failed);
    }

    // 根据 bizType 和 requestTime 去获取 缓存并重新请求
    private void sendCacheRequestsAsync(BizType bizType, boolean autoRequest, long requestTime, long spaceMills, BatchResultCallback callback) {
        ThreadUtil2.execute(() -> {
            sendCacheRequests(bizType, requestTime, autoRequest, spaceMills, callback);
        });
    }

    /**
     * Blocks its worker for the whole batch because of the pause after each entry; when the DAO is
     * missing, the callback still gets two empty lists.
     */
    private void sendCacheRequests(BizType bizType, long requestTime, boolean autoRequest, long spaceMills, BatchResultCallback callback) {
        final List<RequestEntity> success = new ArrayList<>();
        final List<RequestEntity> failed = new ArrayList<>();
        if (requestDao == null) {
            Log.warn(TAG, "sendCacheRequest requestDao null");
            if (callback != null) {
                callback.onBatchResult(success, failed);
            }
            return;
        }

        try {
            // 先处理超过6小时的缓存
            try {
                Log.info(TAG, "recover first");
                if (requestDao != null) {
                    // 6000 * 60 * 60 = 21,600,000 ms, six hours, passed with the current server
                    // time.
                    requestDao.markExpired(ModuleApi.get(CommonApi.class).getServerTime(), 6000 * 60 * 60);
                }
            } catch (Throwable e) {
                // A failure here is logged and the batch still goes ahead.
                Log.error(TAG, "recover exception:" + e.toString());
            }

            List<RequestEntity> requestEntities = new ArrayList<>();
            if (bizType != null) {  // 如果有 bizTypeName，则获取到所有的进行请求
                requestEntities = getCacheRequestsByBizType(bizType.name(), requestTime);
            } else if (autoRequest) { // 判断是否可以自动请求
                requestEntities = getCacheRequestsBefore(requestTime);
            } else {
                Log.warn(TAG, "bizType null and auto false,ignore");
            }

            if (requestEntities == null || requestEntities.size() <= 0) {
                Log.warn(TAG, "sendCacheRequest list is null");
            } else {
                // 发送请求间隔，最小 1s
                long intervalMS = Math.max(1000, Math.min(10000, spaceMills));
                Log.info(TAG, "sendCacheRequest gap time %d", intervalMS);
                for (RequestEntity entity : requestEntities) {
                    if (entity != null) {
                        boolean urlEmpty = TextUtils.isEmpty(entity.url);
                        // Evaluated for every non-null entity, so each check may also trim
                        // sentRequestIds.
                        boolean alreadySend = isAlreadySent(entity._id);
                        if (urlEmpty || alreadySend) {
                            Log.error(TAG, "sendCacheRequest invalid,urlEmpty:%b,alreadySend:%b", urlEmpty, alreadySend);
                        } else {
                            Log.info(TAG, "sendCacheRequest %s", entity.toString());
                            Gson gson = new Gson();
                            // Raw HashMap parsed from the stored header JSON; Gson maps JSON
                            // string values to String, and a stored null yields a null map.
                            HashMap headerMap = gson.fromJson(entity.header, HashMap.class);
                            // 成功或 onlyCacheFailed 时删除缓存，否则恢复缓存状态
                            request(entity.url, headerMap, entity.body, entity.post, new RequestResultCallback(this, entity, success, failed));
                        }
                    } else {
                        Log.error(TAG, "sendCacheRequest entity null");
                    }
                    try {
                        // Sleeps after every entity, including skipped and null ones, so a batch
                        // of 5 at 1000 ms holds the worker about 5 seconds.
                        Thread.sleep(intervalMS);
                    } catch (InterruptedException ignore) {
                        // ignore
                    }
                }
            }

            // Reported when the loop ends, with the lists as they stand at that moment.
            if (callback != null) {
                callback.onBatchResult(success, failed);
            }
        } catch (Throwable e) {
            // If an exception reaches this catch, the batch callback is not called.
            Log.error(TAG, "sendCacheRequest exception:%s", e.toString());
        }
    }

    /**
     * Accepts an empty list, since the wrapper filters those; markDoneList is applied and the rows
     * are written in one update.
     */
    private void setStatusCacheListSync(List<RequestEntity> entityList) {
        if (requestDao == null || entityList == null) {
            Log.info(TAG, "setStatusCacheSync invalid");
            return;
        }

        Log.info(TAG, "setStatusCacheSync %d", entityList.size());
        try {
            RequestStatusHelper.markDoneList(entityList);
            requestDao.updateList(entityList);
        } catch (Throwable e) {
            Log.error(TAG, "setStatusCacheSync exception: %s", e.toString());
        }
    }

    private void setStatusCacheSync(RequestEntity entity) {
        if (requestDao == null || entity == null) {
            Log.info(TAG, "setStatusCacheSync invalid");
            return;
        }

        Log.info(TAG, "setStatusCacheSync %s", entity.toString());
        try {
            RequestStatusHelper.markDone(entity);
            requestDao.update(entity);
        } catch (Throwable e) {
            Log.error(TAG, "setStatusCacheSync exception: %s", e.toString());
        }
    }

    /**
     * Errors from deleteList are logged and swallowed, so deleteCacheList still records the ids
     * afterwards.
     */
    private void deleteCacheListSync(List<RequestEntity> entityList) {
        if (requestDao == null || entityList == null || entityList.size() <= 0) {
            Log.info(TAG, "deleteCacheListSync invalid");
            return;
        }

        Log.info(TAG, "deleteCacheListSync %d", entityList.size());
        try {
            requestDao.deleteList(entityList);
        } catch (Throwable e) {
            Log.error(TAG, "deleteCacheListSync exception: %s", e.toString());
        }
    }

    private void deleteCacheSync(RequestEntity entity) {
        if (requestDao == null || entity == null) {
            Log.info(TAG, "deleteCacheSync invalid");
            return;
        }

        Log.info(TAG, "deleteCacheSync %s", entity.toString());
        try {
            requestDao.delete(entity);
        } catch (Throwable e) {
            Log.error(TAG, "deleteCacheSync exception: %s", e.toString());
        }
    }

    /**
     * Read by buildQuickCall on each build, so it affects only calls built after it is set.
     */
    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }


    /**
     * @param bizType        biz type
     * @param requestCallback 回调
     */
    public void getCacheRequestsAsync(BizType bizType,
                                      CacheListCallback requestCallback
    ) {
        // requestTime 0 is passed unchanged to getPendingByBizType; a null bizType is answered
        // with an empty list.
        getBizCacheRequestAndDelAsync(bizType, 0, requestCallback);
    }
}
