/*
 * Gathers what one interest calculation needs: the date range, principal, period, repayment way,
 * head/tail rule and the repayment and rate lists. build sets these; the overdue flag, prior
 * accumulated interest, repayment plan list and scale are set afterwards through setters that
 * return this. Unless set, preInt and calcOverInt are false, lastTotalInt is zero, scale is 2 and
 * repayPlanList is null.
 */
package kd.tmc.cfm.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RateExtInfo;

/**
 * 借款单计息参数：计息区间、本金、还款与利率列表
 */
public class InterestCalcParam implements Serializable {
    /**
     * 还款列表（实际还款或还款计划），每项为还款日与还款本金
     */
    private List<PlanCallResult> repayList;
    /**
     * 利率列表
     */
    private List<RateExtInfo> rateList;
    /**
     * 计息开始日
     */
    private Date beginDate;
    /**
     * 计息结束日
     */
    private Date endDate;
    /**
     * 计息本金
     */
    private BigDecimal principle;
    /**
     * 期数，从1开始；0表示不分期
     */
    private int period;
    /**
     * 还款方式
     */
    private RepaymentWayEnum repayWay;
    /**
     * 算头算尾规则
     */
    private IntHTRuleEnum intHTRule;
    /**
     * 是否预提
     */
    private boolean preInt = false;
    /**
     * 是否计算逾期利息
     */
    private boolean calcOverInt = false;
    /**
     * 上期累计利息（SOFR复利）
     */
    private BigDecimal lastTotalInt = BigDecimal.ZERO;
    /**
     * 还款计划（等额本息按期拆分时使用）
     */
    private List<PlanCallResult> repayPlanList;
    /**
     * 金额精度
     */
    private int scale = 2;

    /**
     * Stores every argument as given, without validation, and keeps the list references rather
     * than copies. Fields not among the arguments keep their declared defaults.
     */
    public static InterestCalcParam build(List<PlanCallResult> repayList, List<RateExtInfo> rateList, Date beginDate,
            Date endDate, BigDecimal principle, int period, RepaymentWayEnum repayWay, IntHTRuleEnum intHTRule,
            boolean isPreInt) {
        InterestCalcParam param = new InterestCalcParam();
        param.repayList = repayList;
        param.rateList = rateList;
        param.beginDate = beginDate;
        param.endDate = endDate;
        param.principle = principle;
        param.period = period;
        param.repayWay = repayWay;
        param.intHTRule = intHTRule;
        param.preInt = isPreInt;
        return param;
    }

    public List<PlanCallResult> getRepayList() {
        return repayList;
    }

    public List<RateExtInfo> getRateList() {
        return rateList;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BigDecimal getPrinciple() {
        return principle;
    }

    public int getPeriod() {
        return period;
    }

    /**
     * Returns this, so the period of a built parameter can be changed in a chain, for example from
     * 0 to 1 when a calculation is split into periods.
     */
    public InterestCalcParam setPeriod(int period) {
        this.period = period;
        return this;
    }

    public RepaymentWayEnum getRepayWay() {
        return repayWay;
    }

    public IntHTRuleEnum getIntHTRule() {
        return intHTRule;
    }

    public boolean isPreInt() {
        return preInt;
    }

    public boolean isCalcOverInt() {
        return calcOverInt;
    }

    public InterestCalcParam setCalcOverInt(boolean calcOverInt) {
        this.calcOverInt = calcOverInt;
        return this;
    }

    public BigDecimal getLastTotalInt() {
        return lastTotalInt;
    }

    /**
     * Accepts null as given, which replaces the zero default.
     */
    public InterestCalcParam setLastTotalInt(BigDecimal lastTotalInt) {
        this.lastTotalInt = lastTotalInt;
        return this;
    }

    public List<PlanCallResult> getRepayPlanList() {
        return repayPlanList;
    }

    public InterestCalcParam setRepayPlanList(List<PlanCallResult> repayPlanList) {
        this.repayPlanList = repayPlanList;
        return this;
    }

    public int getScale() {
        return scale;
    }

    /**
     * Overrides the default scale of 2, for example with 0 when amounts are kept in whole units.
     */
    public InterestCalcParam setScale(int scale) {
        this.scale = scale;
        return this;
    }
}
