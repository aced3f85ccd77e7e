/*
 * Gives Dart a key-value store over one method channel, backed by KvStore instances from
 * KvStoreProvider. onMethodCall first tries the bulk gray-flag write, then the bulk read; both use
 * a store named per bizId. Other calls run typed get, put, remove and contains operations on the
 * store of the given moduleId. Each path answers with a success value (a default, null or false)
 * and never with error. Writing or removing userPersistKey also updates AccountManager.
 */
package com.melvetor.bg.flutterplugin;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.utils.MethodCallParser;

import app.auth.AccountManager;
import app.channel.TmsChannel;
import app.debug.KvStore;
import app.storage2.StoreStatus;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.convert.BoolIntParser;

/**
 * Holds no fields; all state lives in the KvStore instances it opens.
 */
public class FlutterKeyStorePlugin implements MethodChannel.MethodCallHandler {

    private boolean handleReadGrays(MethodCall call, MethodChannel.Result result) {
        if ("readGraysFromMmkv".equalsIgnoreCase(call.method)) {
            // A missing or non-positive bizId answers an empty map.
            long bizId = MethodCallParser.getLongArgument(call, "bizId", 0L);
            Map<String, Object> map = new HashMap<>();
            if (bizId > 0) {
                // Same naming as in handleWriteGrays, so reads see written flags; for example
                // bizId 42 uses "grays_map_42".
                KvStore kvStore = ModuleApi.getApi(KvStoreProvider.class).custom(new StoreStatus() {
                    @Override
                    public boolean isAvailable() {
                        return true;
                    }

                    @Override
                    public String getName() {
                        return "grays_map_" + bizId;
                    }
                });

                String[] keys = kvStore.getAllKeys();
                if (keys != null) {
                    for (String key : keys) {
                        // Every stored key is read back as a boolean, with no default passed.
                        map.put(key, kvStore.getBoolean(key));
                    }
                }
            }
            Log.info("FlutterKeyStorePlugin", "readGraysFromMmkv,bizId=%s, graysSize=%s", bizId, map.size());
            result.success(map);
            return true;
        }
        return false;
    }

    public static void register(BinaryMessenger messenger) {
        if (messenger == null) return;
        // A new handler instance is made for each messenger.
        MethodChannel mMethodChannel = new MethodChannel(messenger, "com.xunmeng.tms/flutter_key_store");
        mMethodChannel.setMethodCallHandler(new FlutterKeyStorePlugin());
    }

    private boolean handleWriteGrays(MethodCall call, MethodChannel.Result result) {
        if ("writeGraysToMmkv".equalsIgnoreCase(call.method)) {
            long bizId = MethodCallParser.getLongArgument(call, "bizId", 0L);
            Map<String, Boolean> grayMap = (Map<String, Boolean>) call.argument("grayMap");
            // Even when nothing is written, for a bad bizId or a missing grayMap, the reply is
            // still true.
            if (bizId > 0 && grayMap != null) {
                Log.info("FlutterKeyStorePlugin", "writeGraysToMmkv, bizId=%s,graysSize=%s", bizId, grayMap.size());
                KvStore kvStore = ModuleApi.getApi(KvStoreProvider.class).custom(new StoreStatus() {
                    @Override
                    public boolean isAvailable() {
                        return true;
                    }

                    @Override
                    public String getName() {
                        return "grays_map_" + bizId;
                    }
                });

                for (Map.Entry<String, Boolean> entry : grayMap.entrySet()) {
                    // Null keys or values are skipped. Only puts happen, so stored keys missing
                    // from grayMap stay as they are.
                    if (entry.getKey() != null && entry.getValue() != null) {
                        kvStore.putBoolean(entry.getKey(), entry.getValue());
                    }
                }

            }
            result.success(true);
            return true;
        }
        return false;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // The gray commands match method names ignoring case, but the switch below matches exact
        // case.
        if (handleWriteGrays(call, result)) {
            return;
        }
        if(handleReadGrays(call,result)){
            return;
        }
        String moduleId = call.argument("moduleId");
        String key = call.argument("key");
        Object defValue = call.argument("defValue");
        Object value = call.argument("value");
        Log.debug("FlutterKeyStorePlugin", "kvStore: arguments = " + call.arguments);
        KvStoreProvider kvStoreApi = ModuleApi.getApi(KvStoreProvider.class);
        if (kvStoreApi == null) {
            result.success(null);
            return;
        }

        // A missing or empty moduleId uses the shared "tms_flutter" store.
        if (TextUtils.isEmpty(moduleId)){
            moduleId = "tms_flutter";
        }

        KvStore kvStore = kvStoreApi.custom(new TmsChannel(moduleId));
        if (kvStore == null) {
            result.success(null);
            return;
        }

        switch (call.method) {
            case "getString":
                if (!TextUtils.isEmpty(key)) {
                    result.success(kvStore.getString(key, defValue instanceof String ? (String) defValue : ""));
                } else {
                    result.success(defValue instanceof String ? (String) defValue : "");
                }
                break;
            case "getInt":
                // Integers are kept as long. defValue is converted by BoolIntParser, and the reply
                // is a Long.
                long defInt = BoolIntParser.toLong(defValue, 0L);
                if (!TextUtils.isEmpty(key)) {
                    result.success(kvStore.getLong(key, defInt));
                } else {
                    result.success(defInt);
                }
                break;
            case "getDouble":
                if (!TextUtils.isEmpty(key)) {
                    // Values are kept as float and widened to double on read. A defValue that is
                    // not a Double becomes 0.
                    result.success((double) kvStore.getFloat(key, defValue instanceof Double ? (float) (double) defValue : 0));
                } else {
                    result.success(defValue instanceof Double ? (double) defValue : 0);
                }
                break;
            case "getBoolean":
                if (!TextUtils.isEmpty(key)) {
                    result.success(kvStore.getBoolean(key, defValue instanceof Boolean ? (boolean) defValue : false));
                } else {
                    result.success(defValue instanceof Boolean ? defValue : false);
                }
                break;
            case "getStringList":
                if (!TextUtils.isEmpty(key)) {
                    // Lists are stored as sets, so order is lost and duplicates merge. A missing
                    // key answers null.
                    Set<String> set = kvStore.getStringSet(key, null);
                    if (set != null) {
                        result.success(new ArrayList<>(set));
                    } else{
                        result.success(null);
                    }
                } else {
                    result.success(null);
                }
                break;
            case "putString":
                if (!TextUtils.isEmpty(key) && value instanceof String ) {
                    String stringValue = (String) value;
                    kvStore.putString(key, stringValue);
                    // The value is stored first and then passed on to AccountManager.
                    if("userPersistKey".equals(key)){
                        AccountManager.getInstance().updateAccount(stringValue);
                    }
                    result.success(true);
                }else{
                    result.success(false);
                }
                break;
            case "putInt":
                // Dart integers can arrive as Integer or Long, and both are stored through
                // putLong.
                if( !TextUtils.isEmpty(key) && (value instanceof Integer || value instanceof Long )){
                    kvStore.putLong(key, BoolIntParser.toLong(value, 0L));
                    result.success(true);
                } else{
                    result.success(false);
                }
                break;
            case "putDouble":
                // Only a Double value is stored (as float); any other type answers false.
                if( !TextUtils.isEmpty(key) && value instanceof Double ){
                    // Narrowing to float loses precision: 0.1 reads back as about 0.10000000149.
                    kvStore.putFloat(key, (float) (double) value);
                    result.success(true);
                } else{
                    result.success(false);
                }
                break;
            case "putBoolean":
                if( !TextUtils.isEmpty(key) && value instanceof Boolean ){
                    kvStore.putBoolean(key, (boolean) value);
                    result.success(true);
                } else{
                    result.success(false);
                }
                break;
            case "putStringList":
                if( !TextUtils.isEmpty(key) && value instanceof List ){
                    HashSet<String> valueSet = new HashSet<>();
                    // Elements are stored by toString; for example [1, "a", 1] becomes {"1", "a"}.
                    for (Object object : (List) value) {
                        valueSet.add(object.toString());
                    }
                    kvStore.putStringSet(key, valueSet);
                    result.success(true);
                } else{
                    result.success(false);
                }
                break;
            case "remove":
                if( !TextUtils.isEmpty(key) ) {
                    kvStore.remove(key);
                    // Removing this key clears the account by passing an empty string.
                    if("userPersistKey".equals(key)){
                        AccountManager.getInstance().updateAccount("");
                    }
                    result.success(true);
                } else{
                    result.success(false);
                }
                break;
            case "contains":
                if( !TextUtils.isEmpty(key) ) {
                    result.success(kvStore.contains(key));
                } else{
                    result.success(false);
                }
                break;
            default:
                // Unknown methods get a null success, not notImplemented.
                result.success(null);
                break;
        }
    }
}
