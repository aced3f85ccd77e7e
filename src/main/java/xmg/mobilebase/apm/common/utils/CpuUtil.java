/*
 * Reads per-core CPU frequencies and the core count through native methods and caches them in
 * static fields. When the native library is not loaded it returns fallbacks: null, 0 or one core.
 */
package xmg.mobilebase.apm.common.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.apm.common.NativeLoader;

class CpuUtil {
    private static long[] cachedMaxFreqs;
    private static Long cachedMaxFreq;
    private static Integer cachedCoreCount;

    /**
     * Takes the largest per-core value. For example, {1800000, 2400000} gives 2400000. It is
     * cached only after a successful read.
     */
    static long getMaxCpuFreq() {
        if (cachedMaxFreq != null) return cachedMaxFreq;

        long[] freqs = getCpuMaxFreqs();
        if (freqs == null) return 0;

        long result = freqs[0];
        for (int i = 1; i < freqs.length; i++) {
            long freq = freqs[i];
            if (freq > result) {
                result = freq;
            }
        }

        cachedMaxFreq = result;

        return result;
    }

    static long[] getCpuMaxFreqs() {
        if (!NativeLoader.isLoaded()) return null;

        // A null result while the library is unloaded is never cached, so a later call can still
        // read the native values.
        if (cachedMaxFreqs == null) {
            cachedMaxFreqs = getCpuMaxFreqNative();
        }

        return cachedMaxFreqs;
    }

    static int getNumOfCores() {
        // The fallback of 1 is returned without caching, so the real count is fetched once native
        // code is available.
        if (!NativeLoader.isLoaded()) return 1;
        if (cachedCoreCount == null) {
            cachedCoreCount = getNumOfCoresNative();
        }

        return cachedCoreCount;
    }

    @NonNull
    private static native long[] getCpuCurFreqNative();

    @Nullable
    private static native long getCpuCurFreqNative(@NonNull int core);

    @NonNull
    private static native long[] getCpuMaxFreqNative();

    @NonNull
    private static native long[] getCpuMinFreqNative();

    private static native int getNumOfCoresNative();

}
