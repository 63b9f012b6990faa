package com.renlario.hyapp.utils;

import com.google.gson.Gson;
import com.renlario.hyapp.net.Constants;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StrUtils {

    private static Gson gson = new Gson();

    /**
     * Matches any URL that already names its scheme, e.g. "http:", "tel:" or "file:".
     */
    private static Pattern schemePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*:");

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Also serves the template filters (v-if, not, isempty): null, "", false, 0 and empty
     * collections, maps and arrays all count as empty.
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        } else if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        } else if (o instanceof Boolean) {
            return !(Boolean) o;
        } else if (o instanceof Number) {
            return ((Number) o).doubleValue() == 0;
        } else if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        } else if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        } else if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        return false;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Throws on malformed JSON; callers catch. A null string gives null.
     */
    public static <T> T Str2Obj(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    /**
     * null gives "null", which Str2Obj turns back into null.
     */
    public static String Obj2Str(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * The first argument that is neither null nor empty, or null when there is none.
     */
    public static String firstOf(String... strs) {
        for (String s : strs) {
            if (!isNullOrEmpty(s)) {
                return s;
            }
        }
        return null;
    }

    /**
     * A relative path is put under the server base; an absolute URL stays as it is.
     */
    public static String getUrl(String path) {
        if (isNullOrEmpty(path) || schemePattern.matcher(path).find()) {
            return path;
        }
        return Constants.getSerUrl() + (path.startsWith("/") ? "" : "/") + path;
    }

    public static String getImgUrl(String path) {
        // Slip mended: Picasso refuses an empty path, so a user without an icon broke the user center;
        // null makes it show the placeholder.
        return isNullOrEmpty(path) ? null : getUrl(path);
    }

    /**
     * The server keeps one size of each image, so size (e.g. "small") leaves the URL unchanged.
     */
    public static String getImgUrl(String path, String size) {
        return getImgUrl(path);
    }

    /**
     * Null and empty parts are skipped: ("-", "a", null, "b") gives "a-b".
     */
    public static String joinWith(String sep, String... strs) {
        StringBuilder sb = new StringBuilder();
        for (String s : strs) {
            if (!isNullOrEmpty(s)) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static String joinWith(String sep, List<String> strs) {
        return joinWith(sep, strs.toArray(new String[strs.size()]));
    }

    public static String join(String... strs) {
        return joinWith("", strs);
    }

    /**
     * Splits, trims and drops empty parts: " a; ;b " gives {"a", "b"}. null gives an empty array.
     */
    public static String[] tripSplit(String s, String sep) {
        List<String> parts = new ArrayList<String>();
        if (s != null) {
            for (String part : s.split(Pattern.quote(sep))) {
                if (part.trim().length() > 0) {
                    parts.add(part.trim());
                }
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * "" for 0, otherwise as autoFloat.
     */
    public static String autoEmptyString(double d) {
        return d == 0 ? "" : autoFloat(d);
    }

    /**
     * Drops a trailing ".0": 3.0 gives "3", 3.5 gives "3.5".
     */
    public static String autoFloat(double d) {
        return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
    }
}
