/*
 * Builds and hands out one shared FeatureHost. The static initializer picks PhoneFeature as the
 * implementation class, and the first getInstance call creates the singleton. Its constructor
 * instantiates that class reflectively, falling back to EmptyDeviceFeature if the class is unset
 * or construction throws.
 */
package com.melvetor.bg.devicefeatureapi;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.phoneimpl.PhoneFeature;

import flutter.feature.FeatureHost;

public class DeviceFeatureManager {
    private static final String TAG = "DeviceFeatureManager";
    public static final String LIVE_DETECT_PAGE = "garraDorPage";
    public static final String ID_CARD_OCR_PAGE = "ocrForIdCardPage";
    public static final String ARGUMENT_OPEN_PAGE_PARAMS = "flutterOpenPageParams";
    private static FeatureHost sDeviceFeature;

    /**
     * Being volatile lets the unsynchronized first null check in getInstance see a fully
     * constructed instance.
     */
    private static volatile DeviceFeatureManager mInstance;

    private DeviceFeatureManager() {
        
        if (sImplClazz != null) {
            try {
                sDeviceFeature = sImplClazz.newInstance();
                Log.info(TAG, "device feature:" + sDeviceFeature.getClass().getSimpleName());
            } catch (Throwable throwable) {
                Log.errorWithThrowable(TAG, "device feature instance exception", throwable);
                // Falling back here keeps getDeviceFeature non-null, as its NonNull annotation
                // promises.
                sDeviceFeature = new EmptyDeviceFeature();
            }
        } else {
            sDeviceFeature = new EmptyDeviceFeature();
            Log.error(TAG, "impl class null");
        }
        _initRouter();

    }

    public static DeviceFeatureManager getInstance() {
        if (mInstance == null) {
            synchronized (DeviceFeatureManager.class) {
                if (mInstance == null) {
                    mInstance = new DeviceFeatureManager();
                }
            }
        }
        return mInstance;
    }

    @NonNull
    public FeatureHost getDeviceFeature() {
        return sDeviceFeature;
    }

    private static Class<FeatureHost> sImplClazz;

    static {
        __initRouter();
    }

    private static void __initRouter (){
        // The cast goes through raw Class because Class<PhoneFeature> cannot be cast directly to
        // Class<FeatureHost>.
        sImplClazz = (Class<FeatureHost>) (Class) PhoneFeature.class;
    }

    private void _initRouter (){
    }

}
