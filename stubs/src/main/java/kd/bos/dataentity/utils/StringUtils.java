// Stand-in for the platform's string utilities: only the members this module calls.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence s) {
        return s != null && s.length() > 0;
    }

    /** True for null and for text of whitespace only (the value's toString()). */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /** Null elements join as "". */
    public static String join(Object[] items, String separator) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                result.append(separator);
            }
            if (items[i] != null) {
                result.append(items[i]);
            }
        }
        return result.toString();
    }
}
