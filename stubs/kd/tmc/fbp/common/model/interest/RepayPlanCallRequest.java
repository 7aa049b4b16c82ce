// Stand-in for the base library (kd.tmc.fbp): input of the repayment- and interest-plan strategies (fluent setters).
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;

public class RepayPlanCallRequest {

    private Date beginDate;

    private Date endDate;

    private RepaymentWayEnum repayWay;

    private BigDecimal balance;

    private BigDecimal fixedRepayAmount;

    /** 还款计划(计息计划用) */
    private List<PlanCallResult> balanceList;

    private SettleIntModeEnum settleIntMode;

    private RepaySchemeInfo schemeInfo;

    private RoundingMode amountRound = RoundingMode.HALF_UP;

    private int amountScale = 2;

    private WorkCalendarAdjustParam workCalendarAdjustParam;

    public Date getBeginDate() {
        return beginDate;
    }

    public RepayPlanCallRequest setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public RepayPlanCallRequest setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public RepaymentWayEnum getRepayWay() {
        return repayWay;
    }

    public RepayPlanCallRequest setRepayWay(RepaymentWayEnum repayWay) {
        this.repayWay = repayWay;
        return this;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public RepayPlanCallRequest setBalance(BigDecimal balance) {
        this.balance = balance;
        return this;
    }

    public BigDecimal getFixedRepayAmount() {
        return fixedRepayAmount;
    }

    public RepayPlanCallRequest setFixedRepayAmount(BigDecimal fixedRepayAmount) {
        this.fixedRepayAmount = fixedRepayAmount;
        return this;
    }

    public List<PlanCallResult> getBalanceList() {
        return balanceList;
    }

    public RepayPlanCallRequest setBalanceList(List<PlanCallResult> balanceList) {
        this.balanceList = balanceList;
        return this;
    }

    public SettleIntModeEnum getSettleIntMode() {
        return settleIntMode;
    }

    public RepayPlanCallRequest setSettleIntMode(SettleIntModeEnum settleIntMode) {
        this.settleIntMode = settleIntMode;
        return this;
    }

    public RepaySchemeInfo getSchemeInfo() {
        return schemeInfo;
    }

    public RepayPlanCallRequest setSchemeInfo(RepaySchemeInfo schemeInfo) {
        this.schemeInfo = schemeInfo;
        return this;
    }

    public RoundingMode getAmountRound() {
        return amountRound;
    }

    public RepayPlanCallRequest setAmountRound(RoundingMode amountRound) {
        this.amountRound = amountRound;
        return this;
    }

    public int getAmountScale() {
        return amountScale;
    }

    public RepayPlanCallRequest setAmountScale(int amountScale) {
        this.amountScale = amountScale;
        return this;
    }

    public WorkCalendarAdjustParam getWorkCalendarAdjustParam() {
        return workCalendarAdjustParam;
    }

    public RepayPlanCallRequest setWorkCalendarAdjustParam(WorkCalendarAdjustParam workCalendarAdjustParam) {
        this.workCalendarAdjustParam = workCalendarAdjustParam;
        return this;
    }
}
