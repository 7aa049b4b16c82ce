package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.service.calcint.LoanBillCalcIntService;
import kd.tmc.cfm.common.service.calcint.LoanBillIntPlanService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.WorkCalendarAdjustParam;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 计息帮助类
 * Static entry points to the loan bill interest services; every method hands on to the service
 * that does the work.
 */
public class InterestCalcHelper {

    private static final LoanBillCalcIntService loanBillCalcIntService = new LoanBillCalcIntService();

    private static final LoanBillIntPlanService loanBillIntPlanService = new LoanBillIntPlanService();

    /**
     * 按工作日历调整规则调整计划日期
     * The plans are changed in place; callers may ignore the returned list.
     */
    public static List<PlanCallResult> updatePlanListByAdjustRule(List<PlanCallResult> callResults, WorkCalendarAdjustParam adjustParam) {
        return loanBillIntPlanService.updatePlanListByAdjustRule(callResults, adjustParam);
    }

    /**
     * 计算还款本金至还款日的利息
     */
    public static IntBillExtInfo callInt(DynamicObject loanBill, Date endDate, BigDecimal repayAmt) {
        return loanBillCalcIntService.callInt(loanBill, endDate, repayAmt);
    }

    /**
     * 计算借款单利息
     */
    public static IntBillExtInfo callInt(InterestCalcRequest request) {
        return loanBillCalcIntService.callLoanBillInt(request);
    }

    /**
     * 调用计息计划
     */
    public static Pair<BigDecimal, List<IntBillExtInfo>> callIntPlan(DynamicObject loanBill) {
        return loanBillIntPlanService.callIntPlan(loanBill);
    }

    /**
     * 获取完整的借款单
     */
    public static DynamicObject getLoanBill(Long loanBillId) {
        return LoanBillRepository.loadSingle(loanBillId);
    }

    /**
     * 批量获取完整的借款单
     * Never null; ids that load nothing are left out.
     */
    public static List<DynamicObject> getLoanBills(List<Long> loanBillIds) {
        DynamicObject[] loanBills = TmcDataServiceHelper.load(loanBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("cfm_loanbill"));
        return new ArrayList<>(Arrays.asList(loanBills));
    }
}
