/*
 * Wraps an OkHttp Call around a client configured for this one request. Timeouts come from the
 * request's Options extensions or else the global network config, and a fixed interceptor chain is
 * appended. SDK requests use the origin client without the long-link interceptor; other requests
 * use the certificate-pinned or the origin client depending on the URL path. Call operations
 * forward to the delegate, except request(), which returns the original request, and clone(),
 * which rebuilds a fresh wrapper from the same request and options.
 */
package app.network4;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.net.interceptor.AntiContentInterceptor;
import app.net.interceptor.HeaderInterceptor;
import app.net.interceptor.LongLinkInterceptor;
import app.net.interceptor.UnsupportedHostInterceptor;
import app.netmonitor.NetworkConfigManager;
import app.network6.OkHttpClientProvider;
import log.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Timeout;

import xmg.mobilebase.arch.http.api.Options;
import xmg.mobilebase.putils.StringUtils;

import xmg.mobilebase.putils.NumberUtils;

public class TimedCall implements Call {
	private final Call delegate;
	private final Options options;
	private final Request originalRequest;

	public TimedCall(Request originalRequest, Options options) {
		this.originalRequest = originalRequest;
		this.options = options;

		// The delegate is chosen once at construction, so the client used by this call cannot
		// change later.
		if (options.isSdk()) {
			this.delegate = buildDefaultClient(options).newCall(originalRequest);
		} else {
			this.delegate = buildClient(options, originalRequest.url()).newCall(originalRequest);
		}
	}

	/**
	 * Returns true unless the path is empty or starts with an entry of the host list, and a null
	 * list pins every non-empty path. Entries are compared with the encoded path, not the host:
	 * with list ["/api"], path "/api/x" gives false and "/v1/x" gives true.
	 */
	private boolean needsCertPin(HttpUrl httpUrl) {
		if (httpUrl == null || StringUtils.isEmpty(httpUrl.encodedPath())) {
			Logger.warn("CallImpl", "checkUrlNeedCertPin ignore, url=" + httpUrl);
			return false;
		}

		List<String> matchList = NetworkConfigManager.getInstance().getHostList();
		if (matchList == null) return true;

		boolean needsCertPin = true;

		for (String host : matchList) {
			if (httpUrl.encodedPath().startsWith(host)) {
				needsCertPin = false;
				Logger.info("CallImpl", "checkUrlNeedCertPin black true, url =%s", httpUrl.encodedPath());
				break;
			}
		}

		return needsCertPin;

	}

	private OkHttpClient buildClient(Options options, HttpUrl httpUrl) {
		OkHttpClient.Builder builder;

		if (needsCertPin(httpUrl)) {
			// newBuilder starts from the shared client's settings, so the timeouts and
			// interceptors added below affect only the client built here.
			builder = OkHttpClientProvider.certPinnedClientSupplier.get().newBuilder();
		} else {
			builder = OkHttpClientProvider.originClientSupplier.get().newBuilder();
		}

		applyTimeouts(builder, options);

		// These are appended after any interceptors inherited from the shared client and run in
		// the order added.
		List<Interceptor> interceptors = builder.interceptors();
		interceptors.add(new UnsupportedHostInterceptor());
		interceptors.add(new HeaderInterceptor());
		interceptors.add(new AntiContentInterceptor());
		interceptors.add(new LongLinkInterceptor(options));

		return builder.build();
	}

	private OkHttpClient buildDefaultClient(Options options) {
		OkHttpClient.Builder builder = OkHttpClientProvider.originClientSupplier.get().newBuilder();
		applyTimeouts(builder, options);

		List<Interceptor> interceptors = builder.interceptors();
		interceptors.add(new UnsupportedHostInterceptor());
		interceptors.add(new HeaderInterceptor());
		interceptors.add(new AntiContentInterceptor());

		return builder.build();
	}

	private void applyTimeouts(@NonNull OkHttpClient.Builder builder, @NonNull Options options) {
		String connectTimeoutOfExt = options.getExtension("connect_time_out");
		String readTimeoutOfExt = options.getExtension("read_time_out");
		String writeTimeoutOfExt = options.getExtension("write_time_out");

		// Each extension string is parsed as a number of seconds, with the network config value as
		// the default; e.g. connect_time_out "15" gives a 15-second connect timeout.
		int connectTimeout = (int) NumberUtils.parseOrDefault(connectTimeoutOfExt, NetworkConfigManager.getInstance().getConnectTimeout());
		int readTimeout = (int) NumberUtils.parseOrDefault(readTimeoutOfExt, NetworkConfigManager.getInstance().getReadTimeout());
		int writeTimeout = (int) NumberUtils.parseOrDefault(writeTimeoutOfExt, NetworkConfigManager.getInstance().getWriteTimeout());

		builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
		builder.readTimeout(readTimeout, TimeUnit.SECONDS);
		builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
	}

	@Override
	public Request request() {
		return originalRequest;
	}

	private long lastStartTime;

	@Override
	public Response execute() throws IOException {
		lastStartTime = SystemClock.uptimeMillis();
		return delegate.execute();
	}

	@Override
	public void enqueue(Callback callback) {
		lastStartTime = SystemClock.uptimeMillis();
		delegate.enqueue(callback);
	}

	@Override
	public Timeout timeout() {
		return delegate.timeout();
	}

	@Override
	public void cancel() {
		delegate.cancel();
	}

	@Override
	public boolean isExecuted() {
		return delegate.isExecuted();
	}

	@Override
	public boolean isCanceled() {
		return delegate.isCanceled();
	}

	@Override
	public Call clone() {
		// A clone gets a freshly built client and delegate, so it can still run after this call
		// has executed.
		return new TimedCall(originalRequest, options);
	}
}
