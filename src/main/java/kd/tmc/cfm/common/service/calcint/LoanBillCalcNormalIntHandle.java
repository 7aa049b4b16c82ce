/*
 * Computes the normal interest of one period of a loan bill. callLoanInt narrows the request to
 * the counted days, using the plan period and the head/tail rule. splitDetails cuts those days
 * into segments that each have one balance and one rate, and calcDetailAmount prices each segment.
 * callLoanInt then sums the segments into an IntBillExtInfo. For equal-instalment repayment,
 * getDebxPrinciple replaces the first detail's principal with the period's instalment principal.
 * Dates are compared as calendar days in the JVM default time zone.
 */
package kd.tmc.cfm.common.service.calcint;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.InterestCalcParam;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RateExtInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 借款单普通计息
 */
public class LoanBillCalcNormalIntHandle {

    /**
     * Rates are in percent, so each interest formula divides by this.
     */
    protected static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * Day-count basis when the bill's "basis" names none of 360, 365 or 366.
     */
    private static final int DEFAULT_BASIS_DAY = 360;

    /**
     * find() takes the first 360, 365 or 366 anywhere in the basis text, so "A/365" gives 365.
     */
    private static final Pattern BASIS_PATTERN = Pattern.compile("36[056]");

    /**
     * 计算一个计息期的利息
     * The days counted in [beginDate, endDate] follow the head/tail rule; a pre-interest
     * calculation also counts endDate. The counted days are split into segments at repayment
     * dates and rate changes, and each segment gives balance × rate / 100 × days / basis, rounded
     * to the param's scale. The result's end date is the last counted day and its bizDate the
     * given end date. Returns null when no day is counted or there is no rate.
     *
     * @param loanBill 借款单
     * @param param    计息参数
     * @return IntBillExtInfo
     */
    public IntBillExtInfo callLoanInt(DynamicObject loanBill, InterestCalcParam param) {
        // An empty rate list has to stop here, because getRate reads element 0 without a check.
        if (param.getBeginDate() == null || param.getEndDate() == null || EmptyUtil.isEmpty(param.getRateList())) {
            return null;
        }
        IntHTRuleEnum intHTRule = param.getIntHTRule() == null ? IntHTRuleEnum.headnotail : param.getIntHTRule();
        // headnotail counts the begin day only, headtail counts both days and noheadtail counts
        // the end day only; a rule in neither pair counts neither day.
        boolean isHead = IntHTRuleEnum.headnotail == intHTRule || IntHTRuleEnum.headtail == intHTRule;
        boolean isTail = IntHTRuleEnum.headtail == intHTRule || IntHTRuleEnum.noheadtail == intHTRule;
        LocalDate beginDay = toLocalDate(param.getBeginDate());
        LocalDate endDay = toLocalDate(param.getEndDate());
        // 按还款计划期次计息：只计本期(上期还款日或起息日至本期还款日)在请求区间内的天数
        List<PlanCallResult> planList = param.getRepayPlanList();
        int period = param.getPeriod();
        // A period outside 1..plan size leaves the requested range as it is.
        if (planList != null && period >= 1 && period <= planList.size()) {
            // Narrowing only shrinks the range. For example, with period 2 and plan dates on the
            // 10th of months 3 and 6, a request running from month 1 to the end of month 6 is cut
            // to the 10th of month 3 through the 10th of month 6.
            LocalDate periodEnd = toLocalDate(planList.get(period - 1).getBizDate());
            if (period > 1) {
                LocalDate periodBegin = toLocalDate(planList.get(period - 2).getBizDate());
                beginDay = periodBegin.isAfter(beginDay) ? periodBegin : beginDay;
            }
            endDay = periodEnd.isBefore(endDay) ? periodEnd : endDay;
        }
        LocalDate firstDay = beginDay.plusDays(isHead ? 0 : 1);
        // Example: begin on the 1st and end on the 31st. headnotail counts the 1st to the 30th (30
        // days) and headtail counts 31 days. A pre-interest call under headnotail also counts the
        // 31st.
        LocalDate lastDay = endDay.minusDays(isTail || param.isPreInt() ? 0 : 1);
        // For example, under headnotail a begin day equal to the end day leaves no counted day, so
        // the result is null.
        if (lastDay.isBefore(firstDay)) {
            return null;
        }
        List<IntBillDetailExtInfo> details = splitDetails(param, firstDay, lastDay, getBasisDay(loanBill));
        calcDetailAmount(loanBill, param, details);

        IntBillExtInfo intBill = new IntBillExtInfo();
        // The requested begin date is kept, not the plan-narrowed or head-shifted day, while the
        // end date is the last counted day.
        intBill.setBeginDate(toDate(toLocalDate(param.getBeginDate())));
        intBill.setEndDate(toDate(lastDay));
        intBill.setBizDate(toDate(toLocalDate(param.getEndDate())));
        intBill.setAmount(sum(details, IntBillDetailInfo::getAmount));
        intBill.setBenchmarkInt(sum(details, IntBillDetailExtInfo::getBenchmarkInt));
        intBill.setFloatInt(sum(details, IntBillDetailExtInfo::getFloatInt));
        // 等额本息：首条明细的本金为本期应还本金
        if (RepaymentWayEnum.debx == param.getRepayWay()) {
            // get(0) cannot fail because splitDetails always adds firstDay, so there is at least
            // one detail.
            IntBillDetailExtInfo firstDetail = details.get(0);
            firstDetail.setPrinciple(getDebxPrinciple(param, firstDetail.getRate()));
        }
        intBill.setDetails(new ArrayList<IntBillDetailInfo>(details));
        intBill.setExtDetails(details);
        return intBill;
    }

    /**
     * 按还款日和利率变动日拆分计息明细
     * A repayment reduces the balance from its own date on; repayments before the first day reduce
     * the opening balance.
     */
    private List<IntBillDetailExtInfo> splitDetails(InterestCalcParam param, LocalDate firstDay, LocalDate lastDay, int basisDay) {
        List<PlanCallResult> repayList = param.getRepayList() == null ? Collections.emptyList() : param.getRepayList();
        List<RateExtInfo> rateList = param.getRateList();
        // The TreeSet sorts the dates and drops duplicates, so a repayment and a rate change on
        // the same day open only one segment.
        TreeSet<LocalDate> beginDays = new TreeSet<>();
        beginDays.add(firstDay);
        for (PlanCallResult repay : repayList) {
            addBeginDay(beginDays, repay.getBizDate(), firstDay, lastDay);
        }
        for (RateExtInfo rate : rateList) {
            addBeginDay(beginDays, rate.getBeginDate(), firstDay, lastDay);
        }
        List<LocalDate> days = new ArrayList<>(beginDays);
        List<IntBillDetailExtInfo> details = new ArrayList<>(days.size());
        for (int i = 0; i < days.size(); i++) {
            LocalDate segBegin = days.get(i);
            // Each segment ends the day before the next one begins. For example, with firstDay the
            // 1st, a rate change on the 11th and lastDay the 30th, the segments are the 1st–10th
            // (10 days) and the 11th–30th (20 days).
            LocalDate segEnd = i + 1 < days.size() ? days.get(i + 1).minusDays(1) : lastDay;
            RateExtInfo rate = getRate(rateList, segBegin);
            IntBillDetailExtInfo detail = new IntBillDetailExtInfo();
            detail.setSeq(i + 1);
            detail.setBeginDate(toDate(segBegin));
            detail.setEndDate(toDate(segEnd));
            detail.setDays((int) ChronoUnit.DAYS.between(segBegin, segEnd) + 1);
            // The balance on the segment's first day holds for the whole segment, because any
            // repayment inside it would have opened a new segment.
            detail.setPrinciple(getBalance(param.getPrinciple(), repayList, segBegin));
            detail.setRate(rate.getRate());
            detail.setFloatRate(rate.getFloatRate() == null ? BigDecimal.ZERO : rate.getFloatRate());
            detail.setBasisDay(basisDay);
            detail.setIntType(InterTypeEnum.normal);
            // The confirm date starts on the segment's first day.
            detail.setBeginConfirmDate(toDate(segBegin));
            details.add(detail);
        }
        return details;
    }

    private void addBeginDay(TreeSet<LocalDate> beginDays, Date date, LocalDate firstDay, LocalDate lastDay) {
        if (date == null) {
            return;
        }
        LocalDate day = toLocalDate(date);
        // Strictly after firstDay because firstDay is already present. A date on lastDay is
        // allowed and opens a one-day segment.
        if (day.isAfter(firstDay) && !day.isAfter(lastDay)) {
            beginDays.add(day);
        }
    }

    /**
     * 计算明细利息：余额 × 利率 / 100 × 天数 / 计息基准天数
     */
    protected void calcDetailAmount(DynamicObject loanBill, InterestCalcParam param, List<IntBillDetailExtInfo> details) {
        int scale = param.getScale();
        for (IntBillDetailExtInfo detail : details) {
            // Example: principal 1,000,000 for 30 days at 3.6 with a float part of 0.5 and basis
            // 360. The base is 30,000,000 and the divisor 36,000, so the amount is 3000.00, the
            // float interest 416.67 and the benchmark interest 2583.33.
            BigDecimal base = detail.getPrinciple().multiply(BigDecimal.valueOf(detail.getDays()));
            BigDecimal divisor = BigDecimal.valueOf(detail.getBasisDay()).multiply(HUNDRED);
            BigDecimal amount = base.multiply(detail.getRate()).divide(divisor, scale, RoundingMode.HALF_UP);
            BigDecimal floatInt = base.multiply(detail.getFloatRate()).divide(divisor, scale, RoundingMode.HALF_UP);
            detail.setAmount(amount);
            detail.setFloatInt(floatInt);
            // The benchmark interest is the difference, not a third rounding, so benchmark plus
            // float always equals the amount.
            detail.setBenchmarkInt(amount.subtract(floatInt));
        }
    }

    /**
     * 等额本息本期应还本金
     * The balance at the period start is the principal less the plan principal of the earlier
     * periods. The last period takes the whole balance; the others take the annuity instalment
     * less the period interest, at the annual rate spread over the months of the period.
     */
    private BigDecimal getDebxPrinciple(InterestCalcParam param, BigDecimal rate) {
        // Falls back to the repayment list when there is no plan list; with neither, the size is 0
        // and the result is 0.
        List<PlanCallResult> planList = param.getRepayPlanList() != null ? param.getRepayPlanList() : param.getRepayList();
        int period = param.getPeriod();
        int size = planList == null ? 0 : planList.size();
        if (period < 1 || period > size) {
            return BigDecimal.ZERO;
        }
        BigDecimal balance = param.getPrinciple();
        for (int i = 0; i < period - 1; i++) {
            BigDecimal principle = planList.get(i).getPrinciple();
            balance = balance.subtract(principle == null ? BigDecimal.ZERO : principle);
        }
        if (balance.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        int scale = param.getScale();
        // The last period takes the whole balance, so rounding left over from earlier periods is
        // cleared.
        if (period == size) {
            return balance.setScale(scale, RoundingMode.HALF_UP);
        }
        int remainPeriods = size - period + 1;
        Date prevDate = period > 1 ? planList.get(period - 2).getBizDate() : param.getBeginDate();
        Date curDate = planList.get(period - 1).getBizDate();
        // Counts the months between the first days of the two months, at least 1. Quarterly plan
        // dates give 3, and two dates in the same month give 1.
        long months = Math.max(1, ChronoUnit.MONTHS.between(toLocalDate(prevDate).withDayOfMonth(1), toLocalDate(curDate).withDayOfMonth(1)));
        // For example, an annual rate of 6 over 1 month gives 6 × 1 / 1200 = 0.005.
        BigDecimal periodRate = rate.multiply(BigDecimal.valueOf(months))
                .divide(HUNDRED.multiply(BigDecimal.valueOf(12)), MathContext.DECIMAL128);
        if (periodRate.signum() == 0) {
            // At a zero rate the balance is split evenly over the remaining periods; for example,
            // 1200 over 4 periods gives 300 each.
            return balance.divide(BigDecimal.valueOf(remainPeriods), scale, RoundingMode.HALF_UP);
        }
        // 每期还款额 = 余额 × r × (1 + r)^n / ((1 + r)^n - 1)
        BigDecimal factor = BigDecimal.ONE.add(periodRate).pow(remainPeriods, MathContext.DECIMAL128);
        BigDecimal interest = balance.multiply(periodRate);
        // Example: balance 100,000, r = 0.005, 12 periods left. The factor is about 1.0616778, the
        // interest 500, the instalment about 8606.64 and the principal about 8106.64.
        BigDecimal instalment = interest.multiply(factor).divide(factor.subtract(BigDecimal.ONE), MathContext.DECIMAL128);
        BigDecimal principle = instalment.subtract(interest).setScale(scale, RoundingMode.HALF_UP);
        // The result is clamped to between 0 and the balance.
        return principle.min(balance).max(BigDecimal.ZERO);
    }

    /**
     * Balance on a day: the principal less the repayments dated on or before it, never below 0.
     */
    private BigDecimal getBalance(BigDecimal principle, List<PlanCallResult> repayList, LocalDate day) {
        BigDecimal balance = principle == null ? BigDecimal.ZERO : principle;
        for (PlanCallResult repay : repayList) {
            // Repayments with a null date or null principal are ignored.
            if (repay.getBizDate() != null && repay.getPrinciple() != null && !toLocalDate(repay.getBizDate()).isAfter(day)) {
                balance = balance.subtract(repay.getPrinciple());
            }
        }
        return balance.max(BigDecimal.ZERO);
    }

    /**
     * The last rate period begun on or before the day; the first one when none has begun.
     */
    private RateExtInfo getRate(List<RateExtInfo> rateList, LocalDate day) {
        RateExtInfo dayRate = rateList.get(0);
        for (RateExtInfo rate : rateList) {
            // An entry with a null begin date counts as already begun. The last qualifying entry
            // in list order wins.
            if (rate.getBeginDate() == null || !toLocalDate(rate.getBeginDate()).isAfter(day)) {
                dayRate = rate;
            }
        }
        return dayRate;
    }

    /**
     * 计息基准天数：借款单"basis"中的360、365或366，否则360
     */
    private int getBasisDay(DynamicObject loanBill) {
        String basis = loanBill.getString("basis");
        if (basis != null) {
            Matcher matcher = BASIS_PATTERN.matcher(basis);
            if (matcher.find()) {
                // The group can only be 360, 365 or 366, so parseInt cannot fail.
                return Integer.parseInt(matcher.group());
            }
        }
        return DEFAULT_BASIS_DAY;
    }

    private <T> BigDecimal sum(List<T> details, Function<T, BigDecimal> getter) {
        BigDecimal total = BigDecimal.ZERO;
        for (T detail : details) {
            BigDecimal value = getter.apply(detail);
            // Null values are skipped, not treated as an error.
            total = value == null ? total : total.add(value);
        }
        return total;
    }

    private static LocalDate toLocalDate(Date date) {
        // Drops the time of day, so a Date anywhere within one calendar day gives the same
        // LocalDate.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        // Gives back midnight of that day in the same zone.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
