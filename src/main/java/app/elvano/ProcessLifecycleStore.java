/*
 * Reads the last recorded process end time from the per-process "lifecycle" MMKV module; nothing
 * here writes it.
 */
package app.elvano;

import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

public class ProcessLifecycleStore {

    public static long getLastProcessEndTime() {
        return MMKVCompat.moduleAppendProcessNameWithBusiness(MMKVModuleSource.CS, "lifecycle").getLong("last_process_end_time");
    }
}
