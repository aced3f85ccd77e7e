/*
 * Asks the config API for the current config version string ("cv"), checks the response signature,
 * and hands the cv to a single background handler thread that forwards it to RemoteConfigFetcher.
 * Control runs from checkUpdate through onResponse, processCv, processCvWithFlag and enqueueCv,
 * then message 1001 on the handler, then RemoteConfigFetcher.enqueue. Every failed check, whether
 * a network error, a bad status, an unreadable body or a missing cv, dispatches a "check_failure"
 * update stat. One shared instance owns the handler supplier, so every cv from any caller goes
 * through the same queue.
 */
package xmg.mobilebase.arch.config.base.logic;

import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.Response;
import okhttp3.ResponseBody;

import app.config5.ConfigErrorReporter;

import log.Logger;

import remoteconfig.ConfigSuppliers;
import remoteconfig.GsonUtil;

import remoteconfig2.ConfigSignVerifier;
import remoteconfig2.ConfigUtils;

import app.config7.RemoteConfigDispatcher;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.base.exception.FrozenUpgradeException;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadPool;

public class MTrigger {
    /**
     * Volatile so the double-checked locking in getInstance never exposes a partly constructed
     * instance to another thread.
     */
    private static volatile MTrigger instance = null;

    /**
     * Both calls in enqueueCv go through this supplier, which is wrapped by Functions.cache in
     * initCvProcessor.
     */
    private Supplier<HandlerWrapper> cvProcessorSupplier;

    private MTrigger() {
        initCvProcessor();
    }

    public static MTrigger getInstance() {
        if (instance == null) {
            synchronized (MTrigger.class) {
                if (instance == null) {
                    instance = new MTrigger();
                }
            }
        }

        return instance;
    }

    /**
     * Returns at once when the local switch is off; otherwise the request runs asynchronously and
     * this method does not wait for the result.
     */
    public void checkUpdate(final String source) {
        if (!ConfigUtils.isLocalSwitchOn()) {
            return;
        }

        // The four path segments are configValueB, the environment name, the dashed app version
        // and the literal "1".
        String url = String.format(
                "https://" + RemoteConfig.getProvider().getTexts().getApiHost() +
                        "/mobile-config-api/app_config/%s/%s/%s/%s",
                ConfigSuppliers.configValueB.get(), ConfigSuppliers.environmentName.get(), ConfigUtils.dashedVersion(), "1");

        Logger.i("RemoteConfig.MTrigger", "start checkUpdate. url: " + url);

        QuickCall.newBuilder(url)
                .build()
                .enqueue(new QuickCall.ResponseCallback<ResponseBody>() {
                    @Override
                    public void onFailure(IOException e) {
                        Logger.d("RemoteConfig.MTrigger", "MTrigger checkUpdate fail. " + e.getMessage());
                        // Only a FrozenUpgradeException whose code is SignVerifyFailure is
                        // reported, under code 1; every failure still dispatches check_failure
                        // below.
                        if (e instanceof FrozenUpgradeException) {
                            if (((FrozenUpgradeException) e).errorCode == ErrorCode.SignVerifyFailure) {
                                ConfigErrorReporter.reportSimple(ErrorCode.CheckUpdateFailure.code,
                                        "Sign verify failure");
                            }
                        }
                        RemoteConfigDispatcher.getInstance().dispatchUpdateStat("check_failure", null);
                    }

                    @Override
                    public void onResponse(QuickHttpResult<ResponseBody> response) {
                        // Set only once a cv has been parsed, so a non-success status, a null
                        // body, unparsable JSON or a null cv all fall through to the failure
                        // branch.
                        boolean checkUpdateDone = false;
                        if (response != null && response.isSuccessful()) {
                            Response origin = response.getRawResponse();
                            ResponseBody actual = response.getBody();
                            if (actual != null) {
                                try {
                                    byte[] bodyBytes = actual.bytes();
                                    // The signature is checked on the raw bytes before they are
                                    // parsed; if the check throws an IOException, the catch block
                                    // sends it to onFailure and nothing is parsed.
                                    ConfigSignVerifier.verifyPosSign(new Pair<>(origin, bodyBytes));

                                    FetchCvResp fetchCvResp = GsonUtil.fromJsonClass(new String(bodyBytes), FetchCvResp.class);

                                    if (fetchCvResp != null && fetchCvResp.cv != null) {
                                        checkUpdateDone = true;
                                        Logger.i("RemoteConfig.MTrigger", "checkUpdate result: " + fetchCvResp.cv);
                                        // Queues the cv and returns; the cv is processed later on
                                        // the handler thread.
                                        processCv(fetchCvResp.cv, source);
                                    }
                                } catch (IOException e) {
                                    onFailure(e);
                                    // The early return stops the failure branch from dispatching
                                    // check_failure a second time, because onFailure already
                                    // dispatched it.
                                    return;
                                }
                            }
                        }

                        if (!checkUpdateDone) {
                            Logger.i("RemoteConfig.MTrigger", "checkUpdate fail. " +
                                    (response == null || response.getRawResponse() == null ?
                                            " empty response" : response.getRawResponse().toString()));
                            RemoteConfigDispatcher.getInstance().dispatchUpdateStat("check_failure", null);
                        }
                    }
                });
    }

    /**
     * Packs the cv and its source into message 1001, with arg1 set to 1 for a launch and 0
     * otherwise. A null source makes the handler drop the message, because the handler accepts
     * only a pair of two Strings.
     */
    public void enqueueCv(@NonNull String cv, boolean isLaunch, String source) {
        Message message = cvProcessorSupplier.get().obtainMessage("RemoteConfig#processIncomingCv", 1001);
        message.obj = Pair.create(cv, source);
        message.arg1 = isLaunch ? 1 : 0;

        cvProcessorSupplier.get().sendMessage("RemoteConfig#processIncomingCvNew", message);
    }

    private void initCvProcessor() {
        cvProcessorSupplier = Functions.cache(new Supplier<HandlerWrapper>() {
            @Override
            @NonNull
            public HandlerWrapper get() {
                // A dedicated thread named BS#ConfigCvPreProcessor; its Looper handles messages
                // one at a time in the order they were sent.
                final Looper looper = ThreadPool.getInstance().createHandlerThread(ThreadBiz.BS,
                        "BS#ConfigCvPreProcessor").getLooper();
                return ThreadPool.getInstance().createHandlerWithCallback(ThreadBiz.BS, looper,
                        new HandlerWrapper.MessageHandler() {
                            @Override
                            public void handleMessage(@NonNull Message message) {
                                // Only what 1001 is handled; any other message is ignored.
                                switch (message.what) {
                                    case 1001: {
                                        Object obj = message.obj;
                                        // Checks the type of both pair elements before casting, so
                                        // a malformed message is dropped instead of throwing a
                                        // ClassCastException on the handler thread.
                                        if (!(obj instanceof Pair)) {
                                            return;
                                        }
                                        if (!(((Pair) obj).first instanceof String &&
                                                ((Pair) obj).second instanceof String)) {
                                            return;
                                        }
                                        String cv = (String) ((Pair) obj).first;
                                        String source = (String) ((Pair) obj).second;
                                        // arg1 == 1 turns the message back into the isLaunch flag
                                        // that enqueueCv encoded.
                                        RemoteConfigFetcher.getInstance().enqueue(
                                                Pair.create(cv, source),
                                                message.arg1 == 1);
                                    }

                                }
                            }
                        });
            }
        });
    }

    /**
     * The non-launch path, used by checkUpdate.
     */
    public void processCv(@NonNull String cv, String source) {
        processCvWithFlag(cv, false, source);
    }

    /**
     * Does no work of its own beyond enqueueCv; isLaunch reaches RemoteConfigFetcher through arg1.
     */
    public void processCvWithFlag(@NonNull String cv, boolean isLaunch, String source) {
        enqueueCv(cv, isLaunch, source);
    }

    /**
     * Gson model for a response body such as {"cv": "..."}; a missing or null cv makes checkUpdate
     * treat the check as failed.
     */
    static class FetchCvResp implements Serializable {
        @Nullable
        @SerializedName("cv")
        String cv;
    }
}
