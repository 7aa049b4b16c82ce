/*
 * Rebuilds the rate adjustment list for a batch of loan bills, passing the write-back type and the
 * schedule flag to CfmRateAdjustHelper. The filter accepts every re-save and skips accrual
 * write-backs and free-rate bills. It also skips products that do not call interest. In the
 * remaining cases it lets through repayment plan writes, extensions, interest write-backs when
 * adjustment happens after interest, and repayment or interest on no-fixed-term bills.
 */
package kd.tmc.cfm.common.service.writeback;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.RateAdjustStyleEnum;
import kd.tmc.cfm.common.helper.CfmRateAdjustHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 借款单更新利率调整反写服务
 **/
public class LoanBillRateAdjustWriteService extends AbstractLoanBillWriteService{
    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        this.doWrite(Collections.singletonList(loanBill), param);
    }

    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        logger.info("更新汇率重置列表, param: {}", param);
        // The whole batch goes to the helper in one call, and the single-bill overload wraps its
        // bill in a list, so both paths share this code.
        CfmRateAdjustHelper.updateRateAdjustList(loanBills, param.getLoanWBType(), param.isFromSch());
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        if (param.isReSaveLoan()) {
            return true;
        }

        LoanWBTypeEnum loanWbType = param.getLoanWBType();
        if(!LoanWBTypeEnum.isNotPreInterest(loanWbType)){
            return false;
        }
        if(isFreeRate(loanBill)){
            return false;
        }

        DynamicObject productFactory = loanBill.getDynamicObject("productfactory");
        // A bill with no product factory counts as calling interest, so only a product that
        // explicitly clears iscallint is skipped.
        boolean isCallInt = EmptyUtil.isEmpty(productFactory) || productFactory.getBoolean("iscallint");
        if(!isCallInt) {
            return false;
        }
        // An interest write-back qualifies only when the bill's rate adjustment style is
        // after-interest.
        boolean isAfterIntAudit = LoanWBTypeEnum.INTEREST == loanWbType
                && RateAdjustStyleEnum.isAfterint(loanBill.getString("rateadjuststyle"));

        // No-fixed-term bills also need a new adjustment list after repayment or interest, since
        // those write-backs move their expiry.
        boolean isNoFixedTerm = loanBill.getBoolean("isnofixedterm")
                && (LoanWBTypeEnum.REPAYMENT == loanWbType || LoanWBTypeEnum.INTEREST == loanWbType);

        return LoanWBTypeEnum.isWriteRepayPlan(loanWbType) || LoanWBTypeEnum.EXTEND == loanWbType
                || isAfterIntAudit || isNoFixedTerm;
    }
}
