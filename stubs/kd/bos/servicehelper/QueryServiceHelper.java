// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries. Each row is a new object keyed by the select token (or its alias); a reference column gives the id;
 * an entry field flattens to one row per entry row, evaluated with the filters per row.
 */
public class QueryServiceHelper {

    private static final Pattern CASE = Pattern.compile(
            "case\\s+when\\s+(\\S+)\\s*(=|>)\\s*(\\S+)\\s+then\\s+(.+?)\\s+else\\s+(\\S+)\\s+end\\s+as\\s+(\\S+)",
            Pattern.CASE_INSENSITIVE);

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(rows(entity, selectFields, filters, orderBy));
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = rows(entity, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return new ListDataSet(rows(entity, selectFields, filters, orderBy));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryStore.match(entity, new ArrayList<>(), filters, null).isEmpty();
    }

    /** Distinct pks of the matching objects; top -1 = all. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Set<Object> pks = new LinkedHashSet<>();
        for (MemoryStore.Match m : MemoryStore.match(entity, new ArrayList<>(), filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(m.header.getPkValue());
        }
        return new ArrayList<>(pks);
    }

    private static List<DynamicObject> rows(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Column> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String token : selectFields == null ? new String[0] : selectFields.split(",")) {
            if (!token.trim().isEmpty()) {
                Column c = new Column(token.trim());
                columns.add(c);
                c.fields.stream().filter(f -> f != null).forEach(paths::add);
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (MemoryStore.Match m : MemoryStore.match(entity, paths, filters, orderBy)) {
            DynamicObject row = new DynamicObject(entity);
            for (Column c : columns) {
                row.getValues().put(c.alias, c.value(m));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * One select token: a field path with an optional alias ("f a" / "f as a"), or
     * "case when f (=|>) n then (g | g * h) else k end as a".
     */
    private static final class Column {
        final List<String> fields = new ArrayList<>();
        final String alias;
        final String op;
        final BigDecimal bound;

        Column(String token) {
            String t = token.toLowerCase(Locale.ROOT);
            Matcher m = CASE.matcher(t);
            // Only this one case-when shape is understood here. Any other token is read as a field
            // path in its first word with its last word as the alias, so an arithmetic or function
            // expression the platform query would evaluate is not evaluated in this stub.
            if (m.matches()) {
                fields.add(m.group(1));
                op = m.group(2);
                bound = new BigDecimal(m.group(3));
                String[] factors = m.group(4).split("\\*");
                fields.add(factors[0].trim());
                fields.add(factors.length > 1 ? factors[1].trim() : null);
                fields.add(m.group(5));
                alias = m.group(6);
                return;
            }
            String[] words = t.split("\\s+");
            fields.add(words[0]);
            alias = words[words.length - 1];
            op = null;
            bound = null;
        }

        Object value(MemoryStore.Match m) {
            if (op == null) {
                Object v = m.value(fields.get(0));
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            BigDecimal test = num(m, fields.get(0));
            int c = test.compareTo(bound);
            if ("=".equals(op) ? c == 0 : c > 0) {
                BigDecimal v = num(m, fields.get(1));
                return fields.get(2) == null ? v : v.multiply(num(m, fields.get(2)));
            }
            return num(m, fields.get(3));
        }

        /**
         * A null or absent value counts as zero in this stub, so a null test field compares as 0
         * and a null factor gives 0. In SQL a null operand instead makes the comparison unknown
         * and the product null.
         */
        private static BigDecimal num(MemoryStore.Match m, String field) {
            BigDecimal v = Values.toBigDecimal(m.value(field));
            return v == null ? BigDecimal.ZERO : v;
        }
    }
}
