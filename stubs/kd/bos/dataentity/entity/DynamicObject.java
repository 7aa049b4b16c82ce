// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.servicehelper.MemoryStore;

/**
 * A data object: property values by case-insensitive name. A reference holds a DynamicObject or a raw Long id;
 * an entry holds a live DynamicObjectCollection. Identity is object identity.
 */
public class DynamicObject extends DataEntityBase {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    private static String key(String prop) {
        return prop.trim().toLowerCase(Locale.ROOT);
    }

    /** Raw value; a dotted path that is not a key of its own goes through references (raw ids by store lookup). */
    public Object get(String prop) {
        String key = key(prop);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(key.substring(0, dot));
        String rest = key.substring(dot + 1);
        if (head instanceof Number) {
            if ("id".equals(rest)) {
                return head;
            }
            head = MemoryStore.loadById(((Number) head).longValue());
        }
        return head instanceof DynamicObject ? ((DynamicObject) head).get(rest) : null;
    }

    public void set(String prop, Object value) {
        String key = key(prop);
        if ("id".equals(key) && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        values.put(key, value);
    }

    public long getLong(String prop) {
        BigDecimal v = Values.toBigDecimal(get(prop));
        return v == null ? 0L : v.longValue();
    }

    public int getInt(String prop) {
        BigDecimal v = Values.toBigDecimal(get(prop));
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String prop) {
        return Values.toBoolean(get(prop));
    }

    public String getString(String prop) {
        return Values.toStr(get(prop));
    }

    public BigDecimal getBigDecimal(String prop) {
        BigDecimal v = Values.toBigDecimal(get(prop));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String prop) {
        Object v = get(prop);
        return v instanceof Date ? (Date) v : null;
    }

    /** The referenced object; a raw id is looked up in the store (a stub holding the id when absent). */
    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Number && ((Number) v).longValue() != 0L) {
            DynamicObject target = MemoryStore.loadById(((Number) v).longValue());
            if (target == null) {
                target = new DynamicObject("");
                target.set("id", v);
            }
            return target;
        }
        return null;
    }

    /** Never null: the live collection, created empty and stored on first access (of an unset property). */
    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection col = new DynamicObjectCollection(key(prop));
        if (v == null) {
            values.put(key(prop), col);
        }
        return col;
    }

    public LocaleString getLocaleString(String prop) {
        Object v = get(prop);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(Values.toStr(v));
    }

    /** True when the property was set (or, on a query row, selected). */
    public boolean containsProperty(String prop) {
        return values.containsKey(key(prop));
    }

    /** The id as a Long, 0L until saved. */
    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number ? (Long) ((Number) id).longValue() : (Long) 0L;
    }

    public DataEntityType getDataEntityType() {
        return new DataEntityType(entityName, "");
    }

    public DataEntityType getDynamicObjectType() {
        return getDataEntityType();
    }

    /** Stand-in only: the live value map, keys in lower case. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return entityName + "#" + getPkValue();
    }
}
