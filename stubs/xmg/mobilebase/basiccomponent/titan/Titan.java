package xmg.mobilebase.basiccomponent.titan;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xmg.mobilebase.basiccomponent.titan.aidl.TitanConnectionStatusChangeListener;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiCall;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiCallBack;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiErrorCode;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiRequest;
import xmg.mobilebase.basiccomponent.titan.api.exception.TitanApiException;
import xmg.mobilebase.basiccomponent.titan.push.ITitanPushHandler;

/**
 * Stand-in for the long-link SDK's facade Titan. The long link itself is the SDK's native library
 * (TitanLogic's JNI), which this build does not carry; so, as on a device where the library failed
 * to load, the link never connects: push handlers are kept but no push arrives, and every API call
 * over the link fails at once with "long link not ready", which makes callers use plain HTTP.
 */
public class Titan {
    private static final String TAG = "Titan";
    private static final SparseArray<ITitanPushHandler> pushHandlers = new SparseArray<>();
    private static final Map<String, TitanConnectionStatusChangeListener> connectionListeners = new ConcurrentHashMap<>();
    private static volatile boolean foreground;

    public static void registerTitanPushHandler(int bizType, @NonNull ITitanPushHandler handler) {
        synchronized (pushHandlers) {
            pushHandlers.put(bizType, handler);
        }
        Log.i(TAG, "registerTitanPushHandler bizType:" + bizType);
    }

    public static boolean isConnected() {
        return false;
    }

    public static void startApi(@NonNull TitanApiRequest request, @NonNull TitanApiCallBack callback) {
        callback.onFailure(new TitanApiCall(request),
                new TitanApiException(TitanApiErrorCode.TITAN_LONG_LINK_NOT_READY.getValue(), "long link not ready"));
    }

    /**
     * Asks the native link to resolve its host again; nothing to do without it.
     */
    public static void NotifyHostCnameChange() {
        Log.i(TAG, "NotifyHostCnameChange: no long link");
    }

    /**
     * The app's foreground state, which the link would use for its heartbeat; kept.
     */
    public static void setForeground(boolean isForeground) {
        foreground = isForeground;
        Log.i(TAG, "setForeground:" + isForeground);
    }

    /**
     * The link would read the user and device info again; nothing to do without it.
     */
    public static void onAppInfoChange() {
        Log.i(TAG, "onAppInfoChange: no long link");
    }

    /**
     * The receipt of a push goes back over the link; without it the receipt is dropped.
     */
    public static void confirmPush(int bizType, String msgId, String confirmInfo) {
        Log.i(TAG, "confirmPush dropped, no long link. bizType:" + bizType + " msgId:" + msgId);
    }

    /**
     * Kept; never called, since the link never changes its state here.
     */
    public static void registerConnectionStatusChangeListener(@NonNull String key,
                                                              @NonNull TitanConnectionStatusChangeListener listener) {
        connectionListeners.put(key, listener);
    }
}
