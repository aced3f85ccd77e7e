/*
 * Turns a sampling rate out of 10000 into a hit or a miss. Every check except isRandomHit is
 * deterministic. It builds a salt from an identity (process id or uid), a time bucket and an
 * optional fixed salt, hashes it with MD5 and reduces the result to 0..9999. That value is cached
 * per salt, so the same salt always gives the same answer in this process. A hit means value <
 * rate, so a rate of 0 never hits and 10000 always does. Because the time bucket is part of the
 * salt, the answers change when the day, hour or week changes.
 */
package xmg.mobilebase.pmm.sampling;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;

import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.putils.Md5Utils;
import xmg.mobilebase.putils.TimeUtils2;

public class SamplingUtil {
    /**
     * Grows by one entry for each distinct salt, for example a new entry for each new day bucket,
     * and entries are never removed.
     */
    private static final ConcurrentHashMap<String, Integer> randomCache = new ConcurrentHashMap<>();
    /**
     * Generated once per process and used when the resolved identity is empty.
     */
    private static final String fallbackIdentity  = UUID.randomUUID().toString();


    /**
     * 根据采样率获取抽样结果
     *
     * @param samplingRate 采样率
     * @return true -> 命中采样，false -> 丢弃采样
     */
    public static boolean isRandomHit(@IntRange(from = 0L, to = PMMSamplingManager.SAMPLING_RATE_BASE) int samplingRate) {
        // This draws a new value on each call, so repeated calls for the same item can disagree.
        return new Random().nextInt(PMMSamplingManager.SAMPLING_RATE_BASE) < samplingRate;
    }

    /**
     * 根据采样率获取抽样结果
     *
     * @param samplingRate 采样率
     * @return true -> 命中采样，false -> 丢弃采样
     */
    public static boolean isCustomHit(@IntRange(from = 0L, to = PMMSamplingManager.SAMPLING_RATE_BASE) int samplingRate) {
        // The "custom" fixed salt gives custom sampling a value independent of global sampling for
        // the same identity and day.
        int randomValue = getTenThousandRandomValue("custom", "pid", "$DAY");
        return randomValue < samplingRate;
    }

    /**
     * 根据采样率获取抽样结果
     *
     * @param samplingRate 采样率
     * @return true -> 命中采样，false -> 丢弃采样
     */
    public static boolean isDefaultHit(@IntRange(from = 0L, to = PMMSamplingManager.SAMPLING_RATE_BASE) int samplingRate) {
        // A null fixed salt leaves the salt as identity#time, with no third part.
        int randomValue = getTenThousandRandomValue(null, "pid", "$DAY");
        return randomValue < samplingRate;
    }

    /**
     * 根据采样率获取抽样结果
     *
     * @param samplingRate 采样率
     * @return true -> 命中采样，false -> 丢弃采样
     */
    public static boolean isGlobalHit(@IntRange(from = 0L, to = PMMSamplingManager.SAMPLING_RATE_BASE) int samplingRate) {
        int randomValue = getTenThousandRandomValue("global", "pid", "$DAY");
        return randomValue < samplingRate;
    }

    /**
     * 根据采样率获取抽样结果
     *
     * @param samplingRate 采样率
     * @return true -> 命中采样，false -> 丢弃采样
     */
    public static boolean isStrategyHit(@IntRange(from = 0L, to = PMMSamplingManager.SAMPLING_RATE_BASE) int samplingRate,String fixedSalt,String identity,String variableSalt) {
        int randomValue = getTenThousandRandomValue(fixedSalt, identity, variableSalt);
        return randomValue < samplingRate;
    }

    @NonNull
    private static String getIdentity(String identityType) {
        String identity = PMMReporter.getInstance().getProcessId();
        String uid = PMMReporter.getInstance().getUid();
        // "uid" selects the uid even when it is empty, which then falls back to the random
        // identity. "uid&pid" uses the uid only when it is non-empty, and keeps the process id
        // otherwise.
        if ("uid".equals(identityType) || ("uid&pid".equals(identityType) && !TextUtils.isEmpty(uid))) {
            identity = uid;
        }
        return TextUtils.isEmpty(identity) ? fallbackIdentity : identity;
    }

    private static int getRandomValueFromCache(@NonNull String salt) {
        try {
            Integer cachedValue = randomCache.get(salt);
            if (cachedValue != null) {
                return cachedValue;
            }
            // The salt is upper-cased before hashing, while the cache stays keyed by the original
            // salt.
            String md5 = Md5Utils.md5Of(salt.toUpperCase());
            if (!TextUtils.isEmpty(md5)) {
                // String.hashCode() % 10000 lies in -9999..9999, and abs maps it to 0..9999. For
                // example, -123456789 % 10000 = -6789, which becomes 6789.
                int randomValue = Math.abs(md5.hashCode() % PMMSamplingManager.SAMPLING_RATE_BASE);
                randomCache.put(salt, randomValue);
                Logger.infoFormat(TAG, "getRandomValueFromCache, salt: %s, randomValue: %d", salt, randomValue);
                return randomValue;
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "getRandomValueFromCache throw " + e.toString());
        }
        // An empty MD5 or an exception returns 0 without caching it; 0 hits for any rate above 0.
        return 0;
    }

    private static int getTenThousandRandomValue(String fixedSalt, String identity, String variableSalt) {
        String resolvedIdentity = getIdentity(identity);
        String timeSalt = getTimeFormat(variableSalt);
        String completeSalt;
        if (TextUtils.isEmpty(fixedSalt)) {
            // For example, identity "p1" with time bucket D and fixedSalt "global" gives
            // "p1#D#global".
            completeSalt = resolvedIdentity + "#" + timeSalt;
        } else {
            completeSalt = resolvedIdentity + "#" + timeSalt + "#" + fixedSalt;
        }
        int tenThousandRandomValue = getRandomValueFromCache(completeSalt);
        Logger.debugFormat(TAG, "getTenThousandRandomValue, completeSalt:%s, tenThousandRandomValue:%d", completeSalt, tenThousandRandomValue);
        return tenThousandRandomValue;
    }

    @NonNull
    private static String getTimeFormat(String variableSalt) {
        try {
            if (TextUtils.isEmpty(variableSalt)) {
                return formatDate("yyyy-MM-dd");
            }
            String timeFormat;
            switch (variableSalt) {
                case "$HOUR":
                    timeFormat = formatDate("yyyy-MM-dd-HH");
                    break;
                case "$DAY":
                    timeFormat = formatDate("yyyy-MM-dd");
                    break;
                case "$WEEK":
                    // "WW" is the week within the month, so weekly buckets restart at each month
                    // boundary.
                    timeFormat = formatDate("yyyy-MM-WW");
                    break;
                case "$EMPTY":
                    // An empty bucket keeps the salt the same over time, so the decision stays
                    // fixed until the process restarts.
                    timeFormat = "";
                    break;
                default:
                    timeFormat = formatDate("yyyy-MM-dd");
            }
            return timeFormat;
        } catch (Throwable ignored) {
        }
        // A formatting failure also gives an empty bucket, which behaves like "$EMPTY".
        return "";
    }

    private static String formatDate(@NonNull String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        // TimeUtils2.getElapsedSinceBase() is passed to Date as milliseconds since the epoch.
        // Buckets follow the default time zone, so the date is formatted with the default locale
        // and zone.
        return dateFormat.format(new Date(TimeUtils2.getElapsedSinceBase()));
    }

    private static final String TAG = "PMM.SamplingUtil";
}
