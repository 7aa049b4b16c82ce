/*
 * Asks for interest on one loan bill over a date range, optionally as an accrual. build sets the
 * bill, dates and accrual flag; setters for the rate-check skip and the repayment list return this
 * for chaining. The bill field is transient, so it is dropped by Java serialization, and toString
 * shows only the bill's primary key.
 */
package kd.tmc.cfm.common.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.interest.PlanCallResult;

/**
 * 单笔借款单计息请求
 */
public class InterestCalcRequest implements Serializable {
    /**
     * 借款单
     */
    private transient DynamicObject loanBill;
    /**
     * 计息开始日，可为空
     */
    private Date beginDate;
    /**
     * 计息结束日
     */
    private Date endDate;
    /**
     * 是否预提
     */
    private boolean preInt = false;
    /**
     * 是否计算逾期利息
     */
    private boolean calcOverInt = false;
    /**
     * 是否跳过利率检查
     */
    private boolean skipRateCheck = false;
    /**
     * 还款列表；为空时按借款单查询实际还款
     */
    private List<PlanCallResult> repayList;

    /**
     * Delegates to the four-argument build with the accrual flag set to false.
     */
    public static InterestCalcRequest build(DynamicObject loanBill, Date beginDate, Date endDate) {
        return build(loanBill, beginDate, endDate, false);
    }

    /**
     * The begin date may be null, and none of the arguments is checked.
     */
    public static InterestCalcRequest build(DynamicObject loanBill, Date beginDate, Date endDate, boolean isPreInt) {
        InterestCalcRequest request = new InterestCalcRequest();
        request.loanBill = loanBill;
        request.beginDate = beginDate;
        request.endDate = endDate;
        request.preInt = isPreInt;
        return request;
    }

    public DynamicObject getLoanBill() {
        return loanBill;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isPreInt() {
        return preInt;
    }

    public boolean isCalcOverInt() {
        return calcOverInt;
    }

    public InterestCalcRequest setSkipRateCheck(boolean skipRateCheck) {
        this.skipRateCheck = skipRateCheck;
        return this;
    }

    /**
     * Null until set, which means the bill's actual repayments are queried.
     */
    public List<PlanCallResult> getRepayList() {
        return repayList;
    }

    /**
     * Returns this, so a repayment list can be attached right after build.
     */
    public InterestCalcRequest setRepayList(List<PlanCallResult> repayList) {
        this.repayList = repayList;
        return this;
    }

    @Override
    public String toString() {
        // A null bill prints as loanBillId=null. The repayment list is not included in the string.
        return "InterestCalcRequest{loanBillId=" + (loanBill == null ? null : loanBill.getPkValue())
                + ", beginDate=" + beginDate + ", endDate=" + endDate + ", preInt=" + preInt
                + ", calcOverInt=" + calcOverInt + ", skipRateCheck=" + skipRateCheck + '}';
    }
}
