// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Stand-in internal: the in-memory store. Objects are kept by (entity number, id) in insertion order; one id
 * generator serves every entity, so an id also finds its object alone. References to stored objects are kept as
 * id stubs and resolved again on every read. A "_bond" entity and its base entity are one table, as on the platform;
 * an object keeps the entity name it was saved under.
 */
public final class MemoryStore {

    private static final int RESOLVE_DEPTH = 3;
    private static final String BOND_SUFFIX = "_bond";
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<Long, DynamicObject> BY_ID = new HashMap<>();
    private static long lastId = 100_000L;

    private MemoryStore() {
    }

    /** Empties the store and the BOTP link registry. */
    public static synchronized void clear() {
        TABLES.clear();
        BY_ID.clear();
        BFTrackerServiceHelper.clearRelations();
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /** Upsert of a deep snapshot; ids are given to the header and (sub-)entry rows that lack one, in the caller's object. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        DynamicObject snapshot = copy(obj, true);
        Long id = (Long) obj.getPkValue();
        String entity = obj.getDataEntityType().getName();
        TABLES.computeIfAbsent(tableOf(entity), k -> new LinkedHashMap<>()).put(id, snapshot);
        BY_ID.put(id, snapshot);
    }

    /** A fresh copy of the stored object with this id (any entity), references resolved; null when absent. */
    public static synchronized DynamicObject loadById(long id) {
        DynamicObject stored = BY_ID.get(id);
        return stored == null ? null : resolve(stored, RESOLVE_DEPTH);
    }

    /** Fresh copies of the matching objects, references resolved, sorted by orderBy (null = store order). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        Set<DynamicObject> result = new LinkedHashSet<>();
        for (Match m : match(entity, Collections.emptyList(), filters, orderBy)) {
            result.add(m.header);
        }
        return new ArrayList<>(result);
    }

    /** Removes the matching objects of the entity; returns their count. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> hits = load(entity, filters, null);
        for (DynamicObject o : hits) {
            Object id = o.getPkValue();
            TABLES.get(tableOf(entity)).remove(id);
            BY_ID.remove(id);
        }
        return hits.size();
    }

    /** The table of an entity: a "_bond" entity shares the table of its base entity. */
    private static String tableOf(String entity) {
        return entity.endsWith(BOND_SUFFIX) ? entity.substring(0, entity.length() - BOND_SUFFIX.length()) : entity;
    }

    /** Deep copy: entries and rows are copied, references are shared, ids are kept. */
    public static DynamicObject copy(DynamicObject obj) {
        return copy(obj, false);
    }

    /** One matched row: the header copy, the flattened entry (or null) and its current row (or null). */
    static final class Match {
        final DynamicObject header;
        final String entry;
        final DynamicObject row;

        Match(DynamicObject header, String entry, DynamicObject row) {
            this.header = header;
            this.entry = entry;
            this.row = row;
        }

        /** Raw value of a lower-case path: entry fields come from the row, everything else from the header. */
        Object value(String path) {
            path = path.trim().toLowerCase(Locale.ROOT);
            if (entry != null && path.startsWith(entry + ".")) {
                return row == null ? null : row.get(path.substring(entry.length() + 1));
            }
            return header.get(path);
        }
    }

    /**
     * Rows of the entity that pass every filter: one per row of the entry named by a path or a filter
     * (left join: a header without rows gives one row with no entry row).
     */
    static synchronized List<Match> match(String entity, Collection<String> paths, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    names.addAll(f.getProperties());
                }
            }
        }
        List<Match> out = new ArrayList<>();
        Map<Long, DynamicObject> table = TABLES.getOrDefault(tableOf(entity), new LinkedHashMap<>());
        for (DynamicObject stored : table.values()) {
            DynamicObject header = resolve(stored, RESOLVE_DEPTH);
            String entry = entryOf(header, names);
            List<DynamicObject> rows = entry == null ? null : header.getDynamicObjectCollection(entry);
            if (rows == null || rows.isEmpty()) {
                rows = Collections.singletonList(null);
            }
            for (DynamicObject row : rows) {
                Match m = new Match(header, entry, row);
                if (passes(m, filters)) {
                    out.add(m);
                }
            }
        }
        sort(out, orderBy);
        return out;
    }

    private static boolean passes(Match m, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(m::value)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String entryOf(DynamicObject header, List<String> names) {
        for (String name : names) {
            String n = name.trim().toLowerCase(Locale.ROOT);
            int dot = n.indexOf('.');
            if (dot > 0 && header.getValues().get(n.substring(0, dot)) instanceof DynamicObjectCollection) {
                return n.substring(0, dot);
            }
        }
        return null;
    }

    /** Stable sort by "f1 [asc|desc], f2 ..." (whitespace-tolerant, default asc). */
    private static void sort(List<Match> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        for (String[] part : parseOrder(orderBy)) {
            // sorting by the last key first with a stable sort gives the composite order
            boolean desc = "desc".equals(part[1]);
            rows.sort((a, b) -> {
                int c = Values.compare(a.value(part[0]), b.value(part[0]));
                return desc ? -c : c;
            });
        }
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> parts = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().toLowerCase(Locale.ROOT).split("\\s+");
            if (!words[0].isEmpty()) {
                parts.add(0, new String[]{words[0], words.length > 1 ? words[1] : "asc"});
            }
        }
        return parts;
    }

    private static void assignIds(DynamicObject obj) {
        long id = (Long) obj.getPkValue();
        if (id == 0L) {
            obj.set("id", nextId());
        } else if (id > lastId) {
            lastId = id;
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** Deep copy; with asStub, a reference to a stored object is kept as a stub holding only its id. */
    private static DynamicObject copy(DynamicObject obj, boolean asStub) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, asStub));
                }
                continue;
            }
            if (v instanceof DynamicObject && asStub) {
                DynamicObject ref = (DynamicObject) v;
                Object refId = ref.getPkValue();
                if (BY_ID.containsKey(refId)) {
                    v = new DynamicObject(ref.getDataEntityType().getName());
                    ((DynamicObject) v).set("id", refId);
                } else {
                    v = copy(ref, true);
                }
            } else if (v instanceof Date) {
                v = ((Date) v).clone();
            }
            c.getValues().put(e.getKey(), v);
        }
        return c;
    }

    /** Fresh copy of a stored snapshot, references to stored objects replaced by their resolved copies. */
    private static DynamicObject resolve(DynamicObject stored, int depth) {
        DynamicObject c = new DynamicObject(stored.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(resolve(row, depth));
                }
                continue;
            }
            if (v instanceof DynamicObject) {
                DynamicObject target = BY_ID.get(((DynamicObject) v).getPkValue());
                v = resolve(target != null && depth > 0 ? target : (DynamicObject) v, depth - 1);
            } else if (v instanceof Date) {
                v = ((Date) v).clone();
            }
            c.getValues().put(e.getKey(), v);
        }
        return c;
    }
}
