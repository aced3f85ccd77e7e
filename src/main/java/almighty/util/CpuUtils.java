/*
 * Reads /proc/cpuinfo once into a cached key-value map and answers CPU questions from it.
 * supportsArm64Neon uses the supported ABIs when they include arm64-v8a. Otherwise it uses the
 * "Features" flags and rejects one CPU identity that isBrokenCpu matches.
 */
package almighty.util;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import log.Logger;

public class CpuUtils {
    /**
     * Guarded by the class lock through getCpuInfo. While it stays empty, for example after a
     * failed read, the next call reads the file again.
     */
    private static final Map<String, String> cpuInfoCache = new HashMap<>();

    private static void closeQuietly(@Nullable Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Logger.warnWithCause("Almighty.CpuUtils", "closeQuietly", e);
        }
    }

    /**
     * Later lines overwrite earlier ones with the same key, so per-core keys such as "processor"
     * keep the last core's value. Reading stops at the first exception, and any pairs parsed
     * before it remain in the cache.
     */
    @NonNull
    public synchronized static Map<String, String> getCpuInfo() {
        if (!cpuInfoCache.isEmpty()) {
            return cpuInfoCache;
        }
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            br = new BufferedReader(fr);
            String line = null;
            while ((line = br.readLine()) != null) {
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // Splits on a colon with any whitespace around it. For example, "Features\t: fp
                // asimd" gives "Features" and "fp asimd". A line with nothing after the colon
                // yields one part and is skipped.
                String[] pairs = line.split("\\s*:\\s*");
                if (pairs.length < 2) {
                    continue;
                }
                cpuInfoCache.put(pairs[0], pairs[1]);
            }
        } catch (Exception e) {
            Logger.warnWithCause("Almighty.CpuUtils", "getCpuInfo", e);
        } finally {
            closeQuietly(fr);
            closeQuietly(br);
        }
        return cpuInfoCache;
    }

    @NonNull
    public static String getHardware() {
        // Returns "" when the file has no Hardware line; otherwise the value is trimmed.
        final Map<String, String> cpuInfo = getCpuInfo();
        final String hardware = cpuInfo.get("Hardware");
        return hardware == null ? "" : hardware.trim();
    }

    /**
     * 根据 implementer、variant、part、revision 判断是否为已知有问题的CPU
     */
    private static boolean isBrokenCpu(@NonNull Map<String, String> cpuInfo) {
        final String implementerValue = cpuInfo.get("CPU implementer");
        final String variantValue = cpuInfo.get("CPU variant");
        final String partValue = cpuInfo.get("CPU part");
        final String revisionValue = cpuInfo.get("CPU revision");
        // If any of the four identity fields is missing, the CPU is not treated as broken.
        if (TextUtils.isEmpty(implementerValue) || TextUtils.isEmpty(variantValue)
                || TextUtils.isEmpty(partValue) || TextUtils.isEmpty(revisionValue)) {
            return false;
        }

        // Each field is lowercased with "0x" removed. For example, "0x41", "0x2", "0xd05" and "1"
        // become "41", "20", "d05" and "1", which join to "4120d051" for comparison with the
        // constant.
        String implementer = normalizeHex(implementerValue);
        String variant = normalizeHex(variantValue);
        // A single-digit variant gets a '0' appended, so "0x2" becomes "20" before the join.
        if (variant.length() == 1) {
            variant += '0';
        }
        String part = normalizeHex(partValue);
        String revision = normalizeHex(revisionValue);

        return (implementer + variant + part + revision).equals("511004d0");
    }

    public static boolean supportsArm64Neon() {
        // Any arm64-v8a entry in the supported ABIs answers true at once, without reading cpuinfo.
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi)) {
                return true;
            }
        }
        final Map<String, String> cpuInfo = getCpuInfo();
        final String flags = cpuInfo.get("Features");
        if (TextUtils.isEmpty(flags)) {
            return false;
        }
        // This is a substring test on the whole Features line, so "neon" anywhere in it passes.
        if (!flags.contains("neon")) {
            return false;
        }
        if (isBrokenCpu(cpuInfo))
            return false;
        return true;
    }

    private static String normalizeHex(@NonNull String hex) {
        return hex.toLowerCase().replace("0x", "");
    }
}
