package app.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads loosely typed values (method-call arguments, intent extras, JSON-like maps) as booleans,
 * numbers, strings, lists or maps. A null, unknown or unparsable value gives the default (or null);
 * nothing here throws. A Boolean reads as 1/0 and a number as true when it is not 0.
 */
public final class BoolIntParser {

    private BoolIntParser() {
    }

    public static boolean parseBoolean(Object value, boolean def) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s)) {
                return false;
            }
            Double d = toNumber(s);
            if (d != null) {
                return d != 0;
            }
        }
        return def;
    }

    public static int parseInt(Object value, int def) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                Double d = toNumber(s);
                return d != null ? d.intValue() : def;
            }
        }
        return def;
    }

    public static long parseLong(Object value, long def) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                Double d = toNumber(s);
                return d != null ? d.longValue() : def;
            }
        }
        return def;
    }

    public static double parseDouble(Object value, double def) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1d : 0d;
        }
        if (value instanceof String) {
            Double d = toNumber(((String) value).trim());
            return d != null ? d : def;
        }
        return def;
    }

    /** A String as it is; a number or boolean as its text; anything else gives def. */
    public static String parseString(Object value, String def) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return String.valueOf(value);
        }
        return def;
    }

    /** The items of a List that are of the given type, in order; null when value is no List. */
    public static <T> List<T> parseList(Object value, Class<T> type) {
        if (!(value instanceof List)) {
            return null;
        }
        List<T> result = new ArrayList<>();
        for (Object item : (List<?>) value) {
            if (type.isInstance(item)) {
                result.add(type.cast(item));
            }
        }
        return result;
    }

    /** The value as a Map with String keys; null when value is no Map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return null;
    }

    public static boolean toBoolean(Object value, boolean def) {
        return parseBoolean(value, def);
    }

    public static int toInt(Object value, int def) {
        return parseInt(value, def);
    }

    public static long toLong(Object value, long def) {
        return parseLong(value, def);
    }

    public static double toDouble(Object value, double def) {
        return parseDouble(value, def);
    }

    private static Double toNumber(String s) {
        if (s.isEmpty()) {
            return null;
        }
        try {
            double d = Double.parseDouble(s);
            return Double.isNaN(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
