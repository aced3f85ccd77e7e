/*
 * Produces a per-device sampling value in [0, bound) that stays the same for a given id, calendar
 * day and salt, so the same device lands in the same bucket all day. getRandomValue prefers the id
 * from CdnFacade.getXmgId and falls back to the Android id, hashing id, date and salt through MD5.
 * Each path keeps its own map from salt to result for the life of the process.
 */
package app.cdn3;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import cdn.CdnFacade;
import log.Logger;
import xmg.mobilebase.putils.Md5Utils;

public class SamplingUtil {
    /**
     * Both caches are keyed by salt alone, so a later call with the same salt returns the first
     * result even if bound differs or the date has changed.
     */
    private static final ConcurrentHashMap<String, Integer> androidIdCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> xmgIdCache = new ConcurrentHashMap<>();

    /**
     *
     * @param salt diff salt provide diff result
     * @param bound upper bound (exclusive) of the result
     * @return -1 mean error
     */
    public static int getRandomValue(@NonNull String salt, int bound) {
        // A null salt throws here, so the -1 checks in the private methods are only reached
        // through direct calls.
        if(salt == null) {
            throw new IllegalArgumentException("salt must be not null");
        }
        String xmgId = CdnFacade.getXmgId();
        if (TextUtils.isEmpty(xmgId)) {
            return getRandomValueByAndroidId(salt, bound);
        }

        return getRandomValueByXmgId(xmgId, salt, bound);
    }

    private static int getRandomValueByAndroidId(String salt, int bound) {
        if(salt == null) {
            return -1;
        }
        Integer cacheValue = androidIdCache.get(salt);
        if(cacheValue != null) {
            return cacheValue;
        }
        String androidId = CdnFacade.getAndroidId();
        // With no Android id the current time is used, so the value differs per process start
        // rather than per device, though it is still cached for that process.
        androidId = TextUtils.isEmpty(androidId) ? String.valueOf(System.currentTimeMillis()) : androidId;
        String yyyyMMddDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        StringBuilder origin = new StringBuilder(androidId).append(yyyyMMddDate).append(salt);
        String md5 = Md5Utils.md5Of(origin.toString());

        if (!TextUtils.isEmpty(md5)) {
            // The remainder keeps the sign of hashCode, and abs maps it into range: a hash of -7
            // with bound 5 gives -2, then 2. A bound of 0 throws ArithmeticException.
            int randomValue = Math.abs(md5.hashCode() % bound);
            androidIdCache.put(salt, randomValue);
            Logger.infoFormat("Cdn.SamplingUtil", "getRandomValueByAndroidId, salt: %s, randomValue: %d", salt, randomValue);
            return randomValue;
        }

        // An empty digest yields -1 and is not cached, so the next call tries again.
        return -1;
    }

    private static int getRandomValueByXmgId(String xmgId, String salt, int bound) {
        if(salt == null) {
            return -1;
        }
        Integer cacheValue = xmgIdCache.get(salt);
        if(cacheValue != null) {
            return cacheValue;
        }

        // The date uses the default locale and time zone, so the bucket changes at local midnight
        // for calls that are not already cached.
        String yyyyMMddDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        StringBuilder origin = new StringBuilder(xmgId).append(yyyyMMddDate).append(salt);
        String md5 = Md5Utils.md5Of(origin.toString());

        if (!TextUtils.isEmpty(md5)) {
            int randomValue = Math.abs(md5.hashCode() % bound);
            xmgIdCache.put(salt, randomValue);
            Logger.infoFormat("Cdn.SamplingUtil", "getRandomValueByXmgId, salt: %s, randomValue: %d", salt, randomValue);
            return randomValue;
        }

        return -1;
    }
}
