/*
 * Writes repayment results back to loan bills and their contracts after repayment bills are
 * confirmed or unconfirmed. Bills are grouped by contract, and each contract's repayment rows and
 * drawn amount are loaded in one query for all contracts. For each bill, its own rows give the
 * repaid amount, outstanding amount, last repayment date and clear date. They are then handed to
 * LoanBillRepayPlanHelper to refresh the repayment plan. The contract's repaid total is then
 * summed over all its rows, and its outstanding and, for cycle loans, undrawn amounts are derived
 * from it.
 */
package kd.tmc.cfm.common.service.writeback;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanBillRepayPlanHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 借款单还款反写服务
 **/
public class LoanBillRepayBillWriteService extends AbstractLoanBillWriteService{

    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        // Grouping by contract lets each contract's totals be recomputed once, even when several
        // of its bills are in the batch.
        Map<Long, List<DynamicObject>> contractMap = loanBills.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("loancontractbill.id")));

        // 合同下提款单的还款单
        Map<Long, List<DynamicObject>> contractRepayBillMap = RepaymentBillRepository
                .getRepaymentByContractBillIds(contractMap.keySet());

        // 合同下提款单已放款金额
        Map<Long, BigDecimal> drawAmountMap = LoanBillRepository.queryDrawAmountByContractIds(contractMap.keySet());

        for (Map.Entry<Long, List<DynamicObject>> entry : contractMap.entrySet()) {
            Long contractId = entry.getKey();
            List<DynamicObject> contractRepayBills = contractRepayBillMap.get(contractId);
            List<DynamicObject> loanBillList = contractMap.get(contractId);

            // Every bill in the group shares this contract, so the first bill is enough to reach
            // it.
            DynamicObject contractBill = this.getContractBill(loanBillList.get(0));
            // Rows are keyed by the loan bill they repay; a bill without rows gets null, which
            // updateLoanBillInfo treats as nothing repaid.
            Map<Long, List<DynamicObject>> loanBillRepaymentMap = contractRepayBills.stream()
                    .collect(Collectors.groupingBy(d -> d.getLong("loans.e_loanbill")));

            for (DynamicObject loanBill : loanBillList) {
                long loanBillId = loanBill.getLong("id");

                //借款单还款单分录
                List<DynamicObject> repayBills = loanBillRepaymentMap.get(loanBillId);
                // This runs first because it sorts the bill's rows in place by business date and
                // then modify time; the plan helper receives them in that order.
                this.updateLoanBillInfo(loanBill, repayBills);
                LoanBillRepayPlanHelper.updateLoanBillRepayPlanList(loanBill, repayBills);
            }

            BigDecimal yetLoanAmt = drawAmountMap.get(contractId);
            // The contract total adds the converted repayment amount of every row under the
            // contract, not only rows of bills in this batch.
            BigDecimal yetRepayAmt = contractRepayBills.stream()
                    .map(o -> o.getBigDecimal("loans.e_convertrepayamt"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            this.updateContractBillAmount(contractBill, yetLoanAmt, yetRepayAmt);
        }
    }

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        logger.info("还款单确认、取消确认, param:{} ", param);
        this.doWrite(Collections.singletonList(loanBill), param);
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        return param.isReSaveLoan() || LoanWBTypeEnum.isWriteRepayAmt(param.getLoanWBType());
    }

    /**
     * 更新借款单累计还款金额和尚未还款金额
     */
    private void updateLoanBillInfo(DynamicObject loanBill, List<DynamicObject> repayBillList) {
        BigDecimal repayAmount = BigDecimal.ZERO;
        Date lastRepayDate = null;

        BigDecimal lastPayIntAmt = BigDecimal.ZERO;   //最后一笔还款实付利息金额
        boolean lastIsPayInst = false;                //最后一笔还款是否付息
        if (EmptyUtil.isNoEmpty(repayBillList)) {
            // 排序[ bizdate升序 , modifytime升序 ]
            repayBillList.sort(Comparator.comparing((DynamicObject b) -> b.getDate("bizdate")).
                    thenComparing(c -> c.getDate("modifytime")));
            // 列表最后一条为最后一笔还款
            DynamicObject lastRepayBill = repayBillList.get(repayBillList.size() - 1);
            lastPayIntAmt = lastRepayBill.getBigDecimal("loans.e_actintamt");
            lastIsPayInst = lastRepayBill.getBoolean("loans.e_ispayinst");
            lastRepayDate = lastRepayBill.getDate("bizdate");

            repayAmount = repayBillList.stream()
                    .map(o -> o.getBigDecimal("loans.e_repayamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        // Example: drawamount 1000 with rows of 400 and 600 gives repayamount 1000 and
        // notrepayamount 0, so the bill is cleared on the last row's date.
        BigDecimal notRepayAmount = loanBill.getBigDecimal("drawamount").subtract(repayAmount);
        loanBill.set("repayamount", repayAmount);
        loanBill.set("notrepayamount", notRepayAmount);
        loanBill.set("lastrepaydate", lastRepayDate);

        // compareTo ignores scale, so 0.00 counts as fully repaid.
        if(notRepayAmount.compareTo(BigDecimal.ZERO) == 0){
            loanBill.set("cleardate", lastRepayDate);

            //最后一笔还款已付息且全部还清，结息日取最后还款日的前一天
            if (lastIsPayInst && EmptyUtil.isNoEmpty(lastPayIntAmt)) {
                loanBill.set("endinstdate", DateUtils.getLastDay(lastRepayDate, 1));
            }
        }else{
            // A bill that is no longer fully repaid, for example after unconfirming, loses its
            // clear date.
            loanBill.set("cleardate", null);
        }
        logger.info("loanBillId:{},notRepayAmount:{}", loanBill.getPkValue(), notRepayAmount);
    }

    /**
     * 更新借款合同累计还款金额和尚未还款金额
     */
    private void updateContractBillAmount(DynamicObject contractBill, BigDecimal yetLoanAmt, BigDecimal yetRepayAmt) {
        // 累计还款
        contractBill.set("repayamount", yetRepayAmt);
        // 尚未还款
        contractBill.set("notrepayamount", yetLoanAmt.subtract(yetRepayAmt));
        // Example: amount 1000, drawamount 800 and repaid 300 give a renewable undrawn amount of
        // 500. Non-cycle contracts keep their undrawn amount unchanged.
        if(contractBill.getBoolean("iscycleloan")){
            // 可循环额度 = 总额 - 已放款 + 已还款
            BigDecimal amount = contractBill.getBigDecimal("amount");
            BigDecimal drawAmount = contractBill.getBigDecimal("drawamount");
            contractBill.set("notdrawamount", amount.subtract(drawAmount).add(yetRepayAmt));
        }
    }
}
