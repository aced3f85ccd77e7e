/*
 * Keeps one push token per channel type in a static in-memory map, backed by the SDK key-value
 * store under the key "v_push_token_" plus the channel's name. Reads check memory first and fill
 * it from storage when storage has a value; writes update both.
 */
package com.melvetor.bg.push;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.push.base.ChannelType;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import java.util.HashMap;
import java.util.Map;

public class PushTokenStore {
    private static String TOKEN_KEY_PREFIX = "v_push_token_";

    static String getToken(@NonNull ChannelType channelType) {
        String token = tokenCache.get(channelType);
        // On a cache miss, storage is read with an empty default; only non-empty results are
        // cached, so an absent token is read from storage again on every call.
        if (TextUtils.isEmpty(token)) {
            token = ModuleApi.get(KvStoreProvider.class).sdk().getString(TOKEN_KEY_PREFIX + channelType.getStrName(), "");
            if (!TextUtils.isEmpty(token)) {
                tokenCache.put(channelType, token);
            }
        }
        // An empty string, not null, when neither the cache nor storage holds a token.
        return token;
    }

    static void saveToken(@NonNull ChannelType channelType, @NonNull String token) {
        if (TextUtils.isEmpty(token) && token.trim().length() == 0) {
            return;
        }
        // 记录通道的regId
        tokenCache.put(channelType, token);

        //向kv中存一份
        ModuleApi.get(KvStoreProvider.class).sdk().putString(TOKEN_KEY_PREFIX + channelType.getStrName(), token);

        Log.info(PushApiImpl.TAG, "setToken channelType=%s,token=%s", channelType, token);
    }

    /**
     * Holds tokens already read or saved, keyed by channel type.
     */
    private static Map<ChannelType, String> tokenCache = new HashMap<>();
}
