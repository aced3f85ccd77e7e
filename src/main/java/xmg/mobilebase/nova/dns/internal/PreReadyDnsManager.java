package xmg.mobilebase.nova.dns.internal;

import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * IPs given in the DNS config for hosts that must resolve fast right after the process starts:
 * they answer only while the process is younger than the given duration.
 */
public class PreReadyDnsManager {
    private static final PreReadyDnsManager INSTANCE = new PreReadyDnsManager();

    public static PreReadyDnsManager getInstance() {
        return INSTANCE;
    }

    @Nullable
    public List<String> getPreReadyIps(long procAliveDuration, String host) {
        long alive = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        if (alive > procAliveDuration) {
            return null;
        }
        Map<String, List<String>> preReady = HttpDnsManager.getInstance().getConfig().getPreReadyIps();
        return preReady != null ? preReady.get(host) : null;
    }
}
