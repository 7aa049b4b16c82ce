/*
 * Rebuilds the repayment plan of each loan bill from its repayment bills after a plan is saved or
 * the bill is re-saved. Repayment bills for the batch are loaded in one query keyed by loan bill
 * id. Each bill's list, or null when it has none, is handed to LoanBillRepayPlanHelper.
 */
package kd.tmc.cfm.common.service.writeback;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanBillRepayPlanHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;

/**
 * @Description 借款单还款计划服务
 **/
public class LoanBillRepayPlanWriteService extends AbstractLoanBillWriteService{
    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        // One query serves the whole batch instead of one query per bill.
        List<Long> loanBillIds = getBillIds(loanBills);
        // 借款单对应还款单
        Map<Long, List<DynamicObject>> repaymentMap = RepaymentBillRepository.queryRepaymentByLoanBillIds(loanBillIds);

        for (DynamicObject loanBill : loanBills) {
            List<DynamicObject> repaymentBills = repaymentMap.get(loanBill.getLong("id"));
            LoanBillRepayPlanHelper.updateLoanBillRepayPlanList(loanBill, repaymentBills);
        }
    }

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        logger.info("还款计划保存反写, param:{}", param);
        this.doWrite(Collections.singletonList(loanBill), param);
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        // Runs on a re-save or for write-back types that write the repayment plan.
        return param.isReSaveLoan() || LoanWBTypeEnum.isWriteRepayPlan(param.getLoanWBType());
    }
}
