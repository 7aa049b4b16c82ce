// Stand-in for the base library (kd.tmc.fbp): strategies that build repayment schedules and interest settlement dates.
package kd.tmc.fbp.service.factory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.tmc.fbp.common.enums.RepaySchemeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RepayPlanCallRequest;
import kd.tmc.fbp.common.model.interest.RepaySchemeInfo;
import kd.tmc.fbp.common.model.interest.WorkCalendarAdjustParam;
import kd.tmc.fbp.common.util.DateUtils;

public class PlanCallStragetyFactory {

    /**
     * 计划生成策略
     */
    public interface IPlanCallStragety {
        List<PlanCallResult> createPlan(RepayPlanCallRequest request);
    }

    /**
     * 还款计划：日期在(开始日,到期日]内、最后一期为到期日，本金合计等于余额
     */
    public static IPlanCallStragety createRepayPlanCallStragety() {
        return PlanCallStragetyFactory::createRepayPlan;
    }

    /**
     * 结息计划：升序的结息日，最后一期为到期日；等额本息每期还款计划对应一个结息日
     */
    public static IPlanCallStragety createIntPlanCallStragety() {
        return PlanCallStragetyFactory::createIntPlan;
    }

    private static List<PlanCallResult> createRepayPlan(RepayPlanCallRequest request) {
        List<PlanCallResult> plans = new ArrayList<>();
        Date begin = DateUtils.truncateDate(request.getBeginDate());
        Date end = DateUtils.truncateDate(request.getEndDate());
        BigDecimal balance = request.getBalance();
        if (begin == null || end == null || balance == null || balance.signum() <= 0) {
            return plans;
        }
        RepaymentWayEnum way = request.getRepayWay();
        boolean isInstalment = way == RepaymentWayEnum.debx || way == RepaymentWayEnum.debj || way == RepaymentWayEnum.dbdx;
        RepaySchemeInfo scheme = request.getSchemeInfo();
        List<Date> dates;
        if (scheme != null) {
            dates = schemeDates(begin, end, scheme, null);
        } else if (isInstalment) {
            RepaySchemeInfo monthly = new RepaySchemeInfo();
            monthly.setRepayScheme(RepaySchemeEnum.CYCLE_MONTH);
            dates = schemeDates(begin, end, monthly, null);
        } else {
            dates = new ArrayList<>();
            dates.add(end);
        }
        int n = dates.size();
        int scale = request.getAmountScale();
        RoundingMode round = request.getAmountRound() == null ? RoundingMode.HALF_UP : request.getAmountRound();
        BigDecimal fixed = request.getFixedRepayAmount();
        BigDecimal per = !isInstalment && fixed != null && fixed.signum() > 0
                ? fixed : balance.divide(BigDecimal.valueOf(n), scale, round);
        BigDecimal remain = balance;
        for (int i = 0; i < n; i++) {
            // 最后一期承担剩余本金(含尾差)
            BigDecimal amount = i == n - 1 ? remain : per.min(remain);
            remain = remain.subtract(amount);
            if (amount.signum() > 0) {
                PlanCallResult plan = new PlanCallResult();
                plan.setBizDate(dates.get(i));
                plan.setPrinciple(amount);
                plans.add(plan);
            }
        }
        return plans;
    }

    private static List<PlanCallResult> createIntPlan(RepayPlanCallRequest request) {
        List<PlanCallResult> plans = new ArrayList<>();
        Date begin = DateUtils.truncateDate(request.getBeginDate());
        Date end = DateUtils.truncateDate(request.getEndDate());
        if (begin == null || end == null) {
            return plans;
        }
        List<PlanCallResult> balanceList = request.getBalanceList() == null ? new ArrayList<>() : request.getBalanceList();
        RepaySchemeInfo scheme = request.getSchemeInfo();
        List<Date> dates = new ArrayList<>();
        if (request.getRepayWay() == RepaymentWayEnum.debx && !balanceList.isEmpty()) {
            // 等额本息：每期还款计划一个结息日，顺序一致
            for (PlanCallResult repay : balanceList) {
                dates.add(DateUtils.truncateDate(repay.getBizDate()));
            }
            dates.sort(Date::compareTo);
        } else if (scheme != null) {
            dates = schemeDates(begin, end, scheme, request.getWorkCalendarAdjustParam());
        } else if (request.getSettleIntMode() != SettleIntModeEnum.gdpljx) {
            // 利随本清：按还款计划日期结息
            TreeSet<Date> set = new TreeSet<>();
            for (PlanCallResult repay : balanceList) {
                Date date = DateUtils.truncateDate(repay.getBizDate());
                if (date != null && date.after(begin) && date.before(end)) {
                    set.add(date);
                }
            }
            set.add(end);
            dates.addAll(set);
        }
        for (Date date : dates) {
            PlanCallResult plan = new PlanCallResult();
            plan.setBizDate(date);
            plans.add(plan);
        }
        return plans;
    }

    /**
     * 方案日期：按周期(从开始日起每N月)或按方案月份+日(放款当月按设置结算)，加偏移天数，取(开始日,到期日)内，再加到期日
     */
    private static List<Date> schemeDates(Date begin, Date end, RepaySchemeInfo scheme, WorkCalendarAdjustParam adjustParam) {
        TreeSet<Date> set = new TreeSet<>();
        RepaySchemeEnum schemeEnum = scheme.getRepayScheme();
        int step = schemeEnum == null ? 1 : schemeEnum.getMonths();
        boolean isAdjust = adjustParam != null && adjustParam.isCanAdjust();
        if (schemeEnum != null && schemeEnum.isToCycle()) {
            Date cursor = begin;
            for (int k = 1; ; k++) {
                Date date = addMonths(isAdjust ? cursor : begin, isAdjust ? step : k * step);
                if (isAdjust) {
                    date = TermHelper.callAdjustSettleDate(adjustParam.getWorkCalendars(), date, adjustParam.getAdjustMethod());
                    cursor = date;
                }
                date = DateUtils.getNextDay(date, scheme.getOffetDay());
                if (!date.before(end)) {
                    break;
                }
                if (date.after(begin)) {
                    set.add(date);
                }
            }
        } else {
            List<Integer> months = new ArrayList<>(scheme.getRepayMonths());
            if (months.isEmpty()) {
                for (int m = step; m <= 12; m += step) {
                    months.add(m);
                }
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(begin);
            int beginYear = cal.get(Calendar.YEAR);
            int beginMonth = cal.get(Calendar.MONTH) + 1;
            int day = scheme.getRepayDay() != null ? scheme.getRepayDay() : cal.get(Calendar.DAY_OF_MONTH);
            cal.setTime(end);
            int endYear = cal.get(Calendar.YEAR);
            for (int year = beginYear; year <= endYear; year++) {
                for (Integer month : months) {
                    if (!scheme.isRepayMonthSettle() && year == beginYear && month == beginMonth) {
                        continue;
                    }
                    cal.clear();
                    cal.set(year, month - 1, 1);
                    cal.set(Calendar.DAY_OF_MONTH, Math.min(Math.max(day, 1), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    Date date = DateUtils.getNextDay(cal.getTime(), scheme.getOffetDay());
                    if (isAdjust) {
                        date = TermHelper.callAdjustSettleDate(adjustParam.getWorkCalendars(), date, adjustParam.getAdjustMethod());
                    }
                    if (date.after(begin) && date.before(end)) {
                        set.add(date);
                    }
                }
            }
        }
        set.add(end);
        return new ArrayList<>(set);
    }

    private static Date addMonths(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }
}
