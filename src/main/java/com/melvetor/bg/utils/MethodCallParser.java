/*
 * Reads typed values from Flutter MethodCall arguments, returning a caller default or null instead
 * of throwing when arguments are absent or not map-like. Each named getter first checks
 * hasMapArguments, then hands the raw named argument to BoolIntParser for conversion.
 * parseStringMap and parseLongMap turn a raw map into a String-keyed map, skip entries whose key
 * is not a String, and log any failure rather than throw.
 */
package com.melvetor.bg.utils;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.plugin.common.MethodCall;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.convert.BoolIntParser;

public class MethodCallParser {
    /**
     * 判断 MethodCall 是否可以安全解析成 Map
     */
    public static boolean hasMapArguments(MethodCall methodCall) {
        if (methodCall == null || methodCall.arguments == null) {
            return false;
        }
        // MethodCall.argument(key) can read from a Map or a JSONObject, so any other argument type
        // is turned away here before a lookup is tried.
        return methodCall.arguments instanceof Map || methodCall.arguments instanceof JSONObject;
    }

    public static boolean getBooleanValue(MethodCall methodCall, boolean defaultValue) {
        // Reads the whole argument as one bare Boolean rather than a map entry: invoked with true
        // it returns true, invoked with a map it returns the default.
        if (methodCall != null && methodCall.arguments != null && methodCall.arguments instanceof Boolean) {
            return (boolean) methodCall.arguments;
        } else {
            return defaultValue;
        }
    }

    public static boolean getBooleanArgument(MethodCall methodCall, String paramName, boolean defaultValue) {
        if (!hasMapArguments(methodCall)) {
            return defaultValue;
        }
        // A missing key or an unconvertible value is left to BoolIntParser, which falls back to
        // defaultValue.
        return BoolIntParser.parseBoolean(methodCall.argument(paramName), defaultValue);
    }

    public static int getIntArgument(MethodCall methodCall, String paramName, int defaultValue) {
        if (!hasMapArguments(methodCall)) {
            return defaultValue;
        }
        return BoolIntParser.parseInt(methodCall.argument(paramName), defaultValue);
    }

    public static long getLongArgument(MethodCall methodCall, String paramName, long defaultValue) {
        if (!hasMapArguments(methodCall)) {
            return defaultValue;
        }
        return BoolIntParser.parseLong(methodCall.argument(paramName), defaultValue);
    }

    public static double getDoubleArgument(MethodCall methodCall, String paramName, double defaultValue) {
        if (!hasMapArguments(methodCall)) {
            return defaultValue;
        }
        return BoolIntParser.parseDouble(methodCall.argument(paramName), defaultValue);
    }

    public static String getStringArgument(MethodCall methodCall, String paramName, String defaultValue) {
        if (!hasMapArguments(methodCall)) {
            return defaultValue;
        }
        return BoolIntParser.parseString(methodCall.argument(paramName), defaultValue);
    }

    @Nullable
    public static Map<String, Object> getMapArgument(MethodCall methodCall, String paramName) {
        if (!hasMapArguments(methodCall)) {
            return null;
        }
        // The result can be null both here and when the named value is not a map.
        return BoolIntParser.parseMap(methodCall.argument(paramName));
    }

    @Nullable
    public static Map<String, String> getStringMapArgument(MethodCall methodCall, String paramName) {
        if (!hasMapArguments(methodCall)) {
            return null;
        }
        Map<String, String> stringMap = null;
        // parseStringMap already catches its own errors, so this catch covers reading the argument
        // itself.
        try {
            stringMap = parseStringMap(methodCall.argument(paramName));
        } catch (Throwable e) {
            Log.e("SafeParseUtils", "parseStringMap", e);
        }
        return stringMap;
    }


    public static Map<String, String> parseStringMap(Object map) {
        Map<String, String> result = null;
        try {
            // Input that is not a Map, including null, yields null, while an empty map yields an
            // empty result.
            if (map instanceof Map) {
                result = new HashMap<>();
                Map<?, ?> source = (Map<?, ?>) map;
                for (Object key : source.keySet()) {
                    Object value = source.get(key);
                    if (key instanceof String) {
                        // Values are stored through toString and null values are kept:
                        // {"a":1,"b":null,2:"x"} becomes {"a":"1","b":null}.
                        result.put((String) key, value != null ? value.toString() : null);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("SafeParseUtils", "parseStringMap", e);
        }
        return result;
    }

    @Nullable
    public static Map<String, Long> parseLongMap(@Nullable Object map) {
        Map<String, Long> result = null;
        try {
            if (map instanceof Map) {
                result = new HashMap<>();
                Map<?, ?> source = (Map<?, ?>) map;
                for (Object key : source.keySet()) {
                    Object value = source.get(key);
                    // Only Integer and Long values are kept, so {"a":1,"b":2.5,"c":"3"} becomes
                    // {"a":1L}.
                    if (key instanceof String && (value instanceof Integer || value instanceof Long)) {
                        result.put((String) key, BoolIntParser.parseLong(value, 0L));
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("SafeParseUtils", "parseStringMap", e);
        }
        return result;
    }

}
