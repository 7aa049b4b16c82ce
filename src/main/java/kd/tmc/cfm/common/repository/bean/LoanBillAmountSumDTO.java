/*
 * Extends the loan bill identity with four original/local-currency amount pairs: paid and unpaid
 * principal, and paid and unpaid interest. Unlike the zero-filled totals in the other beans, these
 * pairs start as null, so a reader must check them before calling add or a getter on them.
 */
package kd.tmc.cfm.common.repository.bean;

/**
 * 借款单金额统计
 */
public class LoanBillAmountSumDTO extends LoanBillDTO {
    /**
     * 已还本金金额
     */
    private BillAmountDTO payedPrinAmt;
    /**
     * 未还本金金额
     */
    private BillAmountDTO unpayPrinAmt;
    /**
     * 已还利息金额
     */
    private BillAmountDTO payedIntAmt;
    /**
     * 未还利息金额
     */
    private BillAmountDTO unpayIntAmt;

    /**
     * Passes both ids to the parent; the four amount pairs stay null until set.
     */
    public LoanBillAmountSumDTO(Long loanBillId, Long contractId) {
        super(loanBillId, contractId);
    }

    public LoanBillAmountSumDTO() {
    }

    public BillAmountDTO getPayedPrinAmt() {
        return payedPrinAmt;
    }

    /**
     * These setters return the subclass type, so a chain can keep calling them. The inherited
     * setContractNo and setConvertRate return the parent type and end access to these setters
     * within a chain.
     */
    public LoanBillAmountSumDTO setPayedPrinAmt(BillAmountDTO payedPrinAmt) {
        this.payedPrinAmt = payedPrinAmt;
        return this;
    }

    public BillAmountDTO getUnpayPrinAmt() {
        return unpayPrinAmt;
    }

    public LoanBillAmountSumDTO setUnpayPrinAmt(BillAmountDTO unpayPrinAmt) {
        this.unpayPrinAmt = unpayPrinAmt;
        return this;
    }

    public BillAmountDTO getPayedIntAmt() {
        return payedIntAmt;
    }

    public LoanBillAmountSumDTO setPayedIntAmt(BillAmountDTO payedIntAmt) {
        this.payedIntAmt = payedIntAmt;
        return this;
    }

    public BillAmountDTO getUnpayIntAmt() {
        return unpayIntAmt;
    }

    public LoanBillAmountSumDTO setUnpayIntAmt(BillAmountDTO unpayIntAmt) {
        this.unpayIntAmt = unpayIntAmt;
        return this;
    }
}
