package init;

import almighty.host.AlmightyHost;
import log.Logger;
import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.ai.report.AlmightyReporterJni;
import xmg.mobilebase.almighty.ai.storage.AlmightyStorageJni;

/**
 * Hands the storage and the host's reporter to the native AI runtime. Each injection is done once
 * it succeeds; until then every call tries it again.
 */
public class Initializer {
    public static void ensureInitialized() {
        AlmightyHost host = AlmightyInstance.getHost();
        if (host == null) {
            Logger.warn("Almighty.Initializer", "ensureInitialized, host is null");
            return;
        }
        AlmightyStorageJni.initOnce();
        AlmightyReporterJni.injectReporter(host.getReporter());
    }
}
