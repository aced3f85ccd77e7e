/*
 * Builds two shared OkHttp clients once, when the class is loaded, and hands them out through
 * static suppliers. Timeouts, cookies, event listener, DNS, retry and logging are read from
 * NetworkConfigManager at that moment, so later config changes do not reach these clients. The
 * pinned client is derived from the base client and adds a CertificatePinner only when a pin map
 * is present; otherwise both suppliers return the same instance.
 */
package app.network6;

import androidx.core.util.Supplier;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.clientprovider.cookie.CookieManager;
import com.melvetor.bg.mbasic.network.interceptor.HttpLoggingInterceptor;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.config6.AppContext;

import log.Logger;

import app.netlistener.DefaultEventListener;
import app.netlistener.PLogConfig;

import app.netmonitor.NetworkConfigManager;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import xmg.mobilebase.nova.dns.HttpDns;

public class OkHttpClientProvider {

  private static OkHttpClient originClient;

  private static OkHttpClient certPinnedClient;

  static {
    // Timeout values from NetworkConfigManager are taken as seconds.
    OkHttpClient.Builder builder =
        new OkHttpClient()
            .newBuilder()
            .connectTimeout(NetworkConfigManager.getInstance().getConnectTimeout(), TimeUnit.SECONDS)
            .writeTimeout(NetworkConfigManager.getInstance().getWriteTimeout(), TimeUnit.SECONDS)
            .readTimeout(NetworkConfigManager.getInstance().getReadTimeout(), TimeUnit.SECONDS)
            .cookieJar(new CookieManager(AppContext.getContext()));
    // The degrade flag selects the PLogConfig listener; otherwise DefaultEventListener is used.
    if (NetworkConfigManager.getInstance().isDegradeEnabled()) {
      builder.eventListener(new PLogConfig());
    } else {
      builder.eventListener(new DefaultEventListener());
    }

    RemoteConfigApi remoteConfigApi = ModuleApi.getApi(RemoteConfigApi.class);
    // The interceptor is added only when the remote config module exists and returns an okhttp3
    // Interceptor; instanceof also rejects a null result.
    if (remoteConfigApi != null && remoteConfigApi.interceptor() instanceof Interceptor) {
      builder.addInterceptor((Interceptor) remoteConfigApi.interceptor());
    }
    // Without this, OkHttp keeps its default system DNS.
    if (NetworkConfigManager.getInstance().isEnabled()) {
      builder.dns(new HttpDns());
    }
    HttpLoggingInterceptor loggingInterceptor =
            new HttpLoggingInterceptor(NetworkConfigManager.getInstance().getCallback(),
                    NetworkConfigManager.getInstance().getConfig());
    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
    // Interceptors run in the order they are added, so the remote config interceptor runs first
    // and the logger sees its changes.
    builder.addInterceptor(loggingInterceptor);

    // Retry is decided by the foreground state at class-load time and is not updated afterwards.
    builder.retryOnConnectionFailure(NetworkConfigManager.getInstance().isForeground());
    originClient = builder.build();
    // A null or empty pin map makes the pinned supplier return originClient itself.
    Map<String, List<String>> map = (NetworkConfigManager.getInstance().getCertificatePinMap());
    if (map == null || map.isEmpty()) {
      certPinnedClient = originClient;
      Logger.i("OkHttpClientProvider", "certPinnedClient use originClient");
    } else {
      // newBuilder carries over every setting of originClient, so the pinned client differs only
      // by its pinner.
      builder = originClient.newBuilder();
      CertificatePinner.Builder certPinnerBuilder = new CertificatePinner.Builder();
      for (Map.Entry<String, List<String>> entry : map.entrySet()) {
        // Each entry maps a host pattern to all of its pin strings.
        certPinnerBuilder.add(entry.getKey(), entry.getValue().toArray(new String[0]));
      }
      builder.certificatePinner(certPinnerBuilder.build());
      certPinnedClient = builder.build();
      Logger.i("OkHttpClientProvider", "certPinnedClient build success");
    }
  }

  /**
   * Suppliers read the fields when get is called. They are declared after the static block, and
   * static initializers run in textual order, so both clients already exist by then.
   */
  public static final Supplier<OkHttpClient> originClientSupplier =
      new Supplier<OkHttpClient>() {
        @Override
        public OkHttpClient get() {
          return getOriginClient();
        }
      };

  public static final Supplier<OkHttpClient> certPinnedClientSupplier =
      new Supplier<OkHttpClient>() {
        @Override
        public OkHttpClient get() {
          return certPinnedClient;
        }
      };

  static OkHttpClient getOriginClient() {
    return originClient;
  }
}
