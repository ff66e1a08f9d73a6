// Stand-in for the platform's query filter: evaluated on the stand-in's rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {

    private final String property;
    private final String compareType;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    /** compareType: "=", "!=", "in", "not in", ">=", "<=". */
    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType.trim().toLowerCase();
        this.value = value;
    }

    /** Adds a condition joined with AND; returns this filter. */
    public QFilter and(String property, String compareType, Object value) {
        nests.add(new QFilterNest(new QFilter(property, compareType, value)));
        return this;
    }

    public String getProperty() {
        return property;
    }

    /** The nested filters joined with AND. */
    public List<QFilterNest> getNests(boolean recursive) {
        // The recursive flag is ignored in this stub. Since and() only nests fresh leaf filters,
        // there are no deeper levels to gather anyway.
        return new ArrayList<>(nests);
    }

    /** True when the row meets this filter and every nested one. */
    public boolean test(DynamicObject row) {
        if (!matches(row.get(property))) {
            return false;
        }
        for (QFilterNest nest : nests) {
            if (!nest.filter.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Object rowValue) {
        // a reference compares by its pk, a multilingual value by its current-language text
        Object v = rowValue instanceof DynamicObject ? ((DynamicObject) rowValue).getPkValue()
                : rowValue instanceof ILocaleString ? rowValue.toString() : rowValue;
        switch (compareType) {
            case "=":
                return same(v, value);
            case "!=":
                return !same(v, value);
            case "in":
                return contains(v);
            case "not in":
                return !contains(v);
            default:
                Integer c = compare(v, value);
                // Any operator other than the six listed, such as ">" or "like", matches no row in
                // this stub, whereas the platform's filter supports them.
                return c != null && (compareType.equals(">=") ? c >= 0 : compareType.equals("<=") && c <= 0);
        }
    }

    private boolean contains(Object v) {
        for (Object item : items(value)) {
            if (same(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        return value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
    }

    private static boolean same(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null ? c == 0 : a == null ? b == null : a.equals(b);
    }

    /** Numbers (also numeric text against a number), dates and texts compare by value; null when not comparable. */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return null;
    }

    private static BigDecimal number(Object o) {
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(compareType).append(' ');
        text.append(quote(value));
        for (QFilterNest nest : nests) {
            text.append(" AND ").append(nest.filter);
        }
        return text.toString();
    }

    private static String quote(Object value) {
        return "'" + (value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value) + "'";
    }

    /** A filter nested in another with AND. */
    public static class QFilterNest {

        private final QFilter filter;

        QFilterNest(QFilter filter) {
            this.filter = filter;
        }
    }
}
