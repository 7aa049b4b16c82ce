// Stand-in for the base library (kd.tmc.fbp): change log of bills, stored as objects of "tmc_billchangehistory"
// (srcbillid, srcbilltype, srcbillno, description, targetbillno, targetbilltype, targetbillid, changetime, changer,
// snapshot = deep copy of the target bill as it was, in entry "snapshot_entry" with one row).
package kd.tmc.fbp.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class BillChangeHistoryHelper {

    /**
     * 记录变更日志：变更单据(源)及被变更单据(目标)变更前的快照
     */
    public static void addChangeHistory(Long srcBillId, String srcEntity, String srcBillNo, String description,
            String targetBillNo, DynamicObject targetBill) {
        DynamicObject history = new DynamicObject("tmc_billchangehistory");
        history.set("srcbillid", srcBillId);
        history.set("srcbilltype", srcEntity);
        history.set("srcbillno", srcBillNo);
        history.set("description", description);
        history.set("targetbillno", targetBillNo);
        history.set("targetbilltype", targetBill.getDataEntityType().getName());
        history.set("targetbillid", targetBill.getPkValue());
        history.set("changetime", DateUtils.getCurrentTime());
        history.set("changer", RequestContext.get().getCurrUserId());
        DynamicObject snapshot = MemoryStore.copy(targetBill);
        TmcDataServiceHelper.clearIds(snapshot);
        history.getDynamicObjectCollection("snapshot_entry").add(snapshot);
        SaveServiceHelper.save(new DynamicObject[]{history});
    }
}
