// Stand-in for the base library (kd.tmc.fbp): runs bill operations on the in-memory store.
// save stores; submit A->B; unsubmit B->A; audit B->C; unaudit C->A (an empty status counts as A);
// delete (status A) and deleteinit remove; businessconfirm/cancelconfirm set confirmstatus yetconfirm/waitconfirm;
// any other operation key succeeds without change. Failures add a validate error with a message.
// Every call is recorded (getCalls) so that callers can see what was asked.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcOperateServiceHelper {

    /** Stand-in only: one call of execOperate, as asked. */
    public record Call(String opKey, String entity, Object[] data, OperateOption option) {
    }

    private static final List<Call> CALLS = new ArrayList<>();

    /** Stand-in only: the calls made so far, oldest first (live list; tests clear it). */
    public static List<Call> getCalls() {
        return CALLS;
    }

    /**
     * @param data 单据对象(保存、提交时按传入数据保存)或主键
     */
    public static OperationResult execOperate(String opKey, String entity, Object[] data, OperateOption option) {
        CALLS.add(new Call(opKey, entity, data, option));
        OperationResult result = new OperationResult();
        if (data == null || data.length == 0) {
            result.addErrorMessage(String.format("No data for operation %s of %s.", opKey, entity));
            return result;
        }
        for (Object item : data) {
            DynamicObject bill;
            boolean isData = item instanceof DynamicObject;
            if (isData && ("save".equals(opKey) || "submit".equals(opKey))) {
                bill = (DynamicObject) item;
            } else {
                Object pk = isData ? ((DynamicObject) item).getPkValue() : item;
                bill = BusinessDataServiceHelper.loadSingle(entity, null, new QFilter("id", "=", pk).toArray());
                if (bill == null) {
                    result.addErrorMessage(String.format("Bill %s of %s does not exist.", pk, entity));
                    continue;
                }
            }
            String error = operate(opKey, entity, bill);
            if (error != null) {
                result.addErrorMessage(error);
                continue;
            }
            if (isData && bill != item) {
                // 传入对象同步状态
                ((DynamicObject) item).set("billstatus", bill.get("billstatus"));
                ((DynamicObject) item).set("confirmstatus", bill.get("confirmstatus"));
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /**
     * @param isStrict 含义未知，未使用
     */
    public static OperationResult execOperate(String opKey, String entity, Object[] data, OperateOption option, boolean isStrict) {
        return execOperate(opKey, entity, data, option);
    }

    private static String operate(String opKey, String entity, DynamicObject bill) {
        String status = EmptyUtil.isEmpty(bill.getString("billstatus")) ? BillStatusEnum.SAVE.getValue() : bill.getString("billstatus");
        String from = null;
        String to = null;
        switch (opKey) {
            case "save":
                to = status;
                break;
            case "submit":
                from = BillStatusEnum.SAVE.getValue();
                to = BillStatusEnum.SUBMIT.getValue();
                break;
            case "unsubmit":
                from = BillStatusEnum.SUBMIT.getValue();
                to = BillStatusEnum.SAVE.getValue();
                break;
            case "audit":
                from = BillStatusEnum.SUBMIT.getValue();
                to = BillStatusEnum.AUDIT.getValue();
                break;
            case "unaudit":
                from = BillStatusEnum.AUDIT.getValue();
                to = BillStatusEnum.SAVE.getValue();
                break;
            case "delete":
                from = BillStatusEnum.SAVE.getValue();
                break;
            case "deleteinit":
                break;
            case "businessconfirm":
                bill.set("confirmstatus", "yetconfirm");
                break;
            case "cancelconfirm":
                bill.set("confirmstatus", "waitconfirm");
                break;
            default:
                return null;
        }
        if (from != null && !from.equals(status)) {
            return String.format("Bill %s of %s is in status %s, operation %s is not allowed.", bill.getPkValue(), entity, status, opKey);
        }
        if ("delete".equals(opKey) || "deleteinit".equals(opKey)) {
            DeleteServiceHelper.delete(entity, new QFilter("id", "=", bill.getPkValue()).toArray());
            return null;
        }
        if (to != null) {
            bill.set("billstatus", to);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return null;
    }
}
