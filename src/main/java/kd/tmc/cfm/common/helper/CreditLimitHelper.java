package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.LoanTypeEnum;

/**
 * 授信额度
 */
public class CreditLimitHelper {

    /**
     * 是否使用银团借款明细中的额度：银团贷款时为 true
     *
     * @param productFactory 产品工厂
     * @param loanType       借款类型
     */
    public static boolean isBanksLoanLimit(DynamicObject productFactory, String loanType) {
        return LoanTypeEnum.isBanksLoan(loanType);
    }

    /**
     * 获取实际占用的授信额度：明细中的额度即为占用额度，空值返回 null
     *
     * @param creditLimit 明细中的额度
     */
    public static DynamicObject getRealCreditLimit(DynamicObject creditLimit) {
        return creditLimit;
    }
}
