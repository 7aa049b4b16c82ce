/*
 * Turns a loan bill's data into PlanCallResult lists for interest calculation. Actual repayments
 * come from repayment records, grouped per loan bill and sorted by date. Planned repayments come
 * from the bill's repayplan_entry rows in stored order. Dates in both lists pass through
 * DateUtils.truncateDate, so the two can be compared with the plan dates.
 */
package kd.tmc.cfm.common.service.calcint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;

public class LoanBillRepaymentPlanHelper {



    /**
     * 获得实际还款明细
     * @param loanBillId   借款单ID
     * @return 还款明细列表
     */
    public static List<PlanCallResult> getAllRepayList(Long loanBillId) {
        // A null end date is passed through to the query as its date condition.
        return getAllRepayList(loanBillId, null);
    }

    /**
     * 获得实际还款明细
     */
    public static List<PlanCallResult> getAllRepayList(Long loanBillId, Date endDate) {
        Map<Long, List<PlanCallResult>> repayListMap = getAllRepayListMap(Collections.singletonList(loanBillId), endDate);
        // The returned list is never null for the requested id, because the loop below adds an
        // entry for every id.
        return repayListMap.get(loanBillId);
    }

    public static Map<Long, List<PlanCallResult>> getAllRepayListMap(List<Long> loanBillIds) {
        return getAllRepayListMap(loanBillIds, null);
    }

    /**
     * 获得实际还款明细
     * @param loanBillIds 借款单ID
     * @param endDate     查询日期条件
     * @return 还款明细列表
     */
    public static Map<Long, List<PlanCallResult>> getAllRepayListMap(List<Long> loanBillIds, Date endDate) {
        Map<Long, List<PlanCallResult>> repayListMap = new HashMap<>(10);
        DynamicObjectCollection repayBillColl = RepaymentBillRepository.queryRepaymentByLoanBillIds(loanBillIds, endDate);
        // Repayment rows are grouped by the loan bill on their loans entry; one PlanCallResult is
        // built per row.
        Map<Long, List<DynamicObject>> repayBillMap = repayBillColl.stream().collect(Collectors.groupingBy(r -> r.getLong("loans.e_loanbill")));
        // Every requested id gets a list, which is empty when it has no repayments; a repeated id
        // simply rebuilds the same list.
        for (Long loanBillId : loanBillIds) {
            List<PlanCallResult> repayBills = new ArrayList<>(8);
            List<DynamicObject> repayBillList = repayBillMap.get(loanBillId);
            if (repayBillList != null) {
                for (DynamicObject repayBill : repayBillList) {
                    PlanCallResult info = new PlanCallResult();
                    info.setBizDate(DateUtils.truncateDate(repayBill.getDate("bizdate")));
                    info.setPrinciple(repayBill.getBigDecimal("loans.e_repayamount"));
                    info.setPayInt(repayBill.getBoolean("loans.e_ispayinst"));
                    repayBills.add(info);
                }
                // 实际还款明细排序
                repayBills.sort(Comparator.comparing(PlanCallResult::getBizDate));
            }
            repayListMap.put(loanBillId, repayBills);
        }
        return repayListMap;
    }

    /**
     * 借款单还款计划列表数据
     */
    public static List<PlanCallResult> getAllRepayPlanList(DynamicObject loanBill) {
        List<PlanCallResult> repayPlanList = new ArrayList<>(10);
        // Returns a new ArrayList that callers may sort or change without touching anything else.
        repayPlanList.addAll(getRepayPlanList(loanBill));
        return repayPlanList;
    }


    /**
     * 还款计划集合
     */
    public static List<PlanCallResult> getRepayPlanList(DynamicObject loanBill) {
        List<PlanCallResult> repayPlanList = new ArrayList<>(10);
        // The rows keep their stored order and are not sorted here.
        DynamicObjectCollection colls = loanBill.getDynamicObjectCollection("repayplan_entry");
        for (DynamicObject repayPlan : colls) {
            PlanCallResult info = buildPlanCallResult(
                    DateUtils.truncateDate(repayPlan.getDate("exrepaymentdate")), repayPlan.getBigDecimal("exdrawamount"));
            repayPlanList.add(info);
        }
        return repayPlanList;
    }


    private static PlanCallResult buildPlanCallResult(Date bizDate, BigDecimal principle) {
        PlanCallResult plan = new PlanCallResult();
        plan.setBizDate(bizDate);
        plan.setPrinciple(principle);
        return plan;
    }

}
