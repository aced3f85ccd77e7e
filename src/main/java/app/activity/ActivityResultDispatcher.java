/*
 * Maps request codes to one-shot result listeners. register stores one listener per code, and
 * dispatchResult removes that listener and calls it, so each registration fires at most once.
 */
package app.activity;

import android.content.Intent;

import java.util.HashMap;
import java.util.Random;

public class ActivityResultDispatcher {

    private HashMap<Integer, OnActivityResultListener> callbacks = new HashMap<>();

    public static int randomRequestCode() {
        Random random = new Random();
        // The result runs from 50000 to 60000 inclusive, because nextInt(10001) yields 0 to 10000.
        return 50000 + random.nextInt(10000 + 1);
    }

    public void dispatchResult(int requestCode, int resultCode, Intent data) {
        OnActivityResultListener callback = callbacks.remove(requestCode);
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void register(int requestCode, OnActivityResultListener listener) {
        if (listener == null) return;
        callbacks.put(requestCode, listener);
    }
}
