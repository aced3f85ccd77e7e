package xmg.mobilebase.arch.config.internal;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import log.Logger;
import xmg.mobilebase.putils.Md5Utils;

/**
 * Helpers of the config engine: step timings in the log, version and rate-limit numbers read from
 * config text, and MD5 checks.
 */
public final class PerformanceTracker {

    private static final String TAG = "RemoteConfig.Perf";

    private PerformanceTracker() {
    }

    /**
     * Logs how long a step took since start (elapsedRealtime millis); a start of -1 or less marks
     * the beginning of a step.
     */
    public static void record(String event, long start) {
        if (start < 0) {
            Logger.i(TAG, event);
        } else {
            Logger.i(TAG, event + " cost " + (SystemClock.elapsedRealtime() - start) + "ms");
        }
    }

    public static void recordDuration(String event, long start) {
        record(event, start);
    }

    /**
     * A version number from its text; 0 when the text is not a number.
     */
    public static long parseVersion(@Nullable String version) {
        if (TextUtils.isEmpty(version)) {
            return 0;
        }
        try {
            return Long.parseLong(version.trim());
        } catch (NumberFormatException e) {
            Logger.w(TAG, "parseVersion fail: " + version);
            return 0;
        }
    }

    /**
     * A rate limit in seconds from its text; 300 when the text is not a positive number.
     */
    public static Long parseRateLimit(@Nullable String seconds) {
        long value = parseVersion(seconds);
        return value > 0 ? value : 300L;
    }

    /**
     * MD5 of the text, in hex.
     */
    public static String hash(String text) {
        String md5 = Md5Utils.md5Of(text);
        return md5 == null ? "" : md5;
    }

    /**
     * True when the data's MD5 equals the expected one (either case); false without an expected
     * MD5.
     */
    public static boolean verifyMd5(@Nullable byte[] data, @Nullable String expectedMd5) {
        if (data == null || TextUtils.isEmpty(expectedMd5)) {
            return false;
        }
        String md5 = Md5Utils.md5Bytes(data);
        return md5 != null && md5.equalsIgnoreCase(expectedMd5);
    }
}
