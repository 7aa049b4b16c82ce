// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;

/** Stand-in internal: a materialised DataSet over query rows. */
public class ListDataSet implements DataSet {

    private final List<DynamicObject> rows;

    public ListDataSet(List<DynamicObject> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        // Every call here starts a fresh pass over the same rows. The platform's DataSet is used
        // up by one iteration, which is why callers copy() it before reading it twice.
        return rows.stream().map(r -> (Row) new ObjectRow(r)).collect(Collectors.toList()).iterator();
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields);
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(rows);
    }

    /** Only "f='literal' and g='literal' ..." is understood. */
    @Override
    public DataSet filter(String expr) {
        List<String[]> terms = new ArrayList<>();
        for (String term : expr.trim().split("(?i)\\s+and\\s+")) {
            String[] kv = term.split("=", 2);
            terms.add(new String[]{kv[0].trim(), kv[1].trim().replaceAll("^'|'$", "")});
        }
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject r : rows) {
            if (terms.stream().allMatch(t -> t[1].equals(String.valueOf(r.getString(t[0]))))) {
                kept.add(r);
            }
        }
        return new ListDataSet(kept);
    }

    /**
     * Nothing is released here. The platform's DataSet frees its underlying resources on close.
     */
    @Override
    public void close() {
    }

    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        /** {field, "sum"|"max"} in call order. */
        private final List<String[]> aggs = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            aggs.add(new String[]{field, "sum"});
            return this;
        }

        @Override
        public GroupbyDataSet max(String field) {
            aggs.add(new String[]{field, "max"});
            return this;
        }

        @Override
        public DataSet finish() {
            Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
            for (DynamicObject r : rows) {
                List<Object> key = Arrays.stream(keys).map(k -> Values.normalize(r.get(k)))
                        .collect(Collectors.toList());
                DynamicObject out = groups.computeIfAbsent(key, k -> {
                    DynamicObject o = new DynamicObject(r.getDataEntityType().getName());
                    for (int i = 0; i < keys.length; i++) {
                        o.set(keys[i], k.get(i));
                    }
                    for (String[] a : aggs) {
                        o.set(a[0], "sum".equals(a[1]) ? BigDecimal.ZERO : null);
                    }
                    return o;
                });
                for (String[] a : aggs) {
                    Object v = r.get(a[0]);
                    if (v == null) {
                        continue;
                    }
                    if ("sum".equals(a[1])) {
                        out.set(a[0], out.getBigDecimal(a[0]).add(r.getBigDecimal(a[0])));
                    } else if (out.get(a[0]) == null || Values.compare(v, out.get(a[0])) > 0) {
                        out.set(a[0], v);
                    }
                }
            }
            return new ListDataSet(new ArrayList<>(groups.values()));
        }
    }

    private static final class ObjectRow implements Row {
        private final DynamicObject obj;

        ObjectRow(DynamicObject obj) {
            this.obj = obj;
        }

        @Override
        public Object get(String field) {
            return obj.get(field.toLowerCase(Locale.ROOT));
        }

        @Override
        public Long getLong(String field) {
            return obj.get(field) == null ? null : obj.getLong(field);
        }

        @Override
        public Date getDate(String field) {
            return obj.getDate(field);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return obj.getBigDecimal(field);
        }

        @Override
        public String getString(String field) {
            return obj.getString(field);
        }
    }
}
