// Stand-in for the base library (kd.tmc.fbp): data service wrapper over the platform load/save/query services.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectProps, filters);
    }

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entity, selectProps, filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pks, DataEntityType entityType) {
        return BusinessDataServiceHelper.load(pks, entityType);
    }

    public static DynamicObject[] loadByFilter(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    /**
     * 按主键加载，不存在时返回null
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProps, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingle(String entity, String selectProps, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProps, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProps) {
        return loadSingle(pk, entity, selectProps);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, null, filters);
    }

    public static Map<Long, DynamicObject> loadDataAndMapById(String entity, Collection<Long> ids) {
        return loadDataAndMapById(entity, null, ids);
    }

    public static Map<Long, DynamicObject> loadDataAndMapById(String entity, String selectProps, Collection<Long> ids) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        List<Long> idList = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, selectProps, new QFilter("id", "in", idList).toArray())) {
            map.put((Long) obj.getPkValue(), obj);
        }
        return map;
    }

    /**
     * 保存并返回保存后的对象(新对象已有主键)
     */
    public static Object[] save(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
        return objs;
    }

    /**
     * 深度复制，表头及分录主键清空，保存时作为新记录
     */
    public static DynamicObject clone(DynamicObject src) {
        DynamicObject copy = MemoryStore.copy(src);
        clearIds(copy);
        return copy;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * 生成多选基础资料的值：每个资料一行，fbasedataid为资料、fbasedataid_id为其主键
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject bill, String multiBasedataProp, DynamicObject[] values) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (values != null) {
            for (DynamicObject value : values) {
                if (value == null) {
                    continue;
                }
                DynamicObject row = new DynamicObject(multiBasedataProp);
                row.set("fbasedataid", value);
                row.set("fbasedataid_id", value.getPkValue());
                rows.add(row);
            }
        }
        return rows;
    }

    static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    clearIds(row);
                }
            }
        }
    }
}
