/*
 * Settles the row of one replayed cached request. A successful response, or an unsuccessful one
 * for a row stored with onlyCacheFailed, deletes the row through CacheNetManager and counts as
 * success. A transport failure or any other unsuccessful response restores the row's status and
 * counts as failed.
 */
package app.netcache;

import com.melvetor.bg.helper.network.cache.database.RequestEntity;
import com.melvetor.bg.mbasic.logger.Log;

import java.io.IOException;
import java.util.List;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

// 重发缓存请求的结果回调
class RequestResultCallback implements QuickCall.QuickCallback<String> {
    final CacheNetManager cacheNetManager;
    final RequestEntity entity;
    /**
     * These lists are shared with sendCacheRequests, which hands them to its batch callback.
     */
    final List<RequestEntity> success;
    final List<RequestEntity> failed;

    RequestResultCallback(CacheNetManager cacheNetManager, RequestEntity entity, List<RequestEntity> success, List<RequestEntity> failed) {
        this.cacheNetManager = cacheNetManager;
        this.entity = entity;
        this.success = success;
        this.failed = failed;
    }

    @Override
    public void onFailure(IOException e) {
        // An IOException keeps the row regardless of onlyCacheFailed.
        Log.warn("CacheNet_Manager", "sendCacheRequest failed");
        cacheNetManager.setStatusCacheAsync(entity);
        failed.add(entity);
    }

    @Override
    public void onResponse(QuickHttpResult<String> response) {
        // A null result or missing raw response is handled like an unsuccessful HTTP response.
        boolean needCache = response == null || response.getRawResponse() == null;
        if (!needCache && response.isSuccessful()) {
            cacheNetManager.deleteCacheAsync(entity);
            success.add(entity);
        } else {
            if (entity.onlyCacheFailed) {
                Log.info("CacheNet_Manager", "sendCacheRequest not success but onlyCacheFailed");
                cacheNetManager.deleteCacheAsync(entity);
                success.add(entity);
            } else {
                Log.info("CacheNet_Manager", "sendCacheRequest not success and !onlyCacheFailed");
                cacheNetManager.setStatusCacheAsync(entity);
                failed.add(entity);
            }
        }
    }
}
