/*
 * Holds one repayment bill's header amounts and a list of per-loan entries, each with principal
 * and interest figures in original and converted form. Callers set the header through chained
 * setters and append entries with addLoanEntry. The list is created empty with each instance and
 * returned directly by getLoanEntrys, so changes made through that list show in this object.
 */
package kd.tmc.cfm.common.repository.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 还款单金额信息及其各借款分录的还款金额、利息金额。
 */
public class RepayBillAmountDTO implements Serializable {
    private Long repayId;
    /**
     * These header amounts have no defaults and read as null until set, unlike the zero-filled
     * totals in the other amount beans.
     */
    private BigDecimal amount;
    private BigDecimal totalamt;
    private BigDecimal needpayamt;
    private BigDecimal lockpayamt;

    /**
     * The capacity of two is only a sizing hint; the list grows when more entries are added.
     */
    private List<LoanEntry> loanEntrys = new ArrayList<>(2);

    /**
     * 添加借款分录
     *
     * @param entry 借款分录
     */
    public void addLoanEntry(LoanEntry entry) {
        // Entries are appended in call order, with no check for null entries or repeated entry
        // ids.
        loanEntrys.add(entry);
    }

    public Long getRepayId() {
        return repayId;
    }

    public RepayBillAmountDTO setRepayId(Long repayId) {
        this.repayId = repayId;
        return this;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public RepayBillAmountDTO setAmount(BigDecimal amount) {
        this.amount = amount;
        return this;
    }

    public BigDecimal getTotalamt() {
        return totalamt;
    }

    public RepayBillAmountDTO setTotalamt(BigDecimal totalamt) {
        this.totalamt = totalamt;
        return this;
    }

    public BigDecimal getNeedpayamt() {
        return needpayamt;
    }

    public RepayBillAmountDTO setNeedpayamt(BigDecimal needpayamt) {
        this.needpayamt = needpayamt;
        return this;
    }

    public BigDecimal getLockpayamt() {
        return lockpayamt;
    }

    public RepayBillAmountDTO setLockpayamt(BigDecimal lockpayamt) {
        this.lockpayamt = lockpayamt;
        return this;
    }

    public List<LoanEntry> getLoanEntrys() {
        return loanEntrys;
    }

    /**
     * One loan entry on the repayment bill: its entry id, the loan bill id it repays, the repaid
     * amount and its converted value, the interest-bearing amount, and the actual interest with
     * its converted value. All fields start null.
     */
    public static class LoanEntry implements Serializable {

        private Long entryId;

        private Long loanId;

        private BigDecimal repayAmount;
        private BigDecimal convertRepayAmt;
        private BigDecimal calIntAmt;
        private BigDecimal actIntAmt;
        private BigDecimal convertActIntAmt;

        public Long getEntryId() {
            return entryId;
        }

        /**
         * Setters return the entry, so an entry can be built and passed to addLoanEntry in a
         * single expression.
         */
        public LoanEntry setEntryId(Long entryId) {
            this.entryId = entryId;
            return this;
        }

        public Long getLoanId() {
            return loanId;
        }

        public LoanEntry setLoanId(Long loanId) {
            this.loanId = loanId;
            return this;
        }

        public BigDecimal getRepayAmount() {
            return repayAmount;
        }

        public LoanEntry setRepayAmount(BigDecimal repayAmount) {
            this.repayAmount = repayAmount;
            return this;
        }

        public BigDecimal getConvertRepayAmt() {
            return convertRepayAmt;
        }

        public LoanEntry setConvertRepayAmt(BigDecimal convertRepayAmt) {
            this.convertRepayAmt = convertRepayAmt;
            return this;
        }

        public BigDecimal getCalIntAmt() {
            return calIntAmt;
        }

        public LoanEntry setCalIntAmt(BigDecimal calIntAmt) {
            this.calIntAmt = calIntAmt;
            return this;
        }

        public BigDecimal getActIntAmt() {
            return actIntAmt;
        }

        public LoanEntry setActIntAmt(BigDecimal actIntAmt) {
            this.actIntAmt = actIntAmt;
            return this;
        }

        public BigDecimal getConvertActIntAmt() {
            return convertActIntAmt;
        }

        public LoanEntry setConvertActIntAmt(BigDecimal convertActIntAmt) {
            this.convertActIntAmt = convertActIntAmt;
            return this;
        }
    }
}
