/*
 * Static network helpers: a cached list of blocked hosts loaded from remote config, and a
 * reflection step that turns an object's fields into a string parameter map. scheduleRefresh posts
 * three delayed reloads, at 2000, 5000 and 10000, and each reload replaces the whole cached array
 * with the list parsed from the JSON config value. Until the first reload runs, getBlockedHosts
 * returns an empty array.
 */
package com.melvetor.bg.helper.network;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melvetor.bg.utils.CollectionUtils;
import app.thread.ThreadUtil2;

public class NetworkServiceUtils {

    /**
     * Never null: it starts empty and each load assigns a new array instead of changing one in
     * place.
     */
    private static String[] blockedHosts = new String[0];

    public static void scheduleRefresh() {
        ThreadUtil2.postDelayed(() -> {
            refreshBlockedHostsEarly();
        }, 2000);
        ThreadUtil2.postDelayed(() -> {
            refreshBlockedHostsMid();
        }, 5000);
        ThreadUtil2.postDelayed(() -> {
            refreshBlockedHostsLate();
        }, 10000);
    }

    private static void loadBlockedHosts() {
        RemoteConfigApi remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
        // A missing key defaults to "[]", which parses to an empty list and so to an empty array.
        String blockHostsJson = remoteConfigApi.get("common.long_link_block_hosts", "[]");
        Gson gson = new Gson();
        List<String> hosts = null;
        try {
            // Malformed JSON is logged and leaves hosts null, which the empty check turns into an
            // empty array, so a bad config value clears previously loaded hosts.
            hosts = gson.fromJson(blockHostsJson, List.class);
        } catch (JsonSyntaxException e) {
            Log.e("NetworkServiceUtils", "loadBlockedHosts", e);
        }
        if (CollectionUtils.isEmpty(hosts)) {
            blockedHosts = new String[0];
            return;
        }
        blockedHosts = hosts.toArray(new String[0]);
    }


    public static Map<String, String> toParamMap(Object o) {
        // Only fields declared on the object's own class are read, not inherited ones; static
        // fields are included, which is why serialVersionUID is filtered out below.
        Field[] declaredFields = o.getClass().getDeclaredFields();
        Map<String, String> map = new HashMap<>(declaredFields.length);
        String fieldName;
        Object fieldValueObject;
        Field field;
        SerializedName serializedName;
        for (int i = 0, size = declaredFields.length; i < size; i++) {
            field = declaredFields[i];
            if (field == null) {
                continue;
            }
            field.setAccessible(true);
            fieldName = field.getName();
            // A @SerializedName value replaces the Java field name as the key, so the keys match
            // the names Gson uses for the same object.
            serializedName = field.getAnnotation(SerializedName.class);
            if (serializedName != null) {
                fieldName = serializedName.value();
            }

            try {
                fieldValueObject = field.get(o);
                // Null values are left out, and every other value is stored as its toString(),
                // e.g. an int field holding 3 becomes "3".
                if ((fieldValueObject != null) && !isIgnoredField(fieldName)) {
                    map.put(fieldName, fieldValueObject.toString());
                }
            } catch (Throwable e) {
                Log.e("NetworkServiceUtils","toRestful", e);
            }
        }
        return map;
    }

    private static boolean isIgnoredField(String fieldName) {
        return "serialVersionUID".equals(fieldName);
    }

    public static String[] getBlockedHosts() {
        return blockedHosts;
    }

    /**
     * The three refresh methods each reload the whole list; they differ only in the delay
     * scheduleRefresh gives them.
     */
    private static void refreshBlockedHostsEarly() {
        loadBlockedHosts();
    }

    private static void refreshBlockedHostsMid() {
        loadBlockedHosts();
    }

    private static void refreshBlockedHostsLate() {
        loadBlockedHosts();
    }

}
