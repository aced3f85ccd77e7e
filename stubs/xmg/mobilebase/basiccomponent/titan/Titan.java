package xmg.mobilebase.basiccomponent.titan;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;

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
}
