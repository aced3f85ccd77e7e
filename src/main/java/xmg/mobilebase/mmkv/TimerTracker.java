/*
 * Timing sink; MMKVCompat reports each MMKV open as subEvent 1 with elapsed milliseconds.
 */
package xmg.mobilebase.mmkv;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public interface TimerTracker {

    void track(@NonNull ModuleInfo moduleInfo, int subEvent, long costTime, @Nullable Map<String, String> promotionInfo);

}
