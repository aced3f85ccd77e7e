/*
 * Fetches the device OAID synchronously from a supplier that is initialised once, waiting briefly
 * if no value is ready yet. The singleton records its creation time and process id. The supplier
 * is used only while the current process id matches the recorded one; otherwise a stored value is
 * read.
 */
package identifier2;

import android.os.SystemClock;

import androidx.annotation.WorkerThread;

import oaid.BaseOaidProvider;
import oaid.OaidProviderFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import log.Logger;

import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;
import app.config6.AppContext;

class OaidProvider {
    private String tag = "Identifier";
    /**
     * compareAndSet flips this once, so the supplier's init runs at most once, even across
     * threads.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Start of the five-second window in which callers may wait for a value.
     */
    private long startTime = SystemClock.elapsedRealtime();
    private int pid = android.os.Process.myPid();
    private BaseOaidProvider supplier = OaidProviderFactory.create();

    private OaidProvider() {
    }

    static OaidProvider getInstance() {
        return OaidProvider.InstanceHolder.instance;
    }

    /**
     * Can block for about five seconds, so it must not run on the main thread.
     */
    @WorkerThread
    String fetchOaidSync() {
        String oaid = null;

        Logger.i(tag, "get oaid sync");
        if(android.os.Process.myPid() == pid){
            // When the factory returned no supplier, the result is null.
            if (supplier == null) {
                return oaid;
            }

            if (this.initialized.compareAndSet(false, true)) {
                Logger.i(tag, "init supplier");
                supplier.init(AppContext.getContext());
            }
            oaid = supplier.getOaid();
            if (oaid != null) {
                return oaid;
            } else {
                // Only callers within five seconds of provider creation wait; later callers get
                // null at once.
                boolean skip = SystemClock.elapsedRealtime() - startTime > 5 * 1000;
                if (!skip) {
                    long time = 5000;
                    // Poll for up to 5 seconds until the supplier reports readiness
                    while (true) {
                        try {
                            if (time <= 0 || supplier.isSupported()) {
                                break;
                            }
                            Thread.sleep(500);
                            oaid = supplier.getOaid();
                            if (oaid != null) {
                                return oaid;
                            }
                        } catch (Throwable e) {
                        }
                        time -= 500;
                    }
                    // A final read after the supplier reports support or the budget runs out; it
                    // may still be null.
                    return supplier.getOaid();
                }
                return oaid;
            }
        } else {
            // Reads key "OAID" from the "identifier" store of the CS module.
            return MMKVCompat.moduleWithBusiness(MMKVModuleSource.CS, "identifier", true).getString("OAID");
        }
    }

    private static class InstanceHolder {
        private static final OaidProvider instance = new OaidProvider();
    }
}
