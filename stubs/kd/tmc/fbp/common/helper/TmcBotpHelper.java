// Stand-in for the base library (kd.tmc.fbp): BOTP (source -> target bill) conversion and lookups over the
// platform link registry (BFTrackerServiceHelper).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class TmcBotpHelper {

    /**
     * 下推生成未保存的目标单：复制源单表头及分录(分录主键清空)，赋新主键、保存状态，
     * 记录来源(sourcebillid、sourcebilltype，源单无合同字段时loancontractbill=源单)并登记关联关系
     */
    public static DynamicObject[] push(DynamicObject srcBill, String targetEntity) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        DynamicObject copy = MemoryStore.copy(srcBill);
        TmcDataServiceHelper.clearIds(copy);
        target.getValues().putAll(copy.getValues());
        long targetId = MemoryStore.nextId();
        target.set("id", targetId);
        target.set("billstatus", BillStatusEnum.SAVE.getValue());
        String srcEntity = srcBill.getDataEntityType().getName();
        target.set("sourcebillid", srcBill.getPkValue());
        target.set("sourcebilltype", srcEntity);
        if (!target.containsProperty("loancontractbill")) {
            // 由合同下推时，目标单的合同即源单
            target.set("loancontractbill", srcBill);
        }
        BFTrackerServiceHelper.saveRelation(srcEntity, (Long) srcBill.getPkValue(), targetEntity, targetId);
        return new DynamicObject[]{target};
    }

    /**
     * 源单下推的指定类型目标单，无则返回null
     */
    public static DynamicObject getTargetBill(String srcEntity, Object srcPk, String targetEntity) {
        Set<Long> ids = BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{toLong(srcPk)}).get(targetEntity);
        return firstStored(targetEntity, ids);
    }

    /**
     * 单据的指定类型源单，无则返回null
     */
    public static DynamicObject getSourceBill(String entity, Object pk, String sourceEntity) {
        Set<Long> ids = BFTrackerServiceHelper.findSourceBills(entity, new Long[]{toLong(pk)}).get(sourceEntity);
        return firstStored(sourceEntity, ids);
    }

    /**
     * 源单id -> (目标单类型 -> 目标单号)；仅含过滤后仍有目标单的源单
     */
    public static Map<Long, Map<String, List<String>>> getTargetBillNoMap(String srcEntity, List<Long> srcIds,
            Set<String> excludeTargetEntities, Set<String> includeTargetEntities, Map<String, QFilter> filterByTargetEntity) {
        Map<Long, Map<String, List<String>>> result = new LinkedHashMap<>();
        if (srcIds == null) {
            return result;
        }
        for (Long srcId : srcIds) {
            Map<String, List<String>> billNoMap = new LinkedHashMap<>();
            for (Map.Entry<String, HashSet<Long>> entry : BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{srcId}).entrySet()) {
                String targetEntity = entry.getKey();
                if ((excludeTargetEntities != null && excludeTargetEntities.contains(targetEntity))
                        || (includeTargetEntities != null && !includeTargetEntities.contains(targetEntity))) {
                    continue;
                }
                QFilter extra = filterByTargetEntity == null ? null : filterByTargetEntity.get(targetEntity);
                QFilter[] filters = extra == null ? new QFilter("id", "in", entry.getValue()).toArray()
                        : new QFilter[]{new QFilter("id", "in", entry.getValue()), extra};
                List<String> billNos = new ArrayList<>();
                for (DynamicObject row : QueryServiceHelper.query(targetEntity, "id,billno", filters)) {
                    billNos.add(row.getString("billno"));
                }
                if (!billNos.isEmpty()) {
                    billNoMap.put(targetEntity, billNos);
                }
            }
            if (!billNoMap.isEmpty()) {
                result.put(srcId, billNoMap);
            }
        }
        return result;
    }

    private static DynamicObject firstStored(String entity, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, null, new QFilter("id", "in", new ArrayList<>(ids)).toArray());
        return bills.length == 0 ? null : bills[0];
    }

    private static Long toLong(Object pk) {
        return pk == null ? null : ((Number) pk).longValue();
    }
}
