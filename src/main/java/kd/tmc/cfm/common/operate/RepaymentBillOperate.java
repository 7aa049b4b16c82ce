/*
 * Static wrappers that run save, submit, audit, delete and deleteinit on repayment bills through
 * TmcOperateServiceHelper.execOperate, with a null option replaced by OperateOption.create().
 * Save, delete and deleteinit use the fixed form cfm_repaymentbill. Submit and audit instead read
 * the form name from the first bill passed in.
 */
package kd.tmc.cfm.common.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RepaymentBillOperate {

    /**
     * Unlike the other methods here, save calls the helper overload that takes an extra
     * Boolean.TRUE argument.
     */
    public static OperationResult save(DynamicObject[] datas, OperateOption option) {
        if (EmptyUtil.isEmpty(datas)) {
            return null;
        }
        return TmcOperateServiceHelper.execOperate("save", "cfm_repaymentbill", datas,
                option != null ? option : OperateOption.create(), Boolean.TRUE);
    }

    public static OperationResult submit(DynamicObject[] datas, OperateOption option) {
        if (EmptyUtil.isEmpty(datas)) {
            return null;
        }
        // The form name comes from datas[0] alone, so the whole array is run under that one type.
        // For example, if the first bill's entity type is named cfm_repaymentbill, every element
        // is submitted as that form.
        return TmcOperateServiceHelper.execOperate("submit", datas[0].getDataEntityType().getName(), datas,
                option != null ? option : OperateOption.create());
    }

    public static OperationResult audit(DynamicObject[] datas, OperateOption option) {
        if (EmptyUtil.isEmpty(datas)) {
            return null;
        }
        return TmcOperateServiceHelper.execOperate("audit", datas[0].getDataEntityType().getName(), datas,
                option != null ? option : OperateOption.create());
    }

    public static OperationResult delete(Object[] ids, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("delete", "cfm_repaymentbill", ids,
                option != null ? option : OperateOption.create());
    }

    /**
     * The loanBills objects are sent to the cfm_repaymentbill form under the deleteinit key. An
     * empty or null array returns null.
     */
    public static OperationResult deleteinit(DynamicObject[] loanBills, OperateOption option) {
        if (EmptyUtil.isEmpty(loanBills)) {
            return null;
        }
        return TmcOperateServiceHelper.execOperate("deleteinit", "cfm_repaymentbill", loanBills,
                option != null ? option : OperateOption.create());
    }
}
