/*
 * Adapts OkHttp's CookieJar to a CookieStore held in a static field, so every instance shares one
 * store. The store is built from the Context of the first constructor call, and Contexts passed
 * later are ignored.
 */
package com.melvetor.bg.mbasic.network.clientprovider.cookie;

import android.content.Context;

import java.util.List;

import cookiestore.CookieStore;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieManager implements CookieJar {
    private static CookieStore cookieStore = null;

    public CookieManager(Context context) {
        if (cookieStore == null) {
            cookieStore = CookieStore.getInstance(context);
        }
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // A null or empty list is skipped. Otherwise each cookie is stored under the URL it came
        // from.
        if (cookies != null && cookies.size() > 0) {
            for (Cookie item : cookies) {
                cookieStore.add(url, item);
            }
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = cookieStore.get(url);
        return cookies;
    }

}
