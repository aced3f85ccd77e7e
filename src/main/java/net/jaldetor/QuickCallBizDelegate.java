/*
 * Declares the hooks a business layer supplies to the network layer: API domain lookup, switch
 * queries, response parsing, request listeners, events, call creation and common headers.
 * QuickCallBizLogic implements it by forwarding each method to a delegate instance.
 */
package net.jaldetor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import connect.RequestDetail;

import xmg.mobilebase.arch.http.api.Options;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

public interface QuickCallBizDelegate {

    // 获取api domain
    @NonNull
    String getApiDomain(@NonNull QuickCall.RequestHostType type);

    /**
     * 查询开关
     *
     * @param key           key
     * @param defaultValue  默认值
     * @return              开关的值
     */
    boolean isSwitchOn(@NonNull String key, boolean defaultValue);

    /**
     * 返回结果
     * @param response      okhttp3.Response
     * @param type          返回类型
     * @param http          QuickCall
     * @return              返回结果
     */
    @Nullable
    QuickHttpResult parseResponse(@Nullable Response response, @Nullable Type type, @Nullable QuickCall http);

    /**
     * Registers request details under a path; either argument may be null.
     */
    void addListener(@Nullable String path, @Nullable RequestDetail requestDetail);

    void onEvent(@Nullable Object event);

    // 创建call
    @Nullable
    Call createCall(@NonNull Request nextRequest, @NonNull Options options);

    /**
     * Async counterpart of createCall; null means no call could be created.
     */
    @Nullable
    Call createAsyncCall(@NonNull Request nextRequest, @NonNull Options options);

    @Nullable
    HashMap<String, String> getCommonHeaders();
}
