package cookie;

import android.content.Context;

import java.util.List;

import cookiestore.CookieStore;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Reads and removes the cookies that the network stack keeps in the shared CookieStore, so they can
 * be cleared without going through a request.
 */
public class CookieStoreHelper {

    private static volatile CookieStoreHelper instance;
    private final CookieStore cookieStore;

    private CookieStoreHelper(Context context) {
        cookieStore = CookieStore.getInstance(context);
    }

    public static CookieStoreHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (CookieStoreHelper.class) {
                if (instance == null) {
                    instance = new CookieStoreHelper(context);
                }
            }
        }
        return instance;
    }

    public List<Cookie> getCookies(HttpUrl url) {
        return cookieStore.get(url);
    }

    public boolean removeCookie(HttpUrl url, Cookie cookie) {
        return cookieStore.remove(url, cookie);
    }
}
