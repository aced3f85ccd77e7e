/*
 * Static helpers for the remote config module. They decide whether the exp and long-link config
 * paths start or update in this process, match app versions against range strings, read streams,
 * assets and files, write config files through a temp file, verify RSA signatures, run RSA and AES
 * decryption, and parse and diff config maps. Each init gate reads a persisted boolean once and
 * caches it in a static field guarded by an AtomicBoolean. It also registers a listener that
 * rewrites that boolean when the remote switch changes, so a new switch value only takes effect on
 * a later start. The update gates read the switch live and return false until the matching init
 * gate has run in this process.
 */
package remoteconfig2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

import app.callback4.AbChangeListener;
import app.callback4.ExpAbChangeListener;
import log.Logger;
import remoteconfig.ControlCenterHolder;
import remoteconfig.GsonUtil;
import remoteconfig.ProcessUtils;
import app.storage4.StorageHelper;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.ConfigBean;
import xmg.mobilebase.arch.config.base.bean.FullValue;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.util.Objects;
import xmg.mobilebase.putils.NumberUtils;

public class ConfigUtils {
    private static final String TAG = "RemoteConfig.MUtils";

    private static final String TAG_CUP = "Config.ConfigUpdate";

    /**
     * Single persisted key shared by both the exp and long-link paths: both init gates read it,
     * and both listeners and both update gates overwrite it, so the last writer decides the value
     * the next start will see.
     */
    private static final String KEY_CONFIG_INIT_STATUS = "titan_process_exp_has_init";

    private static final String K_UPDATE_AB_SWITCH = "titan_update_ab_switch";

    private static final String K_UPDATE_EXP_SWITCH_5580 = "titan_update_exp_switch_5580";

    private static final String AB_VALUE_OLD_MODULE_MIGRATE = "ab_migrate_old_module_data";

    /**
     * Open-ended markers for a section bound, e.g. the upper bound of "(5.0:+∞)" accepts every
     * version.
     */
    private static final String VERSION_UPPER = "+\u221e";

    private static final String VERSION_LOWER = "-\u221e";

    /**
     * Prefix for abVersionKey; its 27 characters plus the underscore give the 28 used there as
     * builder capacity.
     */
    private static final String KEY_AB_UPGRADED_FOR_APP_VER = "KEY_AB_UPGRADED_FOR_APP_VER";

    private static String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static String AES_PKCS5_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static String AES_PKCS7_TRANSFORMATION = "AES/CBC/PKCS7Padding";

    /**
     * Meaningful only after expInitLock is true; until then it reads false, which also makes
     * shouldUpdateExp return false.
     */
    private static boolean expProcessInited = false;

    private static boolean longLinkProcessInited = false;

    /**
     * Both the "already read" flag and the monitor for the synchronized block, so the first read
     * and the listener registration happen once per process.
     */
    private final static AtomicBoolean longLinkInitLock = new AtomicBoolean();
    private final static AtomicBoolean expInitLock = new AtomicBoolean();

    /**
     * {@link #dashedVersion()}
     */
    private static String dashedVersionCache = null;

    /**
     * Filled by the first paddedVersion call and returned unchanged afterwards.
     */
    private static String paddedVersionCache = null;

    // verRange -> (version, matched)
    private static Map<String, Pair<String, Boolean>> versionRangeCache = new ConcurrentHashMap<>();

    /**
     * Only schedules a deferred init through RemoteConfigSwitches; nothing is initialised
     * synchronously here.
     */
    public static void initConfigModule() {
        RemoteConfigSwitches.scheduleDelayedInit();
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private static boolean isBracket(char c) {
        return (c == '[' || c == ']');
    }

    /**
     * Null is ignored, and any exception from close is logged at debug level and swallowed, so it
     * can be used in finally blocks without masking the original error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logger.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Linear scan; null or empty arrays give false.
     */
    public static boolean containsInt(int[] arr, int i) {
        if (arr == null || arr.length == 0) return false;
        for (int current : arr) {
            if (i == current) return true;
        }
        return false;
    }

    /**
     * @return true if init
     */
    public static boolean shouldInitExpProcess() {
        /* 只读一次 */
        synchronized (expInitLock) {
            // Later calls return the cached value without touching the store or registering
            // another listener.
            if (expInitLock.get()) {
                return expProcessInited;
            }

            // The control center default is used only when the store has no value for the key.
            expProcessInited = ConfigInitializer.getDelegateSupplier().getBoolean(KEY_CONFIG_INIT_STATUS, ControlCenterHolder.getControlCenter().expProcessInitDefault());
            Logger.i(TAG, "shouldInitLongLinkProcess isInit: " + expProcessInited);

            // The listener only persists the new switch state; expProcessInited for the running
            // process is never changed after this first read.
            RemoteConfig.getBoolean(K_UPDATE_EXP_SWITCH_5580, false, new AbChangeListener(){
                @Override
                public void onChanged() {
                    boolean data = ControlCenterHolder.getControlCenter().isSwitchOn(K_UPDATE_EXP_SWITCH_5580);
                    ConfigInitializer.getDelegateSupplier().putBoolean(KEY_CONFIG_INIT_STATUS, data);
                }
            });
            // Set last and inside the lock, so a concurrent caller waits and then sees a fully
            // initialised value rather than the default false.
            expInitLock.set(true);
            return expProcessInited;
        }
    }

    public static boolean shouldInitExp() {
        // The local switch wins; otherwise the persisted flag is consulted, and because of the &&
        // it is only read on the main process.
        return isLocalSwitchOn() || (isMainProcess() && shouldInitExpProcess());
    }

    /**
     * 是否需要更新AB
     */
    public static boolean shouldUpdateLongLinkProcAB() {
        // Only the exact string "0" means off; null or any other value counts as on and is
        // persisted as true.
        String data = ControlCenterHolder.getControlCenter().getSwitchValue(K_UPDATE_AB_SWITCH);

        ConfigInitializer.getDelegateSupplier().putBoolean(KEY_CONFIG_INIT_STATUS, !"0".equals(data));

        if ("0".equals(data)) {
            Logger.i(TAG, "shouldUpdateLongLinkProcAB switch not open");
            return false;
        }

        // longLinkProcessInited stays false until shouldInitLongLinkProcess has run, so updates
        // are refused in a process that never went through the init gate.
        return longLinkProcessInited && isMainProcess();
    }

    public static boolean shouldUpdateExp() {
        // Unlike the long-link gate, this reads the switch as a boolean, and the persisted value
        // mirrors it directly.
        boolean data = ControlCenterHolder.getControlCenter().isSwitchOn(K_UPDATE_EXP_SWITCH_5580);
        ConfigInitializer.getDelegateSupplier().putBoolean(KEY_CONFIG_INIT_STATUS, data);

        if (!data) {
            Logger.i(TAG, "shouldUpdateExp switch not open");
            return false;
        }

        return expProcessInited && isMainProcess();
    }

    public static boolean shouldUpdateLongLinkAB() {
        return isLocalSwitchOn() || shouldUpdateLongLinkProcAB();
    }

    /**
     * @return true if init
     */
    public static boolean shouldInitLongLinkProcess() {
        /* 只读一次 */
        synchronized (longLinkInitLock) {
            // Same once-only pattern as shouldInitExpProcess, guarded by its own lock so the two
            // paths do not block each other.
            if (longLinkInitLock.get()) {
                return longLinkProcessInited;
            }

            //有取不到的情况，用control center兜底
            longLinkProcessInited = ConfigInitializer.getDelegateSupplier().getBoolean(KEY_CONFIG_INIT_STATUS, ControlCenterHolder.getControlCenter().longLinkProcessInitDefault());
            Logger.i(TAG, "shouldInitLongLinkProcess isInit: " + longLinkProcessInited);

            // The listener re-reads the switch as a string and applies the same "0 means off" rule
            // as shouldUpdateLongLinkProcAB before persisting.
            RemoteConfig.listenBoolean(K_UPDATE_AB_SWITCH, false, new ExpAbChangeListener() {
                @Override
                public void onChanged() {
                    String data = ControlCenterHolder.getControlCenter().getSwitchValue(K_UPDATE_AB_SWITCH);
                    ConfigInitializer.getDelegateSupplier().putBoolean(KEY_CONFIG_INIT_STATUS, !"0".equals(data));
                }
            });
            longLinkInitLock.set(true);
            return longLinkProcessInited;
        }
    }

    public static boolean shouldInitLongLink() {
        // Local switch short-circuits; otherwise the main process must also pass the persisted
        // once-read flag.
        return isLocalSwitchOn() || (isMainProcess() && shouldInitLongLinkProcess());
    }

    public static boolean shouldMigrateOldModuleData() {
        RemoteConfig mConfig = RemoteConfig.getInstance();
        // When the AB value is false (the default), migration is always allowed; only when it is
        // true do the process checks below apply.
        boolean migrate_config_data = mConfig.getBooleanFast(AB_VALUE_OLD_MODULE_MIGRATE, false);
        if (!migrate_config_data) {
            return true;
        }

        // && binds tighter than ||, so this is localSwitch || (no process named after the package
        // is running && this is the main process).
        return isLocalSwitchOn() ||
            !isProcessRunning(Foundation.instance().app().getPackageName())
                && isMainProcess();
    }

    public static boolean isLocalSwitchOn() {
        return ProcessUtils.isLocalSwitchOn();
    }

    public static boolean isMainProcess() {
        return ProcessUtils.isMainProcess();
    }

    /**
     * Null or empty strings add nothing; the sum counts UTF-16 chars, and a long total avoids int
     * overflow on large lists.
     */
    public static long sumStringLengths(List<String> strings) {
        long total = 0;
        if (strings != null && !strings.isEmpty()) {
            for (String s: strings) {
                if (TextUtils.isEmpty(s)) {
                    continue;
                }

                total += s.length();
            }
        }

        return total;
    }

    /**
     * Copies in 4 KB chunks until read returns -1. The input stream is left open for the caller to
     * close; only the in-memory buffer is closed here.
     */
    public static byte[] readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream bos = null;

        try {
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = stream.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }

            return bos.toByteArray();
        } finally {
            closeQuietly(bos);
        }
    }

    /**
     * The asset stream is closed in finally whether reading succeeds or throws, and the
     * IOException still reaches the caller.
     */
    public static byte[] readAssetBytes(String assetPath) throws IOException {
        AssetManager assetManager = Foundation.instance().app().getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(assetPath);
            return readStream(inputStream);
        } finally {
            ConfigUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Parses up to the first three dot-separated parts as ints and joins them with dashes, e.g.
     * "6.12.3" gives "6-12-3" and "06.1.0" gives "6-1-0". With two parts the dash after the second
     * is still added, giving "6-12-", and parts past the third are ignored after a debug log. A
     * non-numeric part throws NumberFormatException.
     */
    @NonNull
    public static String dashedVersion() {
        if (!TextUtils.isEmpty(dashedVersionCache)) {
            return dashedVersionCache;
        }

        String versionName = Foundation.instance().appTools().versionName();
        String[] versions = versionName.split("\\.");
        if (versions.length > 3) {
            Logger.d(TAG, "versionName not Valid. " + versionName);
        }

        int i = 0;
        StringBuilder sb = new StringBuilder();
        for (String v : versions) {
            if (i > 2) {
                break;
            }

            int val = Integer.parseInt(v);
            sb.append(val);
            if (i < 2) {
                sb.append("-");
            }
            ++i;
        }

        return sb.toString();
    }

    /**
     * Buffers the file stream and always closes it; a missing file surfaces as the
     * FileNotFoundException from the FileInputStream constructor.
     */
    public static byte[] readFileBytes(@NonNull File file) throws IOException {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            return readStream(bis);
        } finally {
            closeQuietly(bis);
        }
    }

    /**
     * 格式: [p0:p1)，'[' 或 ']' 表示闭区间，否则为开区间
     * 验证: [p0 => version >= p0, (p0 => version > p0; p1] => version <= p1, p1) => version < p1
     * @param verSection 版本区间
     */
    public static boolean matchesVersionSection(@NonNull String version,
                                                @NonNull String verSection) {
        // Example "[5.0:6.0)" with version "5.3": the start is "5.0" closed, the end is "6.0"
        // open. 5.3 >= 5.0 and 5.3 < 6.0, so it matches. The first char of the start is always
        // dropped and only '[' or ']' makes it inclusive.
        boolean matched = false;
        // Exactly one colon is required; a section with none or with several colons is logged and
        // rejected.
        String[] sec = verSection.split(":");
        if (sec.length == 2 && !TextUtils.isEmpty(sec[0]) && !TextUtils.isEmpty(sec[1])) {
            boolean startE = isBracket(sec[0].charAt(0));
            String start = sec[0].substring(1);

            int len = sec[1].length();
            // A length of 1 means the end part holds only its closing mark and no version, so the
            // section is rejected.
            if (len <= 1) {
                Logger.d(TAG, "Error verSection: " + verSection);
                return false;
            }

            boolean endE = isBracket(sec[1].charAt(len - 1));
            String end = sec[1].substring(0, len - 1);
            if (checkLowerBound(version, startE, start) && checkUpperBound(version, endE, end)) {
                return true;
            }
        } else {
            Logger.d(TAG, "Error verSection: " + verSection);
        }

        return matched;
    }

    public static boolean matchesVersionRange(String version, String verRange) {
        // An empty range means no restriction and matches without touching the cache.
        if (TextUtils.isEmpty(verRange)) {
            return true;
        }

        {
            // The cache keeps only the last version checked per range string, so a different
            // version recomputes the result and replaces the entry.
            Pair<String, Boolean> item = versionRangeCache.get(verRange);
            if (item != null && Objects.equals(version, item.first)) {
                return item.second;
            }
        }

        // The full open range matches any version, so it is answered without parsing; the result
        // is not cached.
        if (TextUtils.equals("(-\u221e:+\u221e)", verRange)) {
            return true;
        }

        boolean matched = false;
        // Comma-separated sections are alternatives: the first matching section ends the loop, and
        // empty pieces such as those from ",," are skipped.
        for (String section : verRange.split(",")) {
            if (TextUtils.isEmpty(section)) {
                continue;
            }

            if (matchesVersionSection(version, section)) {
                matched = true;
                break;
            }
        }

        versionRangeCache.put(verRange, Pair.create(version, matched));
        return matched;
    }

    /**
     * A closed end means version <= end, checked as not (end < version); an open end means version
     * < end. For example, "6.0]" accepts "6.0" but "6.0)" does not.
     */
    private static boolean checkUpperBound(String version, boolean banbi, String end) {
        if (TextUtils.equals(VERSION_UPPER, end)) {
            return true;
        }

        if (banbi) {
            return !compareVersion(end, version, true);
        } else {
            return compareVersion(version, end, false);
        }
    }

    /**
     * A closed start means version >= start, checked as not (version < start); an open start means
     * start < version.
     */
    private static boolean checkLowerBound(String version, boolean banbi, String start) {
        if (TextUtils.equals(VERSION_LOWER, start)) {
            return true;
        }

        if (banbi) {
            return !compareVersion(version, start, true);
        } else {
            return compareVersion(start, version, false);
        }
    }

    /**
     * 比较version1和version2的大小，version1 < version2 时返回true
     * @param version1 待比较版本
     * @param version2 待比较版本
     * @param ver1NullIsBig 任一版本为空或无法解析时的返回值
     */
    public static boolean compareVersion(String version1, String version2, boolean ver1NullIsBig) {
        // An empty version1 counts as smaller than any non-empty version2.
        if (TextUtils.isEmpty(version1) && !TextUtils.isEmpty(version2)) {
            return true; // version1 is null
        }

        // If version2 is empty, the caller-chosen flag decides; the flag is also used for parts
        // that cannot be parsed.
        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            return ver1NullIsBig; // version2 is empty
        }

        if (TextUtils.equals(version1, version2)) {
            return false;
        }

        // Parts are compared numerically from the left and missing parts count as 0. So "1.2" vs
        // "1.2.0" returns false, and "1.10" vs "1.9" returns false because 10 > 9. A part parsing
        // to -1 returns the flag.
        String[] ver1s = version1.split("\\.");
        String[] ver2s = version2.split("\\.");

        // The string lengths are always at least the part counts, so every part is visited; the
        // extra iterations compare 0 with 0.
        int maxLen = Math.max(version1.length(), version2.length());
        for (int i = 0; i < maxLen; ++i) {
            int ver1val, ver2val;
            if (i < ver1s.length) {
                ver1val = NumberUtils.parseInt(ver1s[i], -1);
                if (ver1val == -1) {
                    return ver1NullIsBig;
                }
            } else {
                ver1val = 0;
            }

            if (i < ver2s.length) {
                ver2val = NumberUtils.parseInt(ver2s[i], -1);
                if (ver2val == -1) {
                    return ver1NullIsBig;
                }
            } else {
                ver2val = 0;
            }

            if (ver1val != ver2val) {
                return ver2val > ver1val;
            }
        }

        return false;
    }

    /**
     * Looks for an exact process-name match among the running processes reported to this app. Any
     * Throwable is logged and treated as not running.
     */
    public static boolean isProcessRunning(@NonNull String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            Logger.warn(TAG, "isProcessRunning processName is empty");
            return false;
        }

        try {
            ActivityManager am =
                    (ActivityManager) Foundation.instance().app().getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
                if (runningApps != null) {
                    for (ActivityManager.RunningAppProcessInfo proInfo : runningApps) {
                        if (proInfo != null && pkgName.equals(proInfo.processName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, "isProcessRunning exception", e);
        }

        return false;
    }

    /**
     * Expects X.509 (SubjectPublicKeyInfo) encoded RSA bytes; a bad encoding is logged and gives
     * null.
     */
    private static PublicKey restorePublicKey(byte[] keyBytes) {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            return publicKey;
        } catch (InvalidKeySpecException | NoSuchAlgorithmException ex) {
            Logger.d(TAG, "restorePublicKey fails. msg: " + ex.getMessage());
        }

        return null;
    }

    /**
     * Deletes every regular file in the directory whose name contains the tag. It returns the
     * result of the last deletion tried, and false when the path is not a directory, listing fails
     * or nothing matches.
     */
    public static boolean verifyTempFiles(String dirname, String tag) {
        File file = new File(dirname);
        if (file.exists() && file.isDirectory()) {
            boolean res = false;
            String[] tempList = file.list();
            if (tempList == null) {
                return false;
            }

            Logger.i(TAG, "tempList size is: " + tempList.length);
            for (String f : tempList) {
                Logger.i(TAG, "file in tempList is: " + f);
                if (f.contains(tag)) {
                    file = new File(dirname, f);
                    if (file.exists() && file.isFile()) {
                        res = StorageHelper.deleteFile(file, "BS");
                    }
                }
            }
            return res;
        } else {
            return false;
        }
    }

    /**
     * The key string is Base64 decoded and restored as an RSA public key, then used in decrypt
     * mode with PKCS#1 padding. Any failure, including bad key text, yields null.
     */
    public static byte[] rsaDecrypt(byte[] raw, String publicKeyStr) {
        if (raw == null) {
            return null;
        }

        byte[] pubKey = decodeBase64(publicKeyStr);
        if (pubKey == null) {
            return null;
        }

        PublicKey key = restorePublicKey(pubKey);
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(raw);
        } catch (Exception ex) {
            Logger.d(TAG, "RSADecrypt fail. " + ex.getMessage());
        }

        return null;
    }

    /**
     * The bytes are decoded with the platform default charset and parsed as JSON into a
     * ConfigBean. The bean's own configs map is returned, and an immutable empty map is returned
     * on null input, a failed parse or missing configs.
     */
    @NonNull
    public static Map<String, FullValue> parseConfigMap(byte[] configs) {
        if (configs == null) {
            return Collections.emptyMap();
        }

        ConfigBean configBean = GsonUtil.fromJsonClass(new String(configs), ConfigBean.class);
        if (configBean != null && configBean.configs != null) {
            return configBean.configs;
        }

        return Collections.emptyMap();
    }

    @NonNull
    public static ConcurrentHashMap<String, FullValue> parseConcurrentConfigs(byte[] configs) {
        // ConcurrentHashMap accepts no null keys or values, so such an entry in the parsed map
        // makes this copy throw NullPointerException.
        return new ConcurrentHashMap<>(parseConfigMap(configs));
    }

    /**
     * SHA256withRSA over the whole data array; false when either Base64 string fails to decode,
     * the signature does not match or any exception is thrown.
     */
    static boolean verifySign(byte[] data, String base64Sign, String base64PublicKey) {
        try {
            Signature signature = Signature.getInstance("SHA256WithRSA");
            byte[] keyBytes = decodeBase64(base64PublicKey);
            byte[] signBytes = decodeBase64(base64Sign);
            if (keyBytes != null && signBytes != null) {
                PublicKey key = restorePublicKey(keyBytes);
                signature.initVerify(key);
                signature.update(data);
                return signature.verify(signBytes);
            }
        } catch (Exception ex) {
            Logger.d(TAG, "verifySign fail: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Shared decrypt path for both padding names: CBC with the given key and IV, returning null
     * and logging on any failure such as a wrong key length or bad padding.
     */
    @Nullable
    private static byte[] aesDecryptWithTransformation(byte[] data, Key key, IvParameterSpec iv, @NonNull String transformation) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return cipher.doFinal(data);
        } catch (Exception ex) {
            Logger.d(TAG, "AESDecrypt fail. " + ex.getMessage());
        }

        return null;
    }

    /**
     * Decrypt counterpart of aesEncrypt, using the same transformation name.
     */
    @Nullable
    public static byte[] aesDecrypt(byte[] data, Key key, IvParameterSpec iv) {
        return aesDecryptWithTransformation(data, key, iv, AES_PKCS7_TRANSFORMATION);
    }

    /**
     * Encrypts with the same transformation as aesDecrypt, so output from this can be read back by
     * aesDecrypt with the same key and IV.
     */
    @Nullable
    static byte[] aesEncrypt(byte[] data, Key key, IvParameterSpec iv) {
        try {
            Cipher cipher = Cipher.getInstance(AES_PKCS7_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(data);
        } catch (Exception ex) {
            Logger.d(TAG, "AESDecrypt fail. " + ex.getMessage());
        }
        return null;
    }

    /**
     * Runs from the finally in safelyWriteToFile. After a successful rename the temp path no
     * longer exists, so only a temp file left by a failure is deleted and logged.
     */
    private static void deleteTempFile(File tmpFile) {
        if (tmpFile == null) {
            return;
        }

        if (!tmpFile.exists() || !tmpFile.isFile()) {
            return;
        }

        boolean deleted = StorageHelper.deleteFile(tmpFile, "BS");
        Logger.i(TAG, "write file fail, delete temp file: " + deleted);
    }

    /**
     * Writes the bytes to a temp file in the target directory, syncs it to disk, then renames it
     * onto the target name. The target file is only changed by that rename, and failure to create
     * the temp file or to rename throws IOException.
     */
    public static void safelyWriteToFile(byte[] configData, String configDir,
            String configFileName) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        File saveFile = new File(configDir, configFileName);
        // The timestamp suffix separates the temp name from the target; createNewFile returns
        // false if that exact name already exists, which aborts the write.
        final File tempFile = new File(configDir, configFileName + ".temp-" + System.currentTimeMillis());
        try {
            if (!tempFile.createNewFile()) {
                throw new IOException("safelyWriteToFile: create temp file fails");
            }

            inputStream = new BufferedInputStream(new ByteArrayInputStream(configData));
            outputStream = new FileOutputStream(tempFile);
            // writeTo
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            // Flush then sync the descriptor so the bytes are on disk before the rename makes them
            // visible under the config name.
            outputStream.flush();
            ((FileOutputStream )outputStream).getFD().sync();

            // File.length gives 0 for a target that does not exist yet, so a first write logs 0 as
            // the old size.
            Logger.printf(TAG, "LocalConfigFile changes from %s to %s", saveFile.length(), tempFile.length());
            // rename temp file => config file
            if (!tempFile.renameTo(saveFile)) {
                throw new IOException("tempFile rename fail");
            }

        } finally {
            // Runs on both success and failure, so a failed write does not leave its temp file
            // behind.
            deleteTempFile(tempFile);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * Per-version key, e.g. version "6.12.3" gives "KEY_AB_UPGRADED_FOR_APP_VER_6.12.3".
     */
    public static String abVersionKey() {
        String versionName = Foundation.instance().appTools().versionName();
        return new StringBuilder(28 + versionName.length())
            .append(KEY_AB_UPGRADED_FOR_APP_VER)
            .append('_')
            .append(versionName)
            .toString();
    }

    /**
     * Concatenates up to the first three numeric parts, adding a leading zero to values below 10:
     * "6.12.3" gives "061203" and "10.2.15" gives "100215". A part of 100 or more takes three
     * digits, and a non-numeric part throws NumberFormatException.
     */
    @NonNull
    public static String paddedVersion() {
        if (!TextUtils.isEmpty(paddedVersionCache)) {
            return paddedVersionCache;
        }

        String versionName = Foundation.instance().appTools().versionName();
        String[] versions = versionName.split("\\.");

        if (versions.length > 3) {
            Logger.d(TAG, "versionName not Valid. " + versionName);
        }

        int i = 0;
        StringBuilder sb = new StringBuilder();
        for (String v : versions) {
            if (i > 2) {
                break;
            }

            int val = Integer.parseInt(v);
            if (val < 10) {
                sb.append("0");
            }

            sb.append(val);
            ++i;
        }

        return paddedVersionCache = sb.toString();
    }

    /**
     * Uses the fixed key and IV below; null on any cipher failure.
     */
    @Nullable
    public static byte[] encryptWithDefaultKey(byte[] data) {
        return aesEncrypt(data, defaultAesKey, defaultAesIv);
    }

    /**
     * Same key and IV as decryptWithDefaultKey but with the PKCS5Padding transformation name.
     */
    @Nullable
    public static byte[] decryptWithPkcs5Default(byte[] data) {
        return aesDecryptWithTransformation(data, defaultAesKey, defaultAesIv, AES_PKCS5_TRANSFORMATION);
    }

    @Nullable
    public static byte[] decryptWithDefaultKey(byte[] data) {
        return aesDecrypt(data, defaultAesKey, defaultAesIv);
    }

    /**
     * Built once at class initialisation from a constant and shared by all default-key helpers.
     */
    private static final Key defaultAesKey = new SecretKeySpec(Base64.decode("X2EaaS0xx00teFeqi5X4Nw==", Base64.DEFAULT), "AES");
    /**
     * Fixed 16-byte IV matching the AES block size; also used by aesDecryptWithKeyBytes with
     * caller-supplied keys.
     */
    private static final IvParameterSpec defaultAesIv = new IvParameterSpec(
            new byte[]{0x21, 0x33, 0x44, 0x11, 0x42, 0x55, 0x77, 0x62, 0x01, 0x59, 0x31, 0x63, 0x16, 0x52, 0x49, 0x75});

    @Nullable
    static byte[] aesDecryptWithKeyBytes(byte[] encData, byte[] keyBytes) {
        // Null data gives null. SecretKeySpec throws IllegalArgumentException for null or empty
        // key bytes, while a key of the wrong length only fails at cipher init, which aesDecrypt
        // turns into null.
        return encData != null ? aesDecrypt(encData, new SecretKeySpec(keyBytes, "AES"), defaultAesIv) : null;
    }

    @Nullable
    public static byte[] decodeBase64(String str) {
        // Okio returns null for text that is not valid Base64, and that null is passed through to
        // callers.
        ByteString bs = ByteString.decodeBase64(str);
        return bs == null ? null : bs.toByteArray();
    }

    /**
     * 找出两份配置中当前值不同的key
     */
    public static Set<String> findChangedConfigKeys(@NonNull Map<String, FullValue> a,
                                                    @NonNull Map<String, FullValue> b) {
        // The union of both key sets is checked, so keys added or removed are caught. A key
        // missing on one side and a key with a null current value both read as null and are not
        // reported as changed.
        Set<String> changedKeys = new HashSet<>(a.keySet());
        changedKeys.addAll(b.keySet());
        Set<String> validKeys = new HashSet<>();
        for (String key : changedKeys) {
            FullValue aVal = a.get(key);
            String aStr = aVal == null ? null : aVal.getCurVal();

            FullValue bVal = b.get(key);
            String bStr = bVal == null ? null : bVal.getCurVal();

            if (!Objects.equals(aStr, bStr)) {
                validKeys.add(key);
                // The logged value comes from b, so b is treated as the newer config.
                Logger.printf(TAG_CUP, "config updates. key %s, value: %s", key, bStr);
            }
        }

        return validKeys;
    }
}
