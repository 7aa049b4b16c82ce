// Stand-in for the platform SDK (kd.bos): in-memory, written from the callers; not the real platform.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.orm.query.QFilter;

/** Loads give complete copies (the property list is not needed in memory), references resolved. */
public class BusinessDataServiceHelper {

    private static final List<String> LOAN_BILL_DECLARED_FIELDS = Arrays.asList("contractcny", "convertdrawamt", "convertrate");

    public static DynamicObject loadSingle(String entity, String selectProps, QFilter[] filters) {
        List<DynamicObject> list = MemoryStore.load(entity, filters, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, null, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        return load(entity, selectProps, filters, null);
    }

    /** Stand-in extra for the base library: sorted by orderBy ("f [asc|desc], ..."; null = store order). */
    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters, String orderBy) {
        return MemoryStore.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** Stand-in extra for the base library: the stored objects of the type whose id is one of pks. */
    public static DynamicObject[] load(Object[] pks, DataEntityType type) {
        List<Object> ids = pks == null ? new ArrayList<>() : Arrays.asList(pks);
        return load(type.getName(), null, new QFilter("id", "in", ids).toArray());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : MemoryStore.load(entity, filters, null)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** A new object; a loan bill holds the fields that its entities declare and the code tests with containsProperty. */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = new DynamicObject(entity);
        if ("cfm_loanbill".equals(entity) || "cfm_loanbill_bond".equals(entity)) {
            for (String field : LOAN_BILL_DECLARED_FIELDS) {
                obj.set(field, null);
            }
        }
        return obj;
    }
}
