// Stand-in for the base library (kd.tmc.fbp): credit-limit occupation of bills (credit uses "cfm_credituse").
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class CreditLimitServiceHelper {

    /**
     * 取消单据的额度占用：该单据已审核的额度使用单(sourcebillid=单据id)置回保存状态
     *
     * @param param    含义未知，未使用
     * @param isReturn 含义未知，未使用
     */
    public static void cancelCreditLimit(DynamicObject bill, Object param, boolean isReturn) {
        QFilter filter = new QFilter("sourcebillid", "=", bill.getPkValue()).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObject[] creditUses = BusinessDataServiceHelper.load("cfm_credituse", "id,billstatus", filter.toArray());
        for (DynamicObject creditUse : creditUses) {
            creditUse.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        if (creditUses.length > 0) {
            SaveServiceHelper.save(creditUses);
        }
    }
}
