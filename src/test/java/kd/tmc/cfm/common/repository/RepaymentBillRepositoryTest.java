/*
 * Tests RepaymentBillRepository and two LoanBillHelper lock-in calls against MemoryStore. Each
 * test starts from an empty store with one contract of 1000 and two loans of 500. repay saves a
 * repayment bill with one loans row per loan/amount pair, and the converted amount is always ten
 * times the raw amount. The tests check how status and confirm status decide which bills count
 * toward last dates, repaid sums, locked amounts and in-progress lookups.
 */
package kd.tmc.cfm.common.repository;

import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.CfmTestData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.bean.BillAmountDTO;
import kd.tmc.cfm.common.repository.bean.RepayBillAmountDTO;

/** Jobs S5–S7: repayment lookups and sums through RepaymentBillRepository. */
class RepaymentBillRepositoryTest {

    /**
     * Reassigned by seed before each test.
     */
    private DynamicObject contract;
    private long loanA;
    private long loanB;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        contract = CfmTestData.contract("1000");
        // Both loans are identical and differ only in id.
        loanA = (Long) CfmTestData.loanBill(contract, "500", "4", "2024-01-01", "2025-01-01", "debx").getPkValue();
        loanB = (Long) CfmTestData.loanBill(contract, "500", "4", "2024-01-01", "2025-01-01", "debx").getPkValue();
    }

    /** A repayment bill with one loans row per {loan id, amount} (converted = amount x 10). */
    private DynamicObject repay(String billStatus, String confirmStatus, String bizDate, Object... loanAmounts) {
        // The billno is built from status and bizDate, so two bills with the same status and date
        // would share it.
        DynamicObject bill = CfmTestData.set(new DynamicObject("cfm_repaymentbill"), "billno", "RB-" + billStatus + bizDate,
                "billstatus", billStatus, "confirmstatus", confirmStatus, "datasource", "cfm", "loancontractbill", contract,
                "bizdate", date(bizDate));
        // loanAmounts alternates a loan id and an amount string, so it must have an even length.
        for (int i = 0; i < loanAmounts.length; i += 2) {
            BigDecimal amount = new BigDecimal((String) loanAmounts[i + 1]);
            CfmTestData.set(bill.getDynamicObjectCollection("loans").addNew(), "e_loanbill", loanAmounts[i],
                    "e_repayamount", amount, "e_convertrepayamt", amount.multiply(BigDecimal.TEN));
        }
        return CfmTestData.save(bill);
    }

    @Test
    void s5_confirmedRepayments() {
        repay("C", "yetconfirm", "2024-03-01", loanA, "100");
        repay("C", "yetconfirm", "2024-06-01", loanA, "50");
        // A submitted bill covering both loans, used to show that only audited, confirmed bills
        // count.
        repay("B", "waitconfirm", "2024-09-01", loanA, "70", loanB, "30");

        Map<Long, java.util.Date> lastDates = RepaymentBillRepository.queryLastRepayDate(Arrays.asList(loanA, loanB));
        assertEquals(date("2024-06-01"), lastDates.get(loanA));
        // loanB appears only in the submitted bill, so it has no last date and no key.
        assertEquals(1, lastDates.size());

        Map<Long, List<DynamicObject>> byLoan = RepaymentBillRepository.queryRepaymentByLoanBillIds(Arrays.asList(loanA, loanB));
        assertEquals(2, byLoan.get(loanA).size());
        // guard: a listed id without repayments gets an immutable empty list
        assertEquals(0, byLoan.get(loanB).size());
        assertThrows(UnsupportedOperationException.class, () -> byLoan.get(loanB).add(null));

        // the end date is inclusive
        assertEquals(1, RepaymentBillRepository.queryRepaymentByLoanBillIds(
                Collections.singletonList(loanA), date("2024-03-01")).size());
        // This lookup returns all three of loanA's bills, whatever their status.
        assertEquals(3, RepaymentBillRepository.getRepaymentByLoanBillIds(Arrays.asList(loanA), "billno,loans.e_loanbill").get(loanA).size());
    }

    @Test
    void s6_repaidAndLockedAmounts() {
        repay("C", "yetconfirm", "2024-03-01", loanA, "100");
        repay("C", "yetconfirm", "2024-06-01", loanA, "50");
        repay("B", "waitconfirm", "2024-07-01", loanA, "300");
        // A saved-only bill of 999 on both loans that must stay out of every sum below.
        repay("A", "waitconfirm", "2024-08-01", loanA, "999", loanB, "999");

        Map<Long, BillAmountDTO> repaid = RepaymentBillRepository.getRepayAmountByLoanBillIds(Arrays.asList(loanA, loanB));
        // 100 + 50 from the two confirmed bills.
        assertAmount("150", repaid.get(loanA).getAmount());
        // 150 x 10 = 1500.
        assertAmount("1500", repaid.get(loanA).getConvertAmount());
        assertAmount("0", repaid.get(loanB).getAmount());
        long contractId = (Long) contract.getPkValue();
        // This lookup returns just the converted sum per contract.
        assertAmount("1500", RepaymentBillRepository.getRepayAmountByContractIds(
                Collections.singletonList(contractId)).get(contractId));

        // every status but SAVE locks
        assertAmount("450", LoanBillHelper.calLockInAmout(loanA));
        Map<Long, BigDecimal> locked = RepaymentBillRepository.getLockInAmout(Arrays.asList(loanA, loanB));
        assertAmount("450", locked.get(loanA));
        // loanB is only in the saved-only bill, so nothing is locked on it.
        assertAmount("0", locked.get(loanB));

        // header totals and one loan entry per row, each with its own entry id
        DynamicObject twoLoans = repay("B", "waitconfirm", "2024-09-01", loanA, "70", loanB, "30");
        // The header total 105 is set apart from the rows' 70 + 30, so the check shows the stored
        // header value is read.
        twoLoans.set("totalamt", new BigDecimal("105"));
        CfmTestData.save(twoLoans);
        Long twoLoansId = (Long) twoLoans.getPkValue();
        RepayBillAmountDTO amounts = RepaymentBillRepository.getRepayBillAmount(
                Collections.singletonList(twoLoansId)).get(twoLoansId);
        assertAmount("105", amounts.getTotalamt());
        // Row order is kept: the second DTO entry carries the second loans row's own entry id.
        assertEquals(twoLoans.getDynamicObjectCollection("loans").get(1).getPkValue(),
                amounts.getLoanEntrys().get(1).getEntryId());
    }

    @Test
    void s7_inProgressRepayments() {
        DynamicObject done = repay("C", "yetconfirm", "2024-03-01", loanA, "100");
        DynamicObject submitted = repay("B", "waitconfirm", "2024-05-01", loanA, "50");
        DynamicObject leasing = repay("B", "waitconfirm", "2024-05-02", loanA, "20");
        // Same status as submitted, but with the fl data source instead of cfm.
        leasing.set("datasource", "fl");
        CfmTestData.save(leasing);

        Map<Long, List<DynamicObject>> onSubmit = RepaymentBillRepository.getOnSubmitRepaymentBillByLoanIds(
                Collections.singletonList(loanA));
        // Only the cfm-sourced submitted bill is listed; the fl bill is not.
        assertEquals(1, onSubmit.get(loanA).size());
        assertEquals(submitted.getString("billno"), onSubmit.get(loanA).get(0).getString("billno"));
        assertEquals(date("2024-05-01"), onSubmit.get(loanA).get(0).getDate("bizdate"));

        // in progress = not both audited and confirmed
        assertEquals(2, RepaymentBillRepository.getOnWayRepaymentBillByLoanIds(Collections.singletonList(loanA)).size());
        assertEquals(submitted.getPkValue(), RepaymentBillRepository.queryOnWayRepayByLoanId(loanA).getLong("id"));
        // loanB has no repayment bills yet at this point.
        assertNull(RepaymentBillRepository.queryOnWayRepayByLoanId(loanB));
        // Of the two given ids, only the in-progress one is kept as a key.
        assertEquals(Collections.singleton(submitted.getPkValue()), RepaymentBillRepository.getRepayBillByFilter(
                new java.util.HashSet<>(Arrays.asList((Long) done.getPkValue(), (Long) submitted.getPkValue()))).keySet());

        DynamicObject auto = repay("A", "waitconfirm", "2024-06-01", loanB, "10");
        // The auto flag is set after the first save, so the bill is saved again.
        auto.set("auto", true);
        CfmTestData.save(auto);
        assertEquals(auto.getPkValue(), RepaymentBillRepository.getAutoRepaymentBillByLoanBillId(loanB, "cfm").getPkValue());
        // guard: no bill for the apply gives null, not an empty array
        assertNull(RepaymentBillRepository.queryRepaymentBillIdByRepayApply(5L));
    }
}
