/*
 * Hands out one UploadCaller per request, all sharing a single OkHttpClient built lazily from the
 * supplier's client with the DNS given on the first call.
 */
package upload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import app.upload2.UploadRequest;
import app.upload2.UploadResponse;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.common.factory.network.NetworkCall;

/**
 * Description: 文件上传工厂类
 **/
public class UploadCallFactory implements NetworkCall.NetworkCallFactory<UploadRequest, UploadResponse> {

    @NonNull
    private Supplier<OkHttpClient> clientProvider; //okhttp
    private final Object lock = new Object();
    private final Object clientLock = new Object();
    /**
     * volatile so a client built under clientLock is seen fully built by threads that skip the
     * lock.
     */
    private volatile OkHttpClient client;

    public UploadCallFactory(@NonNull Supplier<OkHttpClient> clientProvider) {
        this.clientProvider = clientProvider;
    }

    @NonNull
    @Override
    public NetworkCall<UploadResponse> create(@NonNull UploadRequest request, @Nullable Dns dns, @Nullable Map<String, String> options) {

        // Double-checked locking: the client is built once and shared
        if (client == null) {
            synchronized (clientLock) {
                if (client == null) {
                    // Only the DNS of the call that builds the client is used; the dns argument of
                    // every later call is ignored.
                    if (dns == null) {
                        dns = Dns.SYSTEM;
                    }
                    client = clientProvider.get().newBuilder().dns(dns).build();
                }
            }
        }

        return new UploadCaller(client, request, options);
    }
}
