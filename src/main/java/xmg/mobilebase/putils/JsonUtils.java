/*
 * Converts between JSON text, Gson trees, org.json objects and Java objects with shared Gson
 * instances, and turns every failure into a logged result instead of an exception. The string and
 * element readers handle a syntax error by returning a fresh instance from the target's no-arg
 * constructor, while other failures and fromJsonType give null; toJson gives "" on failure. Lists
 * are built by parsing the text into a JsonArray and converting each element through
 * fromJsonElement. The org.json helpers go through Gson text or key iteration, and several public
 * methods are plain aliases of others.
 */
package xmg.mobilebase.putils;

import java.util.Map;
import java.util.Iterator;
import java.util.HashMap;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * Shared by every reader and writer here except fromJsonType; it is created once with default
     * settings.
     */
    private static final Gson gson = new Gson();
    /**
     * Used only by fromJsonType, the one reader that takes a TypeToken for generic targets.
     */
    private static final Gson complexKeyGson = new GsonBuilder().enableComplexMapKeySerialization().create();

    @Nullable
    public static <T> T fromJsonElement(@Nullable JsonElement jsonElement, @Nullable Class<T> classOfT) {
        if(classOfT == null || jsonElement == null) {
            return null;
        }
        T object = null;
        try{
            object = gson.fromJson(jsonElement, classOfT);
        } catch (JsonSyntaxException e) {
            logError(e);
            try {
                object = classOfT.newInstance();
            } catch (InstantiationException ie) {
                logError(ie);
            } catch (IllegalAccessException re) {
                logError(re);
            }
        } catch (Throwable e) {
            logError(e);
        }
        return object;
    }

    @Nullable
    public static <T> T fromJson(@Nullable String json, @Nullable Class<T> clazz) {
        // Null or empty text gives null, whereas text that fails to parse gives an empty instance
        // below.
        if(clazz == null || TextUtils.isEmpty(json)) {
            return null;
        }
        T object = null;
        try{
            long time = SystemClock.elapsedRealtime();
            object = gson.fromJson(json, clazz);
            long consume = SystemClock.elapsedRealtime() - time;
            // Slow parses are reported only when they exceed 50 ms on the main thread, and the
            // warning carries the whole input text.
            if (consume > 50 && Looper.getMainLooper() == Looper.myLooper()) {
                Logger.warn("JSONFormatUtils", json + " fromJson consume " +
                        consume);
            }
        } catch (JsonSyntaxException e) {
            logError(e);
            try {
                object = clazz.newInstance();
            } catch (InstantiationException ie) {
                logError(ie);
            } catch (IllegalAccessException re) {
                logError(re);
            }
        } catch (Throwable e) {
            logError(e);
        }
        return object;
    }


    @NonNull
    public static <T>List<T> fromJsonArray (@Nullable String jsonData, @NonNull Class<T> clazz){
        List<T> listData = new ArrayList<>(0);
        if (!TextUtils.isEmpty(jsonData)) {
            // Text that is not a JSON array yields either null or an empty array here, so the
            // method returns an empty list rather than failing.
            JsonArray jsonArray = JsonUtils.fromJson(jsonData, JsonArray.class);
            if (jsonArray != null && jsonArray.size() > 0) {
                for (int i = 0, size = jsonArray.size(); i < size; i++) {
                    T obj = JsonUtils.fromJsonElement(jsonArray.get(i), clazz);
                    // JSON null elements come back null and are dropped, so "[1,null,2]" read as
                    // Integer gives a list of two.
                    if (obj != null) {
                        listData.add(obj);
                    }
                }
            }
        }
        return listData;
    }

    @Nullable
    public static <T> T  fromJsonType(@Nullable String json, @NonNull TypeToken<T> typeToken){
        T object = null;
        // Unlike fromJson, empty text is passed to Gson; only null skips parsing.
        if (json != null){
            try{
                long time = SystemClock.elapsedRealtime();
                object = complexKeyGson.fromJson(json, typeToken.getType());
                long consume = SystemClock.elapsedRealtime() - time;
                if (consume > 50 && Looper.getMainLooper() == Looper
                        .myLooper()) {
                    Logger.warn("JSONFormatUtils", json + " json2Map consume " + consume);
                }
            } catch (Throwable e) {
                logError(e);
                // There is no fallback instance here: any failure, including a syntax error,
                // returns null.
                return null;
            }
        }
        return object;
    }

    @NonNull
    public static String toJson(@Nullable Object o){
        try{
            // A null argument serializes to the text null, not to "".
            return gson.toJson(o);
        } catch(Throwable e) {
            logError(e);
        }
        return "";
    }

    /**
     * The object as a JSONObject (through its Gson text), or null when it does not convert to one.
     */
    @Nullable
    public static JSONObject toJsonObject(@Nullable Object o) {
        if (o == null) {
            return null;
        }
        try {
            // The Gson text must be a JSON object: a list serializes to array text, the
            // constructor throws, and null is returned.
            return new JSONObject(gson.toJson(o));
        } catch (Throwable e) {
            logError(e);
        }
        return null;
    }

    @Nullable
    public static <T> T  fromJsonObject(@Nullable JSONObject jsonObject, @Nullable Class<T> classOfT){
        if (classOfT == null || jsonObject == null) {
            return null;
        }
        // Goes through the object's text, so it shares fromJson's timing warning and its
        // empty-instance fallback on bad syntax.
        return fromJson(jsonObject.toString(), classOfT);
    }

    private static void logError(@NonNull Throwable t){
        Logger.error("JSONFormatUtils", Log.getStackTraceString(t));
    }

    /**
     * Each top-level entry of the object as a string (nested objects and arrays as their JSON
     * text); null for a null object.
     */
    @Nullable
    public static Map<String, String> jsonToMap(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        // A HashMap, so the object's key order is not kept.
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.optString(key));
        }
        return map;
    }

    @Nullable
    public static Map<String, String> jsonObjectToMap(@Nullable JSONObject jsonObject) {
        return jsonToMap(jsonObject);
    }

    @Nullable
    public static Map<String, String> toStringMap(@Nullable JSONObject jsonObject) {
        return jsonToMap(jsonObject);
    }

    /**
     * The map as a JSON object text; "{}" for a null map.
     */
    @NonNull
    public static String mapToJson(@Nullable Map<String, String> map) {
        // Keys and values come from the map as given, and the result is compact text such as
        // {"a":"1"}.
        return map == null ? "{}" : new JSONObject(map).toString();
    }

    @NonNull
    public static <T> List<T> parseList(@Nullable String jsonData, @NonNull Class<T> clazz) {
        // Same result as fromJsonArray, including the empty list for null or unparsable text.
        return fromJsonArray(jsonData, clazz);
    }
}
