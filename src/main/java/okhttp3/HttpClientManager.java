/*
 * Process-wide singleton that keeps weak references to registered OkHttpClient instances and
 * lazily builds one shared default client. Registration, pruning of cleared references and list
 * access all lock on the class object. The default client uses its own lock with double-checked
 * initialisation on a volatile field. openConnection logs the URL and opens a plain URLConnection.
 */
package okhttp3;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import log.Logger;

public class HttpClientManager {
    private static HttpClientManager sInstance;
    private static final String TAG = "HttpClientManager";

    private ArrayList<WeakReference<OkHttpClient>> httpClientLists;
    private static volatile OkHttpClient defaultHttpClient;
    private static final Object defaultHttpClientLock = new Object();

    private HttpClientManager() {
        httpClientLists = new ArrayList<>();
    }

    public static HttpClientManager getInstance() {
        if (sInstance == null) {
            synchronized (HttpClientManager.class) {
                if (sInstance == null) {
                    sInstance = new HttpClientManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * A null reference is ignored and duplicates are kept; entries whose client was collected stay
     * in the list until clearNullRef removes them.
     */
    public void addHttpClient(WeakReference<OkHttpClient> httpClient) {
        synchronized (HttpClientManager.class) {
            if (httpClient != null) {
                this.httpClientLists.add(httpClient);
                Log.i(TAG, "currentSize:" + this.httpClientLists.size());
            }
        }
    }

    public void clearNullRef() {
        synchronized (HttpClientManager.class) {
            Log.d(TAG, "clearbefore:httpClentListsSize:" + httpClientLists.size());
            // Removal goes through the iterator because removing from the list inside a for-each
            // loop would throw ConcurrentModificationException.
            Iterator<WeakReference<OkHttpClient>> it = httpClientLists.iterator();
            while (it.hasNext()) {
                WeakReference<OkHttpClient> httpClientRef = it.next();
                if (httpClientRef.get() == null) {
                    it.remove();
                }
            }
            Log.d(TAG, "clearafter:httpClentListsSize:" + httpClientLists.size());
        }
    }

    @NonNull
    public OkHttpClient getDefaultCommonHttpClient() {
        if (defaultHttpClient == null) {
            synchronized (defaultHttpClientLock) {
                if (defaultHttpClient == null) {
                    defaultHttpClient = new OkHttpClient();
                }
            }
        }
        return defaultHttpClient;
    }

    public ArrayList<WeakReference<OkHttpClient>> getHttpClientLists() {
        synchronized (HttpClientManager.class) {
            // The live list itself is returned; the lock covers only the read of the field.
            return httpClientLists;
        }
    }

    @NonNull
    public URLConnection openConnection(@NonNull URL url) throws IOException {
        Logger.formatInfo(TAG, "openConnection.url:%s", url.toString());
        return url.openConnection();
    }
}
