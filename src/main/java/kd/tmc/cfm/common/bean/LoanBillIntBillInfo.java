/*
 * Holds three facts drawn from a loan's interest bills: the end date of the latest interest, the
 * last payment date and the interest paid so far. It is made either empty or through build, which
 * chains the setters, each of which returns this.
 */
package kd.tmc.cfm.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 借款单相关计息单信息：利息终止日、上次付息日、已付利息
 */
public class LoanBillIntBillInfo implements Serializable {
    /**
     * 利息终止日（最近付息单的结束日期）
     */
    private Date endIntDate;
    /**
     * 上次付息日
     */
    private Date lastPayIntDate;
    /**
     * 已付利息，无计息单时为零
     */
    private BigDecimal payedIntAmount = BigDecimal.ZERO;

    /**
     * Both dates null and the amount zero: a loan with no interest bill.
     */
    public LoanBillIntBillInfo() {
    }

    /**
     * Routes each value through its setter, so a null amount replaces the zero default instead of
     * keeping it.
     */
    public static LoanBillIntBillInfo build(Date endIntDate, Date lastPayIntDate, BigDecimal payedIntAmount) {
        return new LoanBillIntBillInfo()
                .setEndIntDate(endIntDate)
                .setLastPayIntDate(lastPayIntDate)
                .setPayedIntAmount(payedIntAmount);
    }

    public Date getEndIntDate() {
        return endIntDate;
    }

    public LoanBillIntBillInfo setEndIntDate(Date endIntDate) {
        this.endIntDate = endIntDate;
        return this;
    }

    public Date getLastPayIntDate() {
        return lastPayIntDate;
    }

    public LoanBillIntBillInfo setLastPayIntDate(Date lastPayIntDate) {
        this.lastPayIntDate = lastPayIntDate;
        return this;
    }

    public BigDecimal getPayedIntAmount() {
        return payedIntAmount;
    }

    /**
     * Returns this so that build can chain the three setters.
     */
    public LoanBillIntBillInfo setPayedIntAmount(BigDecimal payedIntAmount) {
        this.payedIntAmount = payedIntAmount;
        return this;
    }
}
