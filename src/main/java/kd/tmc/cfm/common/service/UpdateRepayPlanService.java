package kd.tmc.cfm.common.service;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.enums.RepayStateEnum;

/**
 * 还款单回写还款计划
 */
public class UpdateRepayPlanService {

    private static final Log logger = LogFactory.getLog(UpdateRepayPlanService.class);

    /**
     * 按已还款金额更新还款计划
     * The repaid total (loans.e_repayamount of the rows of this loan) is spread over the plan rows
     * in exrepaymentdate order, each row taking up to its planned amount. A row with nothing left
     * to repay gets repaystate "1", the others "0".
     *
     * @param loanBill       借款单
     * @param repaymentBills 已审核已确认的还款单，每个借款分录一行
     */
    public void updateLoanBillRepayPlanList(DynamicObject loanBill, DynamicObjectCollection repaymentBills) {
        long loanBillId = loanBill.getLong("id");
        BigDecimal repayAmount = repaymentBills.stream()
                .filter(r -> r.getLong("loans.e_loanbill") == loanBillId)
                .map(r -> r.getBigDecimal("loans.e_repayamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        DynamicObjectCollection repayPlanColls = loanBill.getDynamicObjectCollection("repayplan_entry");
        List<DynamicObject> repayPlans = repayPlanColls.stream()
                .sorted(Comparator.comparing((DynamicObject p) -> p.getDate("exrepaymentdate"), Comparator.nullsLast(Comparator.<Date>naturalOrder()))
                        .thenComparing(p -> p.getInt("seq")))
                .collect(Collectors.toList());
        BigDecimal restAmount = repayAmount;
        for (DynamicObject repayPlan : repayPlans) {
            BigDecimal planAmount = repayPlan.getBigDecimal("exdrawamount");
            BigDecimal payedAmount = restAmount.min(planAmount).max(BigDecimal.ZERO);
            restAmount = restAmount.subtract(payedAmount);
            BigDecimal notRepayAmount = planAmount.subtract(payedAmount);
            repayPlan.set("erepayamount", payedAmount);
            repayPlan.set("enotrepayamount", notRepayAmount);
            repayPlan.set("repaystate", notRepayAmount.signum() <= 0 ? RepayStateEnum.PAYED.getValue() : RepayStateEnum.UNPAY.getValue());
        }
        logger.info("loanBillId:{}, repayAmount:{}, unallocated:{}", loanBillId, repayAmount, restAmount);
    }
}
