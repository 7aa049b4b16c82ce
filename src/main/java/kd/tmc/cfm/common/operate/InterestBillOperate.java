/*
 * Static wrappers that run operations on the cfm_interestbill form through
 * TmcOperateServiceHelper.execOperate. Each method passes a fixed operation key, the bills or ids
 * and the caller's option straight on, and returns the helper's OperationResult unchanged.
 */
package kd.tmc.cfm.common.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 付息通知单
 */
public class InterestBillOperate {

    /**
     * A null or empty bills array returns null without calling the helper, so callers must check
     * for null before reading the result.
     */
    public static OperationResult submit(DynamicObject[] bills, OperateOption option) {
        if (EmptyUtil.isEmpty(bills)) {
            return null;
        }
        return TmcOperateServiceHelper.execOperate("submit", "cfm_interestbill", bills, option);
    }

    /**
     * Unlike submit, the ids are not checked here, and the option is passed as given, even when it
     * is null.
     */
    public static OperationResult audit(Object[] billIds, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("audit", "cfm_interestbill", billIds, option);
    }

    public static OperationResult unaudit(Object[] billIds, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("unaudit", "cfm_interestbill",billIds, option);
    }

    public static OperationResult delete(Object[] billIds, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("delete", "cfm_interestbill",billIds, option);
    }

    public static OperationResult businessConfirm(Object[] billIds, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("businessconfirm", "cfm_interestbill", billIds, option);
    }

    public static OperationResult cancelConfirm(Object[] billIds, OperateOption option) {
        return TmcOperateServiceHelper.execOperate("cancelconfirm", "cfm_interestbill",billIds, option);
    }
}
