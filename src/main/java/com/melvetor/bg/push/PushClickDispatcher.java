/*
 * Delivers parsed push-click entities to listeners and holds them back while no listener is
 * registered. parseIntent passes an intent to PushApi's parser and dispatches any entity it
 * returns. addListener flushes the held clicks to the listeners in arrival order.
 */
package com.melvetor.bg.push;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.push_interface.PushApi;
import com.melvetor.bg.mbasic.push_interface.model.PushClickEntity;

import java.util.ArrayList;
import java.util.List;

public class PushClickDispatcher {

    private static final String TAG = "PushManager";

    /**
     * Clicks that arrived while no listener existed. Only addListener empties this list.
     */
    List<PushClickEntity> pendingEntities = new ArrayList<>();
    List<ResultCallback<PushClickEntity>> listeners = new ArrayList<>();

    void parseIntent(@NonNull Intent intent) {
        //解析出点击事件实体，然后进行下发
        PushClickEntity entity = ModuleApi.get(PushApi.class).tryParseNotificationIntent(intent);
        if (entity != null) {
            dispatchClick(entity);
        }
    }

    /**
     * 分发推送点击事件，没有监听者时先缓存
     */
    void dispatchClick(@NonNull PushClickEntity pushClickEntity) {
        Log.info(TAG, "enqueuePushClickEvent pushClickEntity=%s", pushClickEntity);
        // Every listener receives every click. When there are none, the click is kept instead of
        // dropped.
        if (listeners.size() > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onResult(pushClickEntity);
            }
        } else {
            Log.info(TAG, "enqueuePushClickEvent cache");
            pendingEntities.add(pushClickEntity);
        }
    }

    public void addListener(ResultCallback<PushClickEntity> callback) {
        listeners.add(callback);
        if (!pendingEntities.isEmpty()) {
            // The list is copied and cleared before replay. Because the new listener is already
            // registered, dispatchClick delivers these clicks rather than holding them again. For
            // example, two held clicks reach the first added listener in order.
            List<PushClickEntity> pending = new ArrayList<>(pendingEntities);
            pendingEntities.clear();
            for (PushClickEntity entity : pending) {
                dispatchClick(entity);
            }
        }
    }

    public void removeListener(ResultCallback<PushClickEntity> callback) {
        listeners.remove(callback);
    }
}
