package app.nova;

import android.app.Application;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import log.Logger;
import xmg.mobilebase.nova.dns.internal.HttpDnsManager;

/**
 * The app's side of Nova, the network library that resolves the app's hosts (HttpDns: pre-ready
 * IPs, GSLB, HttpDNS, system DNS). TmsApplicationLike starts it on a worker thread; Nova reports
 * its events through the host, which hands them to the app's custom reports.
 * Nova's native core (GSLB answers, DNS hooks) is not in this build: lookups take the Java stages.
 */
public final class NovaAdaptor {
    private static final String TAG = "NovaAdaptor";

    /**
     * What Nova needs from the app: a place for its events.
     */
    public interface Host {
        void report(long eventCode, @NonNull HashMap<String, String> tags, @NonNull HashMap<String, String> fields,
                    @NonNull HashMap<String, Long> measures);
    }

    private static final Host HOST = new Host() {
        @Override
        public void report(long eventCode, @NonNull HashMap<String, String> tags, @NonNull HashMap<String, String> fields,
                           @NonNull HashMap<String, Long> measures) {
            ReportApi reportApi = ModuleApi.get(ReportApi.class);
            if (reportApi == null) {
                Logger.w(TAG, "no report api, event %d dropped", eventCode);
                return;
            }
            reportApi.reportCustom(eventCode, tags, fields, null, measures);
        }
    };

    private static final AtomicBoolean inited = new AtomicBoolean(false);

    private NovaAdaptor() {
    }

    /**
     * Reads Nova's DNS settings once, so the first lookups after the start find them ready; they
     * are read again when the config changes. A second call does nothing.
     */
    public static void init(@NonNull Application app) {
        if (!inited.compareAndSet(false, true)) {
            return;
        }
        HttpDnsManager.Config config = HttpDnsManager.getInstance().getConfig();
        Logger.infoFormat(TAG, "init httpdns enabled:%s, gslb hosts:%s", config.isEnabled(), config.getGslbHosts());
    }

    @NonNull
    public static Host getHost() {
        return HOST;
    }
}
