/*
 * Wraps one shared Gson instance so conversion failures become return values instead of
 * exceptions: parsing gives null and serializing gives an empty string, after the exception is
 * logged.
 */
package remoteconfig;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import log.Logger;

public class GsonUtil {
    private static Gson gson = new Gson();

    /**
     * A null type or null or empty json returns null without calling Gson; a parse failure also
     * returns null.
     */
    public static <T> T fromJsonClass(String json, Class<T> type) {
        if (type == null || TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Logger.e("RemoteConfig.GsonUtil", "fromJson class exception", e);
        }
        return null;
    }

    /**
     * Same rules as fromJsonClass, but takes a Type so generic targets can be parsed.
     */
    public static <T> T fromJsonType(String json, Type type) {
        if (type == null || TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Logger.e("RemoteConfig.GsonUtil", "fromJson exception", e);
        }
        return null;
    }

    /**
     * An empty string means either null input or a failed conversion; the caller gets the same
     * result for both.
     */
    public static String toJson(Object object) {
        if (object == null) {
            return "";
        }

        String json = "";
        try {
            json = gson.toJson(object);
        } catch (Exception e) {
            Logger.e("RemoteConfig.GsonUtil", "toJson exception", e);
        }

        return json;
    }
}
