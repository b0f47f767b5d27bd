package com.tornelin.tv.games;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ordered JSON object map with a serialiser and JavaScript-style value
 * conversions (Number(x), String(x), truthiness).
 */
public final class Json extends LinkedHashMap<String, Object> {

    public static Json obj() { return new Json(); }

    public Json set(String key, Object value) {
        put(key, value);
        return this;
    }

    /** Build the standard error envelope: { ok: false, error: message }. */
    public static Json error(String message) {
        return obj().set("ok", false).set("error", message);
    }

    public boolean bool(String key) { return truthy(get(key)); }

    public String text(String key) {
        Object v = get(key);
        return v == null ? "" : String.valueOf(v);
    }

    public int integer(String key, int fallback) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : fallback;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(256);
        write(out, this);
        return out.toString();
    }

    /** Serialise any JSON-shaped value (maps, lists, strings, numbers, booleans). */
    @SuppressWarnings("unchecked")
    public static String stringify(Object value) {
        StringBuilder out = new StringBuilder(64);
        write(out, value);
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    static void write(StringBuilder out, Object value) {
        if (value == null || value == JSONObject.NULL) { out.append("null"); return; }
        if (value instanceof String) { quote(out, (String) value); return; }
        if (value instanceof Boolean) { out.append(((Boolean) value) ? "true" : "false"); return; }
        if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            out.append(((Number) value).longValue());
            return;
        }
        if (value instanceof Number) { out.append(number(((Number) value).doubleValue())); return; }
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (!first) out.append(',');
                quote(out, e.getKey());
                out.append(':');
                write(out, e.getValue());
                first = false;
            }
            out.append('}');
            return;
        }
        if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<Object>) value) {
                if (!first) out.append(',');
                write(out, item);
                first = false;
            }
            out.append(']');
            return;
        }
        if (value instanceof int[]) {
            int[] arr = (int[]) value;
            out.append('[');
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) out.append(',');
                out.append(arr[i]);
            }
            out.append(']');
            return;
        }
        if (value instanceof Object[]) {
            Object[] arr = (Object[]) value;
            out.append('[');
            for (int i = 0; i < arr.length; i++) {
                if (i > 0) out.append(',');
                write(out, arr[i]);
            }
            out.append(']');
            return;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            out.append(value.toString());
            return;
        }
        quote(out, value.toString());
    }

    /** JS Number#toString, close enough for integers and the floats we emit. */
    static String number(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "null";
        if (value == Math.rint(value) && Math.abs(value) < 1e21) {
            if (Math.abs(value) < 0x1p63) return Long.toString((long) value);
            return new BigDecimal(Double.toString(value)).toPlainString();
        }
        return Double.toString(value);
    }

    static void quote(StringBuilder out, String value) {
        out.append('"');
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"':  out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    boolean loneSurrogate = Character.isSurrogate(ch) &&
                            !(Character.isHighSurrogate(ch)
                                && i + 1 < length && Character.isLowSurrogate(value.charAt(i + 1))
                                || Character.isLowSurrogate(ch)
                                && i > 0 && Character.isHighSurrogate(value.charAt(i - 1)));
                    if (ch < 0x20 || loneSurrogate) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
            }
        }
        out.append('"');
    }

    /** JS Number(x). */
    public static double num(Object x) {
        if (x == null) return Double.NaN;
        if (x == JSONObject.NULL) return 0;
        if (x instanceof Boolean) return ((Boolean) x) ? 1 : 0;
        if (x instanceof Number) return ((Number) x).doubleValue();
        if (x instanceof String) return parseNumber((String) x);
        if (x instanceof JSONArray) return parseNumber(str(x));
        return Double.NaN;
    }

    /** JS String(x). */
    public static String str(Object x) {
        if (x == null) return "undefined";
        if (x == JSONObject.NULL) return "null";
        if (x instanceof String) return (String) x;
        if (x instanceof Boolean) return ((Boolean) x) ? "true" : "false";
        if (x instanceof Number) {
            double d = ((Number) x).doubleValue();
            if (Double.isNaN(d)) return "NaN";
            if (Double.isInfinite(d)) return d > 0 ? "Infinity" : "-Infinity";
            return number(d);
        }
        if (x instanceof JSONArray) {
            JSONArray arr = (JSONArray) x;
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                if (i > 0) out.append(',');
                Object item = arr.opt(i);
                if (item != null && item != JSONObject.NULL) out.append(str(item));
            }
            return out.toString();
        }
        return "[object Object]";
    }

    /** JS truthiness. */
    public static boolean truthy(Object x) {
        if (x == null || x == JSONObject.NULL) return false;
        if (x instanceof Boolean) return (Boolean) x;
        if (x instanceof Number) {
            double d = ((Number) x).doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        if (x instanceof String) return !((String) x).isEmpty();
        return true;
    }

    /** A finite number with no fractional part. */
    public static boolean isInteger(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value == Math.floor(value);
    }

    /** Read a field from a JSON object, or null when it is absent. */
    public static Object field(JSONObject object, String key) {
        return object == null || !object.has(key) ? null : object.opt(key);
    }

    public static String jsTrim(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && jsSpace(value.charAt(start))) start++;
        while (end > start && jsSpace(value.charAt(end - 1))) end--;
        return value.substring(start, end);
    }

    public static boolean jsSpace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\u000B' || ch == '\f'
                || ch == '\r' || ch == '\u00A0' || ch == '\u1680'
                || ch >= '\u2000' && ch <= '\u200A' || ch == '\u2028' || ch == '\u2029'
                || ch == '\u202F' || ch == '\u205F' || ch == '\u3000' || ch == '\uFEFF';
    }

    private static double parseNumber(String raw) {
        String text = jsTrim(raw);
        if (text.isEmpty()) return 0;
        try {
            if (text.length() > 2 && text.charAt(0) == '0') {
                char marker = Character.toLowerCase(text.charAt(1));
                int base = marker == 'x' ? 16 : marker == 'o' ? 8 : marker == 'b' ? 2 : 0;
                if (base > 0) return new BigInteger(text.substring(2), base).doubleValue();
            }
            if (text.equals("Infinity") || text.equals("+Infinity")) return Double.POSITIVE_INFINITY;
            if (text.equals("-Infinity")) return Double.NEGATIVE_INFINITY;
            if (DECIMAL.matcher(text).matches()) return Double.parseDouble(text);
            return Double.NaN;
        } catch (NumberFormatException error) {
            return Double.NaN;
        }
    }

    private static final Pattern DECIMAL =
            Pattern.compile("[+-]?(\\d+\\.?\\d*([eE][+-]?\\d+)?|\\.\\d+([eE][+-]?\\d+)?)");
}
