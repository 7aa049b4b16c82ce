/*
 * Works out a loan bill's interest plan: the total interest and one interest detail per settlement
 * period. callIntPlan picks one of three paths. For a paid-off bill whose repayment way isHbfx
 * does not match, it makes a single calculation up to the last repayment date. A custom interest
 * scheme yields nothing. Otherwise it builds settlement dates through the plan strategy factory,
 * moves them onto working days, and passes them to genIntPlan. genIntPlan walks the dates in
 * ascending order, and each period starts just after the end of the one before; callIntPlanByHand
 * enters that same walk with dates the caller supplies.
 */
package kd.tmc.cfm.common.service.calcint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.InterestCalcParam;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.enums.InschemeEnum;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.RateCycleWayEnum;
import kd.tmc.fbp.common.enums.RepaySchemeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RateExtInfo;
import kd.tmc.fbp.common.model.interest.RepayPlanCallRequest;
import kd.tmc.fbp.common.model.interest.RepaySchemeInfo;
import kd.tmc.fbp.common.model.interest.WorkCalendarAdjustParam;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fbp.service.factory.PlanCallStragetyFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 借款单计息计划服务类
 */
public class LoanBillIntPlanService {

    /**
     * One shared instance serves every call; genIntPlan uses it for each period's interest and for
     * the scale the total is rounded to.
     */
    private static final LoanBillCalcIntService loanBillCalcIntService = new LoanBillCalcIntService();

    /**
     * 调用计息计划
     *
     * @param loanBill
     */
    public Pair<BigDecimal, List<IntBillExtInfo>> callIntPlan(DynamicObject loanBill) {

        Date beginDate = getIntBeginDate(loanBill);
        Date endDate = loanBill.getDate("expiredate");
        // A renewal expiry date, when present, replaces the maturity date as the end of the plan.
        Date extendDate = loanBill.getDate("renewalexpiredate");
        if (EmptyUtil.isNoEmpty(extendDate)) {
            endDate = extendDate;
        }
        // A bill counts as paid off when its unpaid amount is zero or negative.
        boolean isPayOff = loanBill.getBigDecimal("notrepayamount").compareTo(BigDecimal.ZERO) <= 0;
        if (!RepaymentWayEnum.isHbfx(loanBill.getString("repaymentway")) && isPayOff) {
            //已结清时按最后还款日计算利息
            Date lastPayDate = loanBill.getDate("lastrepaydate");
            Date lastIntDate = loanBill.getDate("endinstdate");
            // Interest is computed only when the last repayment falls after the last settled
            // interest date, or when nothing has been settled yet; otherwise the result is a zero
            // total with an empty list.
            if (lastPayDate != null && (lastIntDate == null || lastPayDate.compareTo(lastIntDate) > 0)) {
                InterestCalcRequest request = InterestCalcRequest.build(loanBill, beginDate, lastPayDate, false);
                // Only repayments up to the last repayment date are queried, so the calculation
                // sees the same span it covers.
                request.setRepayList(LoanBillRepaymentPlanHelper.getAllRepayList(loanBill.getLong("id"), lastPayDate));
                IntBillExtInfo intBillExt = InterestCalcHelper.callInt(request);
                // The total is the single detail's amount.
                return Pair.of(intBillExt != null ? intBillExt.getAmount() : BigDecimal.ZERO, intBillExt != null ? Collections.singletonList(intBillExt) : Collections.emptyList());
            }
            return Pair.of(BigDecimal.ZERO, Collections.emptyList());
        }
        DynamicObject intSchema = loanBill.getDynamicObject("interestsettledplan");
        // Bills on a custom interest scheme get no generated plan here and return a zero total.
        if (intSchema != null && InschemeEnum.isCustom(intSchema.getString("intereststpd")) ) {
            return Pair.of(BigDecimal.ZERO, Collections.emptyList());
        }
        List<PlanCallResult> intPlanList = callIntPlan(loanBill, endDate);
        return genIntPlan(loanBill,intPlanList, beginDate);
    }

    /**
     * The caller's list is sorted in place by genIntPlan, so its order changes after the call.
     */
    public Pair<BigDecimal, List<IntBillExtInfo>>  callIntPlanByHand(DynamicObject loanBill, List<PlanCallResult> intPlanList) {
        Date beginDate = getIntBeginDate(loanBill);
        return genIntPlan(loanBill,intPlanList, beginDate);
    }


    /**
     * Interest starts on startintdate, or on the day after endinstdate once interest has been
     * settled; for example, settled through day 20 means the next period starts on day 21.
     */
    private Date getIntBeginDate(DynamicObject loanBill) {
        Date beginDate = loanBill.getDate("startintdate");
        Date lastIntDate = loanBill.getDate("endinstdate");
        if (EmptyUtil.isNoEmpty(lastIntDate)) {
            // 上次不为空计息计息日期时进行计息日+1
            beginDate = DateUtils.getNextDay(lastIntDate, 1);
        }
        return beginDate;
    }

    /**
     * Chains the periods. Each period runs from the running start date to its plan date, and the
     * start then moves past the end date the calculation returned. Amounts are summed, and only
     * the total is rounded.
     */
    private Pair<BigDecimal, List<IntBillExtInfo>> genIntPlan(DynamicObject loanBill, List<PlanCallResult> intPlanList, Date startDate) {
        List<IntBillExtInfo> list = new ArrayList<>(10);
        // 还款方式
        RepaymentWayEnum repayWay = RepaymentWayEnum.valueOf(loanBill.getString("repaymentway"));
        // 头尾规则
        IntHTRuleEnum htRuleEnum = getIntHTRule(loanBill);
        // 本金
        BigDecimal principle = loanBill.getBigDecimal("drawamount");
        // 利率列表
        List<RateExtInfo> rateList = LoanBillRateHelper.getRateList(loanBill);
        // 还款计划列表
        List<PlanCallResult> repayPlanList = LoanBillRepaymentPlanHelper.getAllRepayPlanList(loanBill);
        // For the repayment way isDebx matches, plan principals are zeroed first and then filled
        // period by period from each computed detail. This requires the repayment plan to have at
        // least as many entries as there are interest periods, matched by position.
        boolean isDebx = RepaymentWayEnum.isDebx(loanBill.getString("repaymentway"));
        if (isDebx) {
            initDebxPrinciple(repayPlanList);
        }
        BigDecimal totalAmt = BigDecimal.ZERO;
        // 计息计划按日期先升序排列
        intPlanList.sort(Comparator.comparing(PlanCallResult::getBizDate));
        int size = intPlanList.size();
        for (int index = 0; index < size; index++) {
            PlanCallResult intPlan = intPlanList.get(index);
            Date beginDate = startDate;
            Date endDate = intPlan.getBizDate();
            // 生成计息参数信息
            InterestCalcParam  calcParam = InterestCalcParam.build(repayPlanList, rateList, beginDate, endDate, principle, index + 1,
                    repayWay, htRuleEnum, false).setLastTotalInt(BigDecimal.ZERO);
            // 本计息期计息明细
            IntBillExtInfo intBillExt = loanBillCalcIntService.callLoanBillInt(loanBill, calcParam, true);
            // A null result skips the period without moving the start date, so the next period
            // also covers this span.
            if (null == intBillExt) {
                continue;
            }
            List<IntBillDetailExtInfo> details = intBillExt.getExtDetails();
            // The detail is dated on the planned settlement date even when the calculation reports
            // another date.
            if (endDate.compareTo(intBillExt.getBizDate()) != 0) {
                //业务日期与结息日不一致时以结息日为准
                intBillExt.setBizDate(endDate);
            }
            if (isDebx && EmptyUtil.isNoEmpty(details)) {
                repayPlanList.get(index).setPrinciple(details.get(0).getPrinciple());
            }
            BigDecimal amount = intBillExt.getAmount();
            // A period whose amount EmptyUtil treats as empty is left out of both the list and the
            // total.
            if (EmptyUtil.isNoEmpty(amount)) {
                list.add(intBillExt);
                totalAmt = totalAmt.add(amount);
            }
            // The start moves only when the plan date lies after it. Under noheadnotail and
            // noheadtail the next period starts on the previous end date itself; otherwise it
            // starts a day later, so a period ending on day 30 is followed by one starting on day
            // 31.
            if (intPlan.getBizDate().after(startDate)) {
                int addDays = htRuleEnum != IntHTRuleEnum.noheadnotail && htRuleEnum != IntHTRuleEnum.noheadtail ? 1 : 0;
                startDate = DateUtils.getNextDay(intBillExt.getEndDate(), addDays);
            }
        }
        int loanBillScale = loanBillCalcIntService.getLoanBillScale(loanBill);
        // The total is rounded half-up to the bill's scale; the individual details are not
        // rescaled.
        return Pair.of(totalAmt.setScale(loanBillScale, RoundingMode.HALF_UP),list);
    }

    /**
     * 初始化等额本息本金
     */
    private List<PlanCallResult> initDebxPrinciple(List<PlanCallResult> repayList) {
        // Changes the given list in place; the returned reference is the same list.
        for (PlanCallResult repayPlan : repayList) {
            repayPlan.setPrinciple(BigDecimal.ZERO);
        }
        return repayList;
    }


    private IntHTRuleEnum getIntHTRule(DynamicObject loanBill) {
        DynamicObject factory = loanBill.getDynamicObject("productfactory");
        // Without a product factory, headnotail applies; with one, the stored rule string must
        // name an IntHTRuleEnum constant or valueOf throws.
        IntHTRuleEnum intHTRule = IntHTRuleEnum.headnotail;
        if (EmptyUtil.isNoEmpty(factory)) {
            intHTRule = IntHTRuleEnum.valueOf(factory.getString("intheadtailrule"));
        }
        return intHTRule;
    }

    /**
     * 调用计息计划
     *
     * @param loanBill 当前借款单
     * @param endDate  欠款结束日期
     */
    private List<PlanCallResult> callIntPlan(DynamicObject loanBill, Date endDate) {
        List<PlanCallResult> repayPlanList = LoanBillRepaymentPlanHelper.getAllRepayPlanList(loanBill);
        RepaymentWayEnum repayWay = RepaymentWayEnum.valueOf(loanBill.getString("repaymentway"));
        SettleIntModeEnum settleMode = SettleIntModeEnum.valueOf(loanBill.getString("settleintmode"));
        // 构建计息计划参数
        RepayPlanCallRequest request = new RepayPlanCallRequest();
        // The plan always starts at startintdate, not at the day after the last settlement, so
        // already settled periods can appear in the result.
        request.setBeginDate(loanBill.getDate("startintdate"))
                .setEndDate(endDate)
                .setRepayWay(repayWay)
                .setBalanceList(repayPlanList)
                .setSettleIntMode(settleMode)
        ;
        RepaySchemeInfo schemeInfo = trans2RepaySchemeInfo(loanBill);
        request.setSchemeInfo(schemeInfo);
        WorkCalendarAdjustParam adjustParam = LoanBillHelper.buildWorkCalendarAdjustParam(loanBill, "payintadjustrule");
        // Only a to-cycle scheme with a fixed rate cycle hands the work calendar to the plan
        // strategy. Every other case shifts the dates after the plan is built. With no scheme this
        // is false and adjustParam is not read here.
        boolean isFixCycleAdjust = schemeInfo != null && RepaySchemeEnum.isToCycle(schemeInfo.getRepayScheme().getValue())
                && RateCycleWayEnum.FixCycle == adjustParam.getRateCycleWay();
        if (isFixCycleAdjust) {
            request.setWorkCalendarAdjustParam(adjustParam);
        }
        List<PlanCallResult> callResults = PlanCallStragetyFactory.createIntPlanCallStragety().createPlan(request);
        if (!isFixCycleAdjust) {
            // 非固定周期调整时，生成计划后再按工作日历调整计息计划日期
            callResults = updatePlanListByAdjustRule(callResults, adjustParam);
        }
        return callResults;
    }

    /**
     * 按工作日历调整规则调整计息计划日期
     */
    public List<PlanCallResult> updatePlanListByAdjustRule(List<PlanCallResult> callResults, WorkCalendarAdjustParam adjustParam) {
        // Plans that land on the same working day collapse into one. If Saturday and Sunday both
        // move to Monday, the plan put last replaces the other, and a plan already dated Monday is
        // replaced as well. The date of each moved PlanCallResult is changed in place.
        if (adjustParam != null && adjustParam.isCanAdjust()) {
            AdjustMethodEnum adjustMethod = adjustParam.getAdjustMethod();
            // If the input already holds equal dates, only the first plan for that date is kept in
            // the map.
            Map<Date, PlanCallResult> datePlanMap = callResults.stream().collect(Collectors.toMap(PlanCallResult::getBizDate, r -> r, (r1, r2) -> r1));
            for (PlanCallResult callResult : callResults) {
                Date bizDate = callResult.getBizDate();
                Date adjustBizDate = TermHelper.callAdjustSettleDate(adjustParam.getWorkCalendars(), bizDate, adjustMethod);
                if (bizDate.compareTo(adjustBizDate) == 0) {
                    continue;
                }
                datePlanMap.remove(bizDate);
                callResult.setBizDate(adjustBizDate);
                datePlanMap.put(adjustBizDate, callResult);
            }
            List<PlanCallResult> planList = new ArrayList<>(datePlanMap.values());
            planList.sort(Comparator.comparing(PlanCallResult::getBizDate));
            return planList;
        } else {
            return callResults;
        }
    }

    /**
     * 转成还款方案数据
     *
     * @param loanBill 当前借款单
     */
    private RepaySchemeInfo trans2RepaySchemeInfo(DynamicObject loanBill) {
        DynamicObject intSchema = loanBill.getDynamicObject("interestsettledplan");
        if (intSchema == null) {
            // A null scheme also makes isFixCycleAdjust false in callIntPlan.
            return null;
        }
        // The full scheme record is loaded from cache by id, because the bill's reference may not
        // carry every field read below.
        DynamicObject schemeObj = TmcDataServiceHelper.loadSingleFromCache(intSchema.getLong("id"), "cfm_inscheme");
        RepaySchemeInfo schemeInfo = new RepaySchemeInfo();
        schemeInfo.setRepayScheme(RepaySchemeEnum.getByValue(schemeObj.getString("intereststpd")));
        schemeInfo.setRepayMonths(ListUtils.strToIntList(schemeObj.getString("intereststmh")));
        String day = schemeObj.getString("intereststday");
        // The repay day is set only when present, and it must be numeric or parseInt throws
        // NumberFormatException.
        if (EmptyUtil.isNotBlank(day)) {
            schemeInfo.setRepayDay(Integer.parseInt(day));
        }
        schemeInfo.setOffetDay(schemeObj.getInt("offetday"));
        schemeInfo.setRepayMonthSettle(schemeObj.getBoolean("drawmonthsettle"));
        return schemeInfo;
    }


}
