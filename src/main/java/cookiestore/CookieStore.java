/*
 * Persists OkHttp cookies per host. The constructor reloads each host's string set from shared
 * preferences into the in-memory map, and each change to a host's list rewrites that host's entry
 * through save. A cookie's identity is its name, domain and path. add replaces by identity, get
 * scans all hosts and matches by each cookie's own rules, and remove works only on the given URL's
 * host. add, get and remove are synchronized, so a list edit and its save happen together.
 */
package cookiestore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * The app's HTTP cookies, kept per host in memory and in shared preferences, so a session
 * outlives the process. A cookie replaces the stored one with the same name, domain and path;
 * expired cookies are dropped when read.
 */
public class CookieStore {
    private static final String PREFS_NAME = "cookie_store";
    private static volatile CookieStore instance;

    private final SharedPreferences prefs;
    private final Map<String, List<Cookie>> cookies = new ConcurrentHashMap<>();

    private CookieStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Set)) {
                continue;
            }
            // Stored texts are parsed against an https URL built from the host key; texts that do
            // not parse, and keys that are not string sets, are dropped.
            HttpUrl url = HttpUrl.parse("https://" + entry.getKey() + "/");
            List<Cookie> list = new ArrayList<>();
            for (Object text : (Set<?>) entry.getValue()) {
                Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(text));
                if (cookie != null) {
                    list.add(cookie);
                }
            }
            cookies.put(entry.getKey(), list);
        }
    }

    public static CookieStore getInstance(Context context) {
        if (instance == null) {
            synchronized (CookieStore.class) {
                if (instance == null) {
                    instance = new CookieStore(context);
                }
            }
        }
        return instance;
    }

    private static boolean sameCookie(Cookie a, Cookie b) {
        return a.name().equals(b.name()) && a.domain().equals(b.domain()) && a.path().equals(b.path());
    }

    private static boolean expired(Cookie cookie) {
        // A cookie without an expiry carries OkHttp's far-future expiresAt, so it stays until it
        // is replaced or removed.
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    public synchronized void add(HttpUrl url, Cookie cookie) {
        String host = url.host();
        List<Cookie> list = cookies.get(host);
        if (list == null) {
            list = new ArrayList<>();
            cookies.put(host, list);
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (sameCookie(list.get(i), cookie)) {
                list.remove(i);
            }
        }
        // An already expired cookie still removes the stored one with the same identity but is not
        // added, so sending an expired cookie deletes it.
        if (!expired(cookie)) {
            list.add(cookie);
        }
        save(host, list);
    }

    /**
     * The stored cookies that apply to url.
     */
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        // All hosts are scanned, not only url's, because cookie.matches applies the cookie's
        // domain, path and secure rules itself; expired cookies met on the way are removed and
        // their host saved.
        for (Map.Entry<String, List<Cookie>> entry : cookies.entrySet()) {
            boolean changed = false;
            List<Cookie> list = entry.getValue();
            for (int i = list.size() - 1; i >= 0; i--) {
                Cookie cookie = list.get(i);
                if (expired(cookie)) {
                    list.remove(i);
                    changed = true;
                } else if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            if (changed) {
                save(entry.getKey(), list);
            }
        }
        return result;
    }

    /**
     * True when a stored cookie like cookie (name, domain, path) for url's host was removed.
     */
    public synchronized boolean remove(HttpUrl url, Cookie cookie) {
        List<Cookie> list = cookies.get(url.host());
        if (list == null) {
            return false;
        }
        boolean removed = false;
        // Walking from the end keeps the remaining indices valid while removing.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (sameCookie(list.get(i), cookie)) {
                list.remove(i);
                removed = true;
            }
        }
        if (removed) {
            save(url.host(), list);
        }
        return removed;
    }

    private void save(String host, List<Cookie> list) {
        if (list.isEmpty()) {
            // An empty list deletes the host's key, so the constructor does not reload an empty
            // host.
            prefs.edit().remove(host).apply();
            return;
        }
        Set<String> texts = new HashSet<>();
        for (Cookie cookie : list) {
            // Cookie.toString gives Set-Cookie text, which Cookie.parse in the constructor reads
            // back.
            texts.add(cookie.toString());
        }
        prefs.edit().putStringSet(host, texts).apply();
    }
}
