// Stand-in for the host platform: a query filter, matched in memory against a record.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private static final Pattern EXPRESSION = Pattern.compile("\\s*([\\w.]+)\\s*(!=|>=|<=|=|>|<)\\s*'?(.*?)'?\\s*");
    private final String property;
    private final String compareType;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType.trim().toLowerCase();
        this.value = value;
    }

    /** A filter written as "a op b", such as "1!=1". */
    public static QFilter of(String expression) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported filter: " + expression);
        }
        return new QFilter(matcher.group(1), matcher.group(2), matcher.group(3));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** True when the record meets this filter and all that were joined to it. */
    public boolean test(DynamicObject record) {
        // A word that is no property of the record stands for itself, as the 1 of "1!=1".
        Object actual = record.getDataEntityType().getProperty(property) == null ? property : record.get(property);
        if (!matches(actual)) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.test(record)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Object actual) {
        switch (compareType) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(each -> compare(actual, each) == 0);
            default:
                // Compare types other than these throw here, such as like, not in or is null,
                // which the platform's QFilter accepts.
                throw new IllegalArgumentException("Unsupported compare type: " + compareType);
        }
    }

    /** A reference compares by its pk, numbers by value. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
