/*
 * Lazily builds one process-wide OkHttp client, with three interceptors added in a fixed order,
 * and hands out calls from it. getInstance uses double-checked locking on a volatile field, so the
 * client is built once; newCall wraps each request in a call on that shared client.
 */
package net.jaldetor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import network.CommonInterceptor;
import network.NormalizeInterceptor;
import network.RetryInterceptor;

import xmg.mobilebase.arch.http.api.Options;

public class OkHttpClientHolder {

    private static volatile OkHttpClientHolder instance;

    OkHttpClient okHttpClient;


    public static OkHttpClientHolder getInstance() {
        if (instance == null) {
            synchronized (OkHttpClientHolder.class) {

                if (instance == null) {
                    instance = new OkHttpClientHolder();
                }
            }
        }

        return instance;
    }

    private OkHttpClientHolder() {

        // Application interceptors run in the order they are added: normalize first, then retry,
        // then common, for every request.
        okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new NormalizeInterceptor())
                .addInterceptor(new RetryInterceptor())
                .addInterceptor(new CommonInterceptor())
                .build();
    }

    @NonNull
    public Call newCall(@NonNull Request netxRequest, @Nullable Options options) {
        return okHttpClient.newCall(netxRequest);
    }

}
