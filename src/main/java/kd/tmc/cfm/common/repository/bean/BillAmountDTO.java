/*
 * Holds an original-currency amount and a local-currency amount, both starting at zero, and sums
 * other instances into them in place.
 */
package kd.tmc.cfm.common.repository.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 帮助统计出业务单据借款/还款等原币/本币金额
 */
public class BillAmountDTO implements Serializable {
    /**
     * 原币金额
     */
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * 本币金额
     */
    private BigDecimal convertAmount = BigDecimal.ZERO;

    /**
     * Builds an instance through the chained setters. A null argument is stored as null and
     * replaces the zero default.
     */
    public static BillAmountDTO build(BigDecimal amount, BigDecimal convertAmount) {
        return new BillAmountDTO()
                .setAmount(amount)
                .setConvertAmount(convertAmount);
    }

    /**
     * Adds both values of the argument to this object and returns this object, so several bills
     * can be folded into one total; for example (10, 70) plus (5, 35) gives (15, 105). A null
     * argument leaves the totals unchanged, but the argument's own two values must not be null.
     */
    public BillAmountDTO add(BillAmountDTO amountDTO) {
        if (amountDTO == null) {
            return this;
        }
        amount = amount.add(amountDTO.getAmount());
        convertAmount = convertAmount.add(amountDTO.getConvertAmount());
        return this;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BillAmountDTO setAmount(BigDecimal amount) {
        this.amount = amount;
        return this;
    }

    public BigDecimal getConvertAmount() {
        return convertAmount;
    }

    public BillAmountDTO setConvertAmount(BigDecimal convertAmount) {
        this.convertAmount = convertAmount;
        return this;
    }
}
