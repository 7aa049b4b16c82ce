/*
 * Static wrappers that run save, submit, audit, unaudit and delete on the cfm_loanbill form
 * through TmcOperateServiceHelper.execOperate. Every method swaps a null option for a fresh
 * OperateOption.create() before the call. Save, both submit overloads and the DynamicObject audit
 * return null for a null or empty input without calling the helper. The id-based audit, unaudit
 * and delete pass their ids on unchecked. Submit and audit are overloaded to take either loaded
 * bills or their ids.
 */
package kd.tmc.cfm.common.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Desc 放款申请单
 */
public class LoanBillOperate {


    /**
     * Returns null for null or empty datas, so no save runs and callers get no result object to
     * inspect.
     */
    public static OperationResult save(DynamicObject[] datas, OperateOption option) {
        if (EmptyUtil.isEmpty(datas)) {
            return null;
        }
        // A default option is created per call, so a caller passing null never shares option state
        // with other calls.
        OperateOption operateOption = option != null ? option : OperateOption.create();
        return TmcOperateServiceHelper.execOperate("save", "cfm_loanbill", datas, operateOption);
    }

    public static OperationResult submit(DynamicObject[] datas, OperateOption option) {
        if (EmptyUtil.isEmpty(datas)) {
            return null;
        }
        OperateOption operateOption = option != null ? option : OperateOption.create();
        return TmcOperateServiceHelper.execOperate("submit", "cfm_loanbill", datas, operateOption);
    }

    /**
     * This overload takes primary keys instead of loaded bills and has the same empty-input guard
     * as the DynamicObject version.
     */
    public static OperationResult submit(Object[] ids, OperateOption option) {
        if (EmptyUtil.isEmpty(ids)) {
            return null;
        }
        OperateOption operateOption = option != null ? option : OperateOption.create();
        return TmcOperateServiceHelper.execOperate("submit", "cfm_loanbill", ids, operateOption);
    }

    public static OperationResult audit(DynamicObject[] datas, OperateOption option) {
        if (EmptyUtil.isEmpty(datas)) {
            return null;
        }
        OperateOption operateOption = option != null ? option : OperateOption.create();
        return TmcOperateServiceHelper.execOperate("audit", "cfm_loanbill", datas, operateOption);
    }

    /**
     * Has no empty check, so an empty ids array still reaches the helper, unlike the DynamicObject
     * overload above.
     */
    public static OperationResult audit(Object[] ids, OperateOption option) {
        OperateOption operateOption = option != null ? option : OperateOption.create();
        return TmcOperateServiceHelper.execOperate("audit", "cfm_loanbill", ids, operateOption);
    }

    public static OperationResult unaudit(Object[] ids, OperateOption option) {
        OperateOption operateOption = option != null ? option : OperateOption.create();
        return TmcOperateServiceHelper.execOperate("unaudit", "cfm_loanbill", ids, operateOption);
    }

    public static OperationResult delete(Object[] ids, OperateOption option) {
        OperateOption operateOption = option != null ? option : OperateOption.create();
        return TmcOperateServiceHelper.execOperate("delete", "cfm_loanbill", ids, operateOption);
    }

}
