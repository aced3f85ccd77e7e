/*
 * Turns the timing marks collected on a FastWebDetailModel into one metrics event for the tracker.
 * The static getters pull the model out of an OkHttp Call or Request, where it is stored as a tag
 * keyed by its class. The lazily built singleton's report method posts the work to the shared
 * QuickCall handler thread with a one-second delay. That delayed task derives phase durations from
 * pairs of timestamps and copies identifying fields and pass-through maps into tag, string and
 * long maps. It then hands those maps to EventTracker under a fixed group id.
 */
package xmg.mobilebase.arch.quickcall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Request;

import app.exp.ExpConfigManager;
import log.Logger;
import track.EventTracker;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.fastweb.FastWebDetailModel;

public class FastWebRequestMonitor {

    /**
     * Returns null when the call or its request is missing, or when no FastWebDetailModel tag was
     * attached; the lookup uses the class as key, so only a model tagged under exactly that class
     * is found.
     */
    @Nullable
    public static FastWebDetailModel getFromCall(@Nullable Call call) {
        if (call != null && call.request() != null) {
            return call.request().tag(FastWebDetailModel.class);
        }
        return null;
    }

    /**
     * Same tag lookup as getFromCall, for callers that already hold the Request.
     */
    @Nullable
    public static FastWebDetailModel getFromRequest(@Nullable Request request) {
        if (request != null) {
            return request.tag(FastWebDetailModel.class);
        }
        return null;
    }

    /**
     * Volatile so that, with the double-checked locking below, a thread that sees a non-null
     * instance also sees it fully constructed.
     */
    private static volatile FastWebRequestMonitor instance;

    @NonNull
    public static FastWebRequestMonitor getInstance() {
        if (instance == null) {
            synchronized (FastWebRequestMonitor.class) {
                if (instance == null) {
                    instance = new FastWebRequestMonitor();
                }
            }
        }

        return instance;
    }

    private FastWebRequestMonitor() {
    }

    /**
     * The model is read when the task runs, 1000 ms later, not when report is called, so fields
     * changed on it during that second end up in the event; callers set callbackTs, code, errorMsg
     * and isValidReport before calling.
     */
    public void report(@NonNull final FastWebDetailModel fastwebModel) {
        QuickCallThreadHolder.getThreadExecutor().postDelayed("FastWebRequestMonitor#report", new Runnable() {
            @Override
            public void run() {
                if (fastwebModel != null) {
                    HashMap<String, String> tags = new HashMap<>();
                    HashMap<String, String> strs = new HashMap<>();
                    HashMap<String, Long> values = new HashMap<>();
                    long backup_gap_time = 0;
                    // Each duration is computed only when both of its timestamps are positive, so
                    // a phase that never happened stays 0 rather than becoming a bogus difference;
                    // e.g. callStartTs 1000 and backupRetryStartTs 1300 give a gap of 300.
                    if (fastwebModel.callStartTs > 0 && fastwebModel.backupRetryStartTs > 0) {
                        backup_gap_time = fastwebModel.backupRetryStartTs - fastwebModel.callStartTs;
                    }
                    long totalTs = 0;
                    long realTotal = 0;
                    if (fastwebModel.callStartTs > 0 && fastwebModel.callbackTs > 0) {
                        totalTs = fastwebModel.callbackTs - fastwebModel.callStartTs;
                        realTotal = totalTs;
                    }
                    // realTotal leaves out the time spent before the backup retry began: a total
                    // of 900 with a gap of 300 gives 600, and without a gap it equals totalTs.
                    if (backup_gap_time > 0 && totalTs > 0) {
                        realTotal = totalTs - backup_gap_time;
                    }
                    long dnsTs = 0;
                    if (fastwebModel.dnsEndTs > 0 && fastwebModel.dnsStartTs > 0) {
                        dnsTs = fastwebModel.dnsEndTs - fastwebModel.dnsStartTs;
                    }
                    long sendBodyTs = 0;
                    if (fastwebModel.requestBodyEndTs > 0 && fastwebModel.requestBodyStartTs > 0) {
                        sendBodyTs = fastwebModel.requestBodyEndTs - fastwebModel.requestBodyStartTs;
                    }
                    long sendHeaderTs = 0;
                    if (fastwebModel.requestHeadersEndTs > 0 && fastwebModel.requestHeadersStartTs > 0) {
                        sendHeaderTs = fastwebModel.requestHeadersEndTs - fastwebModel.requestHeadersStartTs;
                    }
                    // Send time is header time plus body time, and a phase with a missing
                    // timestamp adds 0.
                    long sendTs = sendBodyTs + sendHeaderTs;
                    long recvTs = 0;
                    if (fastwebModel.responseBodyEndTs > 0 && fastwebModel.responseBodyStartTs > 0) {
                        recvTs = fastwebModel.responseBodyEndTs - fastwebModel.responseBodyStartTs;
                    }
                    // Spans response headers start to end and is reported as v_SL_transfer.
                    long serverHiddenTs = 0;
                    if (fastwebModel.responseHeadersEndTs > 0 && fastwebModel.responseHeadersStartTs > 0) {
                        serverHiddenTs = fastwebModel.responseHeadersEndTs - fastwebModel.responseHeadersStartTs;
                    }

                    long sslTs = 0;
                    if (fastwebModel.secureConnectEndTs > 0 && fastwebModel.secureConnectStartTs > 0) {
                        sslTs = fastwebModel.secureConnectEndTs - fastwebModel.secureConnectStartTs;
                    }

                    // TCP time has the TLS handshake taken out: connect 100 to 400 with ssl 150
                    // gives 150. The failure-based value comes first and is overwritten whenever
                    // connectEndTs is also set, so a recorded connect end takes precedence.
                    long tcpTs = 0;
                    if (fastwebModel.connectFailTs > 0 && fastwebModel.connectStartTs > 0) {
                        tcpTs = fastwebModel.connectFailTs - fastwebModel.connectStartTs - sslTs;
                    }

                    if (fastwebModel.connectEndTs > 0 && fastwebModel.connectStartTs > 0) {
                        tcpTs = fastwebModel.connectEndTs - fastwebModel.connectStartTs - sslTs;
                    }

                    // The tag map holds strings only, so numbers go through String.valueOf and
                    // booleans become "1" or "0".
                    tags.put("t_code", String.valueOf(fastwebModel.code));
                    tags.put("t_host", fastwebModel.host);
                    tags.put("t_path", fastwebModel.path);
                    tags.put("t_scheme", fastwebModel.scheme);
                    tags.put("t_has_dns_process", String.valueOf(fastwebModel.hasDnsProcess));
                    tags.put("t_valid_report", fastwebModel.isValidReport ? "1" : "0");
                    tags.put("t_is_backup_retry", fastwebModel.isBackupRetryRequest ? "1" : "0");
                    strs.put("f_error_msg", fastwebModel.errorMsg == null ? "" : fastwebModel.errorMsg);
                    // Pass-through entries are copied after f_error_msg, so a pass-through key
                    // with that name replaces it, while the keys put afterwards, such as
                    // af_pquic_errorcode and every v_SL_ value, override pass-through entries of
                    // the same name.
                    if (fastwebModel.passThroughFields != null) {
                        strs.putAll(fastwebModel.passThroughFields);
                    }

                    if (fastwebModel.passThroughValues != null) {
                        values.putAll(fastwebModel.passThroughValues);
                    }
                    strs.put("af_pquic_errorcode", String.valueOf(fastwebModel.pquicErrorCode));

                    // Only when this flag check passes is the model's full toString attached as
                    // af_fastweb_detail and also logged at info level.
                    if (ExpConfigManager.getExpProvider().isFlowControl("ab_enable_fill_all_info_61000", true)) {
                        String fillAllInfo = fastwebModel.toString();
                        strs.put("af_fastweb_detail", fillAllInfo);
                        Logger.infoFormat("FastWebRequestMonitor", "fill all info af_fastweb_detail:%s", fillAllInfo);
                    }

                    strs.put("f_resp_from_quic", fastwebModel.useQuic ? "1" : "0");

                    values.put("v_SL_total", totalTs);
                    values.put("v_SL_dns", dnsTs);
                    values.put("v_SL_send", sendTs);
                    values.put("v_SL_recv", recvTs);
                    values.put("v_SL_transfer", serverHiddenTs);
                    values.put("v_SL_ssl", sslTs);
                    values.put("v_SL_tcp", tcpTs);
                    values.put("av_process_alive", fastwebModel.processAliveTs);
                    values.put("v_SL_backup_retry_gap", backup_gap_time);
                    values.put("v_SL_real_total", realTotal);
                    PmmParams params = new PmmParams.PmmParamsBuilder().groupId(90362L).tags(tags).stringFields(strs).longFields(values).build();
                    EventTracker.getInstance().track(params);
                    Logger.debugFormat("FastWebRequestMonitor", "report fastWeb:tags:%s ,fileds:%s ,values:%s", tags, strs, values);
                } else {
                    Logger.debug("FastWebRequestMonitor", "fastwebModel is null ignore this report");
                }

            }
        }, 1000);
    }
}
