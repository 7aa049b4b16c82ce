/*
 * Carries the totals of one contract's loan bills, keyed by the contract id: drawn and undrawn
 * amounts, the interest-bearing amount, paid and unpaid interest, and repaid and unrepaid amounts.
 * Every amount starts at zero, so a freshly built instance reads as empty totals, and every setter
 * returns this object so values can be filled in one chain. The class only stores values; no
 * amount is worked out from another inside it.
 */
package kd.tmc.cfm.common.repository.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 某一合同下借款单金额汇总
 */
public class ContractBillAmountSumDTO implements Serializable {
    /**
     * 合同id
     */
    private Long contractId;
    /**
     * 提款金额drawedAmt
     */
    private BigDecimal drawedAmt = BigDecimal.ZERO;
    /**
     * 未提款金额unDrawAmt
     */
    private BigDecimal unDrawAmt = BigDecimal.ZERO;
    /**
     * 计息金额calIntAmt
     */
    private BigDecimal calIntAmt = BigDecimal.ZERO;
    /**
     * 已付利息payedIntAmt
     */
    private BigDecimal payedIntAmt = BigDecimal.ZERO;
    /**
     * 未付利息unpayIntAmt
     */
    private BigDecimal unpayIntAmt = BigDecimal.ZERO;
    /**
     * 已还金额repayedAmt
     */
    private BigDecimal repayedAmt = BigDecimal.ZERO;
    /**
     * 未归还金额notRepayAmt
     */
    private BigDecimal notRepayAmt = BigDecimal.ZERO;

    /**
     * Sets only the contract id; all amounts keep their zero defaults.
     */
    public ContractBillAmountSumDTO(Long contractId) {
        this.contractId = contractId;
    }

    /**
     * Leaves the contract id null until setContractId is called.
     */
    public ContractBillAmountSumDTO() {
    }

    public Long getContractId() {
        return contractId;
    }

    public ContractBillAmountSumDTO setContractId(Long contractId) {
        this.contractId = contractId;
        return this;
    }

    public BigDecimal getDrawedAmt() {
        return drawedAmt;
    }

    /**
     * Setters store the value as given, so passing null replaces the zero default, and readers
     * must then allow for null.
     */
    public ContractBillAmountSumDTO setDrawedAmt(BigDecimal drawedAmt) {
        this.drawedAmt = drawedAmt;
        return this;
    }

    public BigDecimal getUnDrawAmt() {
        return unDrawAmt;
    }

    /**
     * The undrawn amount is not derived from the drawn amount, so whoever fills the object must
     * set both sides to match.
     */
    public ContractBillAmountSumDTO setUnDrawAmt(BigDecimal unDrawAmt) {
        this.unDrawAmt = unDrawAmt;
        return this;
    }

    public BigDecimal getCalIntAmt() {
        return calIntAmt;
    }

    public ContractBillAmountSumDTO setCalIntAmt(BigDecimal calIntAmt) {
        this.calIntAmt = calIntAmt;
        return this;
    }

    public BigDecimal getPayedIntAmt() {
        return payedIntAmt;
    }

    public ContractBillAmountSumDTO setPayedIntAmt(BigDecimal payedIntAmt) {
        this.payedIntAmt = payedIntAmt;
        return this;
    }

    public BigDecimal getUnpayIntAmt() {
        return unpayIntAmt;
    }

    public ContractBillAmountSumDTO setUnpayIntAmt(BigDecimal unpayIntAmt) {
        // Unpaid interest is stored on its own, not computed as the interest-bearing amount minus
        // paid interest.
        this.unpayIntAmt = unpayIntAmt;
        return this;
    }

    public BigDecimal getRepayedAmt() {
        return repayedAmt;
    }

    public ContractBillAmountSumDTO setRepayedAmt(BigDecimal repayedAmt) {
        this.repayedAmt = repayedAmt;
        return this;
    }

    public BigDecimal getNotRepayAmt() {
        return notRepayAmt;
    }

    /**
     * Likewise, the amount not repaid is independent of the repaid amount set above.
     */
    public ContractBillAmountSumDTO setNotRepayAmt(BigDecimal notRepayAmt) {
        this.notRepayAmt = notRepayAmt;
        return this;
    }
}
