/*
 * Installs a QuickCall delegate on the QuickCallBizLogic singleton as a side effect of
 * construction, replacing any delegate it held. The delegate builds async calls as TimedCall
 * instances and resolves API domains from the given NetworkConfig by host-type name. It logs
 * request details only when a remote flow-control switch is on. Its remaining hooks return false
 * or null, or do nothing.
 */
package app.network4;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import app.netmonitor.NetworkConfig;
import connect.RequestDetail;
import log.Logger;
import net.jaldetor.QuickCallBizDelegate;
import net.jaldetor.QuickCallBizLogic;

import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import xmg.mobilebase.arch.http.api.Options;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

public class QuickCallSetup {
	public QuickCallSetup(@NonNull NetworkConfig networkConfig) {
		QuickCallBizLogic.getInstance().setDelegate(new QuickCallBizDelegate() {
			@Override
			public boolean isSwitchOn(@NonNull String key, boolean defaultValue) {
				return false;
			}

			@Override
			public void onEvent(@Nullable Object data) {
			}

			@Override
			public void addListener(@Nullable String key, @Nullable RequestDetail requestDetail) {
				// Logging is gated on the logRequestDetailModel switch, which defaults to off;
				// ModuleApi.get is called outside any try, so a lookup failure propagates to the
				// caller.
				if (!ModuleApi.get(RemoteConfigApi.class).isFlowControl("logRequestDetailModel", false)) return;
				if (requestDetail == null) {
					Logger.warn("CallFactoryImpl", "qcRequestEnd requestDetailModel == null");
				} else {
					Logger.info("CallFactoryImpl", "qcRequestEnd url=%s requestDetailModel=%s", requestDetail.url, requestDetail);
				}
			}

			@NonNull
			@Override
			public Call createAsyncCall(@NonNull Request request, @NonNull Options options) {
				return new TimedCall(request, options);
			}

			@Nullable
			@Override
			public QuickHttpResult parseResponse(@Nullable Response response, @Nullable Type resultType, @Nullable QuickCall commitAction) {
				return null;
			}

			@NonNull
			@Override
			public String getApiDomain(@NonNull QuickCall.RequestHostType requestHostType) {
				// The enum constant's name is used as the config key, so a host type named FOO
				// looks up the value stored under "FOO".
				return networkConfig.getConfigValue(requestHostType.name());
			}

			@Nullable
			@Override
			public okhttp3.Call createCall(@NonNull Request request, @NonNull Options options) {
				return null;
			}

			@Nullable
			@Override
			public HashMap<String, String> getCommonHeaders() {
				return null;
			}
		});
	}
}
