// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.Values;

/**
 * A filter condition. and/or change this filter in place (the whole current expression is one operand) and
 * return it. Unset values compare as their typed defaults ("" / 0 / false); references compare by id.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Chained operands in call order: {Boolean isAnd, QFilter}. */
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim().toLowerCase(Locale.ROOT);
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            chain.add(new Object[]{Boolean.TRUE, f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            chain.add(new Object[]{Boolean.FALSE, f});
        }
        return this;
    }

    /** Present and not an empty reference (null and id 0 count as null). */
    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in only: evaluates against a row; valueOf maps a lower-case property path to its raw value. */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = testLeaf(valueOf.apply(property));
        for (Object[] link : chain) {
            QFilter f = (QFilter) link[1];
            result = (Boolean) link[0] ? result && f.test(valueOf) : result || f.test(valueOf);
        }
        return result;
    }

    /** Stand-in only: every property path named in this filter, in lower case. */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        for (Object[] link : chain) {
            props.addAll(((QFilter) link[1]).getProperties());
        }
        return props;
    }

    private boolean testLeaf(Object v) {
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case "in":
                return values().stream().anyMatch(x -> eq(v, x));
            case "not in":
                return values().stream().noneMatch(x -> eq(v, x));
            case ">":
                return range(v) > 0;
            case ">=":
                return range(v) >= 0 && range(v) != Integer.MIN_VALUE;
            case "<":
                return range(v) < 0 && range(v) != Integer.MIN_VALUE;
            case "<=":
                return range(v) <= 0 && range(v) != Integer.MIN_VALUE;
            case "is not null":
                return !isNull(v);
            case "is null":
                return isNull(v);
            default:
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    private List<?> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static boolean isNull(Object v) {
        v = Values.normalize(v);
        if (v instanceof Number) {
            return Values.toBigDecimal(v).signum() == 0;
        }
        return v == null || "".equals(v);
    }

    /** Comparison result, or Integer.MIN_VALUE when the row value cannot be ordered against the filter value. */
    private int range(Object v) {
        Object b = Values.normalize(value);
        v = Values.normalize(v);
        if (b instanceof Date && !(v instanceof Date)) {
            return Integer.MIN_VALUE;
        }
        if (b instanceof Number && Values.toBigDecimal(v) == null) {
            return Integer.MIN_VALUE;
        }
        if (v == null && b instanceof String) {
            v = "";
        }
        return Values.compare(v, b);
    }

    private static boolean eq(Object v, Object b) {
        b = Values.normalize(b);
        v = Values.normalize(v);
        if (b == null) {
            return isNull(v);
        }
        if (b instanceof Boolean) {
            return Values.toBoolean(v) == (Boolean) b;
        }
        if (b instanceof Date) {
            return v instanceof Date && ((Date) v).getTime() == ((Date) b).getTime();
        }
        if (b instanceof Number || v instanceof Number) {
            java.math.BigDecimal x = Values.toBigDecimal(v);
            java.math.BigDecimal y = Values.toBigDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        String s = v == null ? "" : Values.toStr(v);
        return s.equals(Values.toStr(b));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] link : chain) {
            sb.append((Boolean) link[0] ? " and " : " or ").append(link[1]);
        }
        return sb.append(')').toString();
    }
}
