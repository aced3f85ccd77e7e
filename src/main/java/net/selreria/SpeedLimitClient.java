/*
 * Lazily builds one shared OkHttpClient whose timeouts come from remote config, and gives it to an
 * upload call factory through a supplier. The first client request reads the speed-limit
 * experiment flag and parses the read/write and connect limits as seconds. The getters return 0
 * and false until that build has run.
 */
package net.selreria;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import app.config2.AbTestListener;

import app.exp.ExpConfigManager;

import log.Logger;

import config.remote.ConfigManager;

import okhttp3.OkHttpClient;

import xmg.mobilebase.arch.foundation.function.Supplier;

import upload.UploadCallFactory;

import app.upload2.UploadRequest;
import app.upload2.UploadResponse;

import xmg.mobilebase.common.factory.network.NetworkCall;

public class SpeedLimitClient {
    private static volatile OkHttpClient rwLimit;
    private static long rwLimitValue;
    private static long coLimitValue;
    private static NetworkCall.NetworkCallFactory<UploadRequest, UploadResponse> sNetworkFactory;
    private static boolean sSpeedLimitEnabled;

    /**
     * Creation is deferred until the factory asks the supplier for a client.
     */
    private static Supplier<OkHttpClient> clientProvider = new Supplier<OkHttpClient>() {
        @NonNull
        @Override
        public OkHttpClient get() {
            return getClient();
        }
    };

    @NonNull
    private static OkHttpClient createClient() {
        // Double-checked locking on the volatile field builds the client once, even with
        // concurrent first calls.
        if (rwLimit == null) {
            synchronized (SpeedLimitClient.class) {
                if (rwLimit == null) {
                    initSpeedLimit();
                    String rw = ConfigManager.getInstance().getConfiguration("galerie_upload.rw_limit", "36");
                    String co = ConfigManager.getInstance().getConfiguration("galerie_upload.co_limit", "12");
                    rwLimitValue = 36L;
                    coLimitValue = 12L;
                    // Both limits fall back together: with rw "50" and co "x", rwLimitValue is
                    // first set to 50, then reset to 36 along with co to 12.
                    try {
                        rwLimitValue = Long.parseLong(rw);
                        coLimitValue = Long.parseLong(co);
                    } catch (Throwable th) {
                        rwLimitValue = 36L;
                        coLimitValue = 12L;
                        Logger.logf("GlobalFactory", "getDefaultOkHttpClient:e:%s", th.getMessage());
                    }
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // Read and write timeouts share the rw value in seconds; only the connect
                    // timeout uses co.
                    rwLimit = builder.readTimeout(rwLimitValue, TimeUnit.SECONDS).writeTimeout(rwLimitValue, TimeUnit.SECONDS).connectTimeout(coLimitValue, TimeUnit.SECONDS).build();
                }
            }
        }
        return rwLimit;
    }

    @NonNull
    public static NetworkCall.NetworkCallFactory<UploadRequest, UploadResponse> getNetworkFactory() {
        // Created on the first call that finds the field null; the client itself is still not
        // built until the factory asks for it.
        if (sNetworkFactory == null) {
            sNetworkFactory = new UploadCallFactory(clientProvider);
        }
        return sNetworkFactory;
    }

    public static void initSpeedLimit() {
        // Called inside the first client build, so isSpeedLimitEnabled returns the value read
        // then, defaulting to true.
        sSpeedLimitEnabled = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_speed_limit_6010", true);
        ExpConfigManager.getExpProvider().addConfigListener(new AbTestListener() {});

    }

    static OkHttpClient getClient() {
        return createClient();
    }

    /**
     * Returns 0 until createClient has run.
     */
    public static long getCoLimit() {
        return coLimitValue;
    }

    public static long getRwLimit() {
        return rwLimitValue;
    }

    public static boolean isSpeedLimitEnabled() {
        return sSpeedLimitEnabled;
    }

}
