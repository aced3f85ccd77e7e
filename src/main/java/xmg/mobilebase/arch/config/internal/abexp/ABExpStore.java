/*
 * Stores AB experiment entries for a BaseStore by parsing each raw JSON value into an ABExpEntry.
 * For entries marked as encrypted, it decodes the item value from Base64 and AES-decrypts it with
 * a fixed key and IV. The constructor sets the base class's flag and time keys, a private data
 * directory and JSON file, and a file lock helper, and createSupplier points the base store at a
 * cached key-value store. createValue returns suppliers of the parsed entry, falling back to one
 * shared empty entry that isDefaultEntry recognizes by identity. The remaining overrides forward
 * load, write and error events for this store's name to the record and error helpers.
 */
package xmg.mobilebase.arch.config.internal.abexp;

import android.app.XmgActivityThread;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import app.remoteconfig.BaseStore;

import app.config5.ConfigErrorReporter;
import app.config5.KeyValueStore;

import remoteconfig.FileLockHelper;
import remoteconfig.GsonUtil;

import remoteconfig2.ConfigUtils;
import remoteconfig2.RemoteConfigSwitches;

import java.io.File;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import log.Logger;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.ConfigState;
import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.MMKVFileErrorHelper;
import xmg.mobilebase.arch.config.internal.MMKVWriteReadRecord;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Objects;

public class ABExpStore extends BaseStore<ABExpPairs.ABExpEntry> {

    /**
     * Key and IV are fixed class-level values that decryptValue uses for every encrypted entry.
     */
    private static Key aesKey= new SecretKeySpec(android.util.Base64.decode("aW7mhFs5fgCKkAkuJGwnbm==", Base64.DEFAULT), "AES");
    private static final IvParameterSpec aesIv = new IvParameterSpec(new byte[]{0x21, 0x33, 0x44, 0x11, 0x42, 0x55, 0x77, 0x62, 0x01, 0x59, 0x31, 0x63, 0x16, 0x52, 0x49, 0x75});

    /**
     * Holds each key that has already been retried after a decrypt failure, so that each key gets
     * at most one retry.
     */
    private Map<String, Boolean> retriedKeys = new ConcurrentHashMap<>();
    /**
     * One shared fallback entry with an empty list; isDefaultEntry tests its identity, so it must
     * not be swapped for an equal copy.
     */
    private ABExpPairs.ABExpEntry emptyEntry;

    public ABExpStore() {
        this.migrateFlagKey = "ab_exp_update_flag";
        this.updateTimeKey = "ab_exp_update_time";
        this.isAb = false;
        // Starts from the value saved under the same key as updateTimeKey, or an empty string when
        // none is stored.
        this.lastUpdateTime = ConfigInitializer.getDelegateSupplier().get("ab_exp_update_time", "");
        this.emptyEntry = new ABExpPairs.ABExpEntry(new ArrayList<String>());
        this.dataDir = XmgActivityThread.getApplication().getDir("mango", Context.MODE_PRIVATE);
        this.dataFile = new File(this.dataDir, "raw_exp_ab_data.json");
        this.lockHelper = new FileLockHelper("exp_net_update_lock_prefix");
    }

    /**
     * Each step that yields null throws an exception naming that step, so callers see whether the
     * input, the Base64 decode or the AES decrypt failed; the catch only rethrows.
     */
    private String decryptValue(String requestData) throws Exception {
        String expValue;
        try {
            if (requestData != null) {
                byte[] decodeBytes = ConfigUtils.decodeBase64(requestData);
                if (decodeBytes != null) {
                    byte[] decryptData = ConfigUtils.aesDecrypt(decodeBytes, aesKey, aesIv);
                    if (decryptData != null) {
                        // The decrypted bytes are turned into text with the platform default
                        // charset.
                        expValue = new String(decryptData);
                        return expValue;
                    } else {
                        Logger.warn("RemoteConfig.ABExpNewStore", "decryptData is null");
                        throw new Exception("decryptData is null");
                    }
                } else {
                    Logger.warn("RemoteConfig.ABExpNewStore", "decodeValue is null");
                    throw new Exception("decodeValue is null");
                }
            } else {
                Logger.warn("RemoteConfig.ABExpNewStore", "decryptExpInfo value is null");
                throw new Exception("decryptExpInfo value is null");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public Supplier<KeyValueStore> createSupplier() {
        return RemoteConfig.getProvider().getCachedStore("mango_ab_exp", true);
    }

    @Override
    public Supplier<ABExpPairs.ABExpEntry> createValue(String key, final String rawValue) {
        // A missing raw value gives a supplier of the empty entry, with no parsing.
        if (rawValue == null) {
            Logger.warn("RemoteConfig.ABExpNewStore", "parse entity is null");
            return () -> defaultEntry();
        }
        ABExpPairs.ABExpEntry abExpEntry = GsonUtil.fromJsonClass(rawValue, ABExpPairs.ABExpEntry.class);
        // Entries that fail to parse, have no item, or have an item whose encrypt flag is not 1
        // are served as parsed, and a failed parse is replaced by the empty entry.
        if (abExpEntry == null || abExpEntry.item == null || abExpEntry.item.encrypt != 1) {
            final ABExpPairs.ABExpEntry entry = Objects.nullToDefault(abExpEntry, this.emptyEntry);
            return () -> {
                return returnEntry(entry);
            };
        } else {
            try {
                // With the encryption switch on, the value is decrypted in place; with it off, the
                // value and tag are cleared and ABExpWorker is notified, so the ciphertext is not
                // served.
                if (RemoteConfigSwitches.isExpValueEncrypt()) {
                    String decodeValue = decryptValue(abExpEntry.item.value);
                    Logger.infoFormat("RemoteConfig.ABExpNewStore", "key is: %s, parse decryptValue is: %s", key, decodeValue);
                    abExpEntry.item.value = decodeValue;
                } else {
                    abExpEntry.item.value = null;
                    abExpEntry.item.tag = null;
                    ABExpWorker.onExpEncryptDisabled();
                    //降级时数据清除
                }
            } catch (Throwable th) {
                Logger.e("RemoteConfig.ABExpNewStore", "parse exception: ", th);
                // 每个key只重试一次解密
                if (key != null && !Boolean.TRUE.equals(this.retriedKeys.get(key))) {
                    this.retriedKeys.put(key, true);
                    Logger.i("RemoteConfig.ABExpNewStore", "retry decrypt key: " + key);
                    return createValue(key, rawValue);
                }
                // Once the retry is spent, value and tag are cleared, and the stack trace and raw
                // entity are reported with the parse-failed error code.
                abExpEntry.item.value = null;
                abExpEntry.item.tag = null;
                Map<String, String> params = new HashMap<>();
                params.put("exp_decrypt_error", Log.getStackTraceString(th));
                params.put("exp_entity", rawValue);
                ConfigErrorReporter.reportError(ErrorCode.ExpParseFailed.code, "exp decrypt failed", "", params);
            }
            // abExpEntry cannot be null on this branch, so the entry served here is the parsed one
            // and not the empty fallback.
            final ABExpPairs.ABExpEntry entry = Objects.nullToDefault(abExpEntry, this.emptyEntry);
            return () -> {
                return returnDefaultEntry(entry);
            };
        }
    }

    private ABExpPairs.ABExpEntry defaultEntry() {
        return this.emptyEntry;
    }

    private static ABExpPairs.ABExpEntry returnEntry(ABExpPairs.ABExpEntry entry) {
        return entry;
    }

    private static ABExpPairs.ABExpEntry returnDefaultEntry(ABExpPairs.ABExpEntry entry) {
        return entry;
    }

    /**
     * Compares identity, so only the shared emptyEntry counts, not a parsed entry whose list
     * happens to be empty.
     */
    public boolean isDefaultEntry(ABExpPairs.ABExpEntry entry) {
        return entry == emptyEntry;
    }

    @Override
    public long getLocalTime() {
        return RemoteConfig.getInstance().getCacheTime();
    }

    @Override
    public boolean isDiskOnly() {
        // True while an error is recorded for this store's name; onSizeMatched removes that
        // record.
        return MMKVFileErrorHelper.getInstance().hasErrorInfo("mango_ab_exp");
    }

    @Override
    public void onSizeMatched() {
        MMKVFileErrorHelper.getInstance().removeErrorInfo("mango_ab_exp");
    }

    @Override
    public void logLoadMessage(String msg) {
        MMKVWriteReadRecord.reportLoadDataFailure("mango_ab_exp", msg);
    }

    @Override
    public void notifyLoadResult(boolean success, String msg, boolean isUpdate, boolean fileEmpty) {
        MMKVWriteReadRecord.reportLoadDataStatus("mango_ab_exp", success, msg, isUpdate, fileEmpty);
    }

    @Override
    public void recordError(String error) {
        MMKVWriteReadRecord.reportSaveFileFailed("mango_ab_exp", error);
    }

    @Override
    public void reportErrorCode(int code) {
        MMKVFileErrorHelper.getInstance().updateErrorInfo("mango_ab_exp", code);
    }

    @Override
    public void updateState(boolean hasInit, boolean isLoaded, boolean hasFile) {
        MMKVWriteReadRecord.updateReadRecord("mango_ab_exp", hasInit, isLoaded, hasFile);
    }

    @Override
    public void checkWriteResult(ConfigState state, boolean isRetry) {
        MMKVWriteReadRecord.updateWriteRecord("mango_ab_exp", state, isRetry);
    }

    /**
     * Reports the error codes and then a write event, both under the same store name.
     */
    @Override
    public void reportErrorCodes(Set<String> errorSet) {
        MMKVWriteReadRecord.reportWriteErrorCodes("mango_ab_exp", errorSet);
        MMKVWriteReadRecord.reportWrite("mango_ab_exp");
    }
}
