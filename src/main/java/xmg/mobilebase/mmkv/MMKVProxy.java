/*
 * Wraps an MMKV store behind the MMKVPreferences interface so that callers get
 * SharedPreferences-style reads and writes in which every call into MMKV sits in a try block
 * catching any Throwable. A caught failure is reported to an optional ErrorCallback together with
 * the ModuleInfo and a fixed numeric code, and the method falls back to a default, an empty value,
 * false or -1. A writable flag gates the put methods and encodeStringWithCode. An optional
 * EditorCallback hears string and string-set writes and every coded string read or write, and an
 * optional TimerTracker receives elapsed times for two reads. The flag and all three listeners are
 * plain fields read on each call, so a setter takes effect from the next operation.
 */
package xmg.mobilebase.mmkv;

import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVDataWithCode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import log.Logger;
import xmg.mobilebase.putils.NullSafeUtils;

/**
 * 代理MMKV接口，
 * 1、支持增加数据写入记录修改
 * 2、重写writable, 禁止数据写入
 */
class MMKVProxy implements MMKVPreferences {

    private static final String TAG = "MMKVProxy";

    /**
     * Passed to every callback and embedded in log lines, so each report says which store it came
     * from; its toString is called inside the catch blocks of the coded string methods.
     */
    @NonNull
    private ModuleInfo moduleInfo;

    /**
     * The wrapped store that every operation delegates to; the proxy keeps no data of its own.
     */
    private MMKV mmkv;

    /**
     * Only the put methods and encodeStringWithCode check this flag. remove and clear still write
     * while it is false.
     */
    private boolean writable = true;

    /**
     * When null, failures are swallowed and only the fallback value shows that something went
     * wrong.
     */
    @Nullable
    private ErrorCallback errorCallback;

    /**
     * Only string and string-set puts and the two coded string methods notify this listener; the
     * boolean, float, int and long puts never do.
     */
    @Nullable
    private EditorCallback dataListener;


    /**
     * Only getBoolean and the one-argument getString report timings here.
     */
    @Nullable
    private TimerTracker monitor;


    public MMKVProxy(MMKV mmkv, @NonNull ModuleInfo moduleInfo) {
        this.mmkv = mmkv;
        this.moduleInfo = moduleInfo;
    }

    /**
     * Called before the write is attempted, so the listener sees the value even if the write then
     * fails.
     */
    private void notifyPutString(@NonNull String key, @Nullable String newValue) {
        if (dataListener != null) {
            dataListener.onPutString(moduleInfo, key, newValue);
        }
    }

    private void notifyPutStringSet(@NonNull String key, @Nullable Set<String> newValues) {
        if (dataListener != null) {
            dataListener.onPutStringSet(moduleInfo, key, newValues);
        }
    }

    /**
     * Returns nothing, so a failure is visible only through the error callback with code 270.
     */
    @Override
    public void apply() {
        try {
            mmkv.apply();
        } catch (Throwable e) {
            if (errorCallback != null) {
                errorCallback.onError(moduleInfo, e, 270, null);
            }
        }

    }

    /**
     * Not gated by writable, so it empties the store even while puts are refused; returns this so
     * chained calls continue after a failure.
     */
    @Override
    public SharedPreferences.Editor clear() {
        try {
            mmkv.clear();
        } catch (Throwable e) {
            if (errorCallback != null) {
                errorCallback.onError(moduleInfo, e, 230, null);
            }
        }
        return this;
    }

    /**
     * Returns false both when MMKV reports failure and when it throws; only the callback tells the
     * two apart.
     */
    @Override
    public boolean commit() {
        try {
            return mmkv.commit();
        } catch (Throwable e) {
            if (errorCallback != null) {
                errorCallback.onError(moduleInfo, e, 260, null);
            }
            return false;
        }
    }

    @Override
    public boolean contains(String key) {
        // A thrown error leaves this false, so to the caller a failure looks the same as an absent
        // key.
        boolean result = false;
        try {
            result = mmkv.contains(key);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 240, info);
            }
        }
        return result;
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public MMKVDataWithCode decodeStringWithCode(@NonNull String key, @Nullable String defaultValue) {
        MMKVDataWithCode data;
        try {
            // A null result from MMKV is replaced with an empty MMKVDataWithCode so the method can
            // keep its @NonNull contract.
            data = mmkv.decodeStringWithCode(key, defaultValue);
            if (data == null) {
                data = new MMKVDataWithCode();
            }
        } catch (Throwable e) {
            try {
                // The log call is guarded separately: if building or writing the message throws,
                // the listener still gets an empty result and then the logging error is rethrown
                // to the caller.
                Logger.d("MMKVProxy", "moduleInfo : " + moduleInfo.toString() + " key : " + key + " decodeStringWithCode");
            } catch (Throwable ee) {
                MMKVDataWithCode dataWithCode = new MMKVDataWithCode();
                if (dataListener != null) {
                    dataListener.onDecodeString(moduleInfo, dataWithCode);
                }
                throw ee;
            }
            // After a logged failure the caller and listener receive the same fresh empty object,
            // not the value MMKV would have produced.
            data = new MMKVDataWithCode();
            if (dataListener != null) {
                dataListener.onDecodeString(moduleInfo, data);
            }

            return data;
        }
        // On the normal path the listener is told after the read, with the exact object returned
        // to the caller.
        if (dataListener != null) {
            dataListener.onDecodeString(moduleInfo, data);
        }

        return data;
    }

    @Override
    public SharedPreferences.Editor edit() {
        try {
            // The result of mmkv.edit is ignored; returning this routes later put calls through
            // the proxy's writable check and callbacks.
            mmkv.edit();
        } catch (Throwable e) {
            if (errorCallback != null) {
                errorCallback.onError(moduleInfo, e, 250, null);
            }
        }
        return this;
    }

    /**
     * @inheritDoc
     */
    @NonNull
    @Override
    public MMKVDataWithCode encodeStringWithCode(@NonNull String key, @Nullable String value) {
        MMKVDataWithCode data;
        try {
            // When not writable, MMKV is not touched at all; the null then becomes an empty result
            // below, and the listener is still notified of it.
            data = writable ? mmkv.encodeStringWithCode(key, value) : null;
            if (data == null) {
                data = new MMKVDataWithCode();
            }
        } catch (Throwable e) {
            try {
                Logger.d("MMKVProxy", "moduleInfo : " + moduleInfo.toString() + " key : " + key + " encodeStringWithCode");
            } catch (Throwable ee) {
                MMKVDataWithCode dataWithCode = new MMKVDataWithCode();
                if (dataListener != null) {
                    dataListener.onEncodeString(moduleInfo, dataWithCode);
                }
                throw ee;
            }
            data = new MMKVDataWithCode();
            if (dataListener != null) {
                dataListener.onEncodeString(moduleInfo, data);
            }

            return data;
        }
        if (dataListener != null) {
            dataListener.onEncodeString(moduleInfo, data);
        }

        return data;
    }

    @NonNull
    @Override
    public Map<String, ?> getAll() {
        // Built up front so that debug builds throw it and release builds report it with code 280
        // and return an empty map.
        UnsupportedOperationException e = new UnsupportedOperationException("getAll Not implement in MMKV");
        if (MMKVCompat.DEBUG) {
            throw e;
        }

        if (errorCallback != null) {
            errorCallback.onError(moduleInfo, e, 280, null);
        }
        return new HashMap<>();
    }

    @Override
    public String[] getAllKeys() {
        try {
            // An empty array, not null, is returned on failure, so callers can iterate without a
            // check.
            return mmkv.allKeys();
        } catch (Throwable e) {
            if (errorCallback != null) {
                errorCallback.onError(moduleInfo, e, 360, null);
            }
        }
        return new String[0];
    }

    @Override
    public boolean getBoolean(@NonNull String key, boolean defValue) {
        boolean ret;
        try {
            // Timing covers only the decode; if decodeBool throws, nothing is tracked and the
            // timestamps are discarded.
            long start = SystemClock.elapsedRealtime();
            ret = mmkv.decodeBool(key, defValue);
            long end = SystemClock.elapsedRealtime();
            if (monitor != null) {
                monitor.track(moduleInfo, 3, end - start, null);
            }
            return ret;
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 200, info);
            }
            // On failure the caller's default comes back, the same value MMKV would give for a
            // missing key.
            ret = defValue;
        }
        return ret;
    }

    @Override
    public float getFloat(@NonNull String key, float defValue) {
        float ret;
        try {
            ret = mmkv.decodeFloat(key, defValue);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 200, info);
            }
            ret = defValue;
        }
        return ret;
    }

    @Override
    public int getInt(@NonNull String key, int defValue) {
        int ret;
        try {
            ret = mmkv.decodeInt(key, defValue);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 200, info);
            }
            ret = defValue;
        }
        return ret;
    }

    /**
     * With no default supplied, a failure yields 0L.
     */
    @Override
    public long getLong(@NonNull String key)   {
        long ret;
        try {
            ret = mmkv.decodeLong(key);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 200, info);
            }
            ret = 0L;
        }
        return ret;
    }

    @Override
    public long getLong(@NonNull String key, long defValue) {
        long ret;
        try {
            ret = mmkv.decodeLong(key, defValue);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 200, info);
            }
            ret = defValue;
        }
        return ret;
    }

    @NonNull
    @Override
    public String getString(@NonNull String key) {
        String ret;
        try {
            long start = SystemClock.elapsedRealtime();
            // The timed span includes the NullSafeUtils.nullToEmpty call; the catch path returns
            // the empty string.
            ret = NullSafeUtils.nullToEmpty(mmkv.decodeString(key));
            long end = SystemClock.elapsedRealtime();
            if (monitor != null) {
                monitor.track(moduleInfo, 2, end - start, null);
            }
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 200, info);
            }
            ret = "";
        }
        return ret;
    }

    @NonNull
    @Override
    public String getString(@NonNull String key, @Nullable String defValue) {
        String ret;
        try {
            ret = NullSafeUtils.nullToEmpty(mmkv.decodeString(key, defValue));
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 200, info);
            }
            // The fallback runs defValue through the same helper as the success path, so both
            // paths hand back a value shaped the same way.
            ret = NullSafeUtils.nullToEmpty(defValue);
        }
        return ret;
    }

    @NonNull
    @Override
    public Set<String> getStringSet(@NonNull String key, @Nullable Set<String> defValues) {
        Set<String> ret;
        try {
            // Like the other getters, a failure returns the caller's defValues, here passed
            // through nullToEmptySet.
            ret = NullSafeUtils.nullToEmptySet(mmkv.decodeStringSet( key, defValues));
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 200, info);
            }
            ret = NullSafeUtils.nullToEmptySet(defValues);
        }
        return ret;
    }


    @Override
    public SharedPreferences.Editor putBoolean(@NonNull String key, boolean value) {
        // A refused write returns silently: no log, no callback and no listener notice, unlike
        // putString, which logs.
        if (!writable) return this;
        try {
            mmkv.putBoolean(key, value);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 2101, info);
            }
        }

        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(@NonNull String key, float value)   {
        if (!writable) return this;
        try {
            mmkv.putFloat(key, value);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 2101, info);
            }
        }

        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(@NonNull String key, int value)   {
        if (!writable) return this;
        try {
            mmkv.putInt(key, value);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 2101, info);
            }
        }

        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(@NonNull String key, long value)   {
        if (!writable) return this;
        try {
            mmkv.putLong(key, value);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 2101, info);
            }
        }

        return this;
    }

    @Override
    public SharedPreferences.Editor putString(@NonNull String key, @Nullable String value)   {
        if (!writable) {
            Logger.d(TAG, "moduleInfo :" + moduleInfo.toString() + " putSting forbid");
            return this;
        }

        // The listener is notified before encoding, so it hears the attempt even if MMKV then
        // rejects or throws.
        notifyPutString(key, value);
        try {
            // A false return from encode is reported as code 2102 with a null throwable, distinct
            // from 2101 used when encode throws.
            if (!mmkv.encode(key, value)) {
                if(errorCallback != null) {
                    Map<String, String> info = new HashMap<>();
                    info.put("key", key);
                    errorCallback.onError(moduleInfo, null, 2102, info);
                }
            }
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 2101, info);
            }
        }

        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(@NonNull String key, @Nullable Set<String> values)   {
        if (!writable) return this;
        // Notified after the writable check, so refused writes are not reported to the listener.
        notifyPutStringSet(key, values);
        try {
            mmkv.putStringSet(key, values);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 2101, info);
            }
        }

        return this;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Debug builds throw at once; release builds report code 280 and register nothing, so the
        // listener is never called.
        UnsupportedOperationException e = new UnsupportedOperationException("registerOnSharedPreferenceChangeListener Not implement in MMKV");
        if (MMKVCompat.DEBUG) {
            throw e;
        }

        if (errorCallback != null) {
            errorCallback.onError(moduleInfo, e, 280, null);
        }
    }

    @Override
    public SharedPreferences.Editor remove(@NonNull String key)   {
        try {
            mmkv.remove(key);
        } catch (Throwable e) {
            if (errorCallback != null) {
                Map<String, String> info = new HashMap<>();
                info.put("key", key);
                errorCallback.onError(moduleInfo, e, 220, info);
            }
        }
        return this;
    }

    @Override
    public long totalSize() {
        // Starts at -1, the value returned when totalSize throws, which no real size can take.
        long s = -1;
        try {
            s = mmkv.totalSize();
        } catch (Throwable e) {
            if (errorCallback != null) {
                errorCallback.onError(moduleInfo, e, 310, null);
            }
        }
        return s;
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Mirrors the register method: throws in debug, otherwise reports code 280 and does
        // nothing.
        UnsupportedOperationException e = new UnsupportedOperationException("unregisterOnSharedPreferenceChangeListener Not implement in MMKV");
        if (MMKVCompat.DEBUG) {
            throw e;
        }

        if (errorCallback != null) {
            errorCallback.onError(moduleInfo, e, 280, null);
        }
    }

    /**
     * Affects only puts and encodeStringWithCode; reads, remove and clear behave the same either
     * way.
     */
    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    /**
     * Passing null turns off error reporting; fallbacks still apply.
     */
    public void setErrorCallback(@Nullable ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * Passing null stops both write notifications and coded string callbacks.
     */
    public void setDataListener(@Nullable EditorCallback dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * Passing null stops timing reports; the elapsed times are still measured but dropped.
     */
    public void setMonitor(@Nullable TimerTracker timerTracker) {
        this.monitor = timerTracker;
    }

}
