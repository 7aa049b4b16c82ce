/*
 * Tests PreInterestBillRepository.getPreInstEndDate and LoanBillHelper.getNoWriteOffPreInstAmt
 * against MemoryStore. Each loan is created on its own contract. preInt saves a pre-interest bill
 * with a status, a write-off status and entry end dates; amount then sets an amount and saves
 * again. The tests show which bills count toward the latest end date and the unsettled accrued
 * amount, for both the plain case and the red write-off case.
 */
package kd.tmc.cfm.common.repository;

import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.CfmTestData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;
import kd.tmc.cfm.common.helper.LoanBillHelper;

/** Jobs S11–S12: pre-interest (accrual) end dates and unsettled amounts. */
class PreInterestBillRepositoryTest {

    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    /**
     * Each call creates a new contract of 1000, so the two loans in a test never share a contract.
     */
    private static DynamicObject loan(String billNo) {
        DynamicObject bill = CfmTestData.loanBill(CfmTestData.contract("1000"), "1000", "4", "2024-01-01", "2025-01-01", "debx");
        bill.set("billno", billNo);
        return CfmTestData.save(bill);
    }

    /** A pre-interest bill of the loan with the given status, write-off status and entry end dates. */
    private static DynamicObject preInt(DynamicObject loan, String status, String writeOff, String preStEndDate,
                                        String... entryEndDates) {
        DynamicObject bill = CfmTestData.set(new DynamicObject("cfm_preinterestbill"), "sourcebillid", loan.getPkValue(),
                "loanbillno", loan.getString("billno"), "billstatus", status, "confirmstatus", "yetconfirm",
                "operatetype", "preint", "writeoffstatus", writeOff, "prestenddate", date(preStEndDate));
        for (String d : entryEndDates) {
            // Each given date becomes one entry row's instenddate, so one bill can carry several
            // end dates.
            bill.getDynamicObjectCollection("entrys").addNew().set("instenddate", date(d));
        }
        return CfmTestData.save(bill);
    }

    /**
     * Saves again so the changed amount is in the store before the repository reads it.
     */
    private static void amount(DynamicObject bill, String field, String value) {
        bill.set(field, new BigDecimal(value));
        CfmTestData.save(bill);
    }

    @Test
    void s11_latestPreInterestEndDate() {
        DynamicObject loan = loan("FK-1");
        DynamicObject other = loan("FK-2");
        // Only this bill and the B bill below count: the red write-off bill and the status-A bill
        // are later but are excluded.
        preInt(loan, "C", "no_writeoff", "2024-03-31", "2024-03-31");
        preInt(loan, "B", "no_writeoff", "2024-06-30", "2024-06-15", "2024-06-30");
        preInt(loan, "C", "red_writeoff", "2024-09-30", "2024-09-30");
        preInt(loan, "A", "no_writeoff", "2024-12-31", "2024-12-31");
        // The other loan's only bill is saved-only (A), so it gets no key.
        preInt(other, "A", "no_writeoff", "2024-12-31", "2024-12-31");

        Map<Long, java.util.Date> endDates = PreInterestBillRepository.getPreInstEndDate(
                Arrays.asList((Long) loan.getPkValue(), (Long) other.getPkValue()));
        // 2024-06-30 comes from the submitted bill, whose entries end on 06-15 and 06-30.
        assertEquals(date("2024-06-30"), endDates.get(loan.getPkValue()));
        // guard: a loan without a qualifying bill has no key
        assertFalse(endDates.containsKey(other.getPkValue()));
    }

    @Test
    void s12_accruedButUnsettledInterest() {
        DynamicObject full = loan("FK-1");
        amount(preInt(full, "C", "no_writeoff", "2024-03-31"), "actpreinstamt", "200");
        amount(preInt(full, "C", "part_writeoff", "2024-06-30"), "actpreinstamt", "300");
        // An audited, confirmed interest bill tied to FK-1 by loan number, with 320 converted
        // interest paid.
        CfmTestData.save("cfm_interestbill", "loanbillno", "FK-1", "billstatus", "C", "confirmstatus", "yetconfirm",
                "convertintamt", new BigDecimal("320"));
        // 200 + 300 accrued - 320 paid = 180.
        assertAmount("180", LoanBillHelper.getNoWriteOffPreInstAmt(full, false));

        // a red write-off org sums what is not yet written off
        DynamicObject red = loan("FK-2");
        // Sets cfm002 to lastredsettleintdate for this loan's org, which switches the sum to the
        // amounts not yet written off.
        CfmTestData.save("cfm_appparam", "org", red.getDynamicObject("org").getPkValue(), "paramkey", "cfm002",
                "paramvalue", "lastredsettleintdate");
        for (String[] p : new String[][]{{"no_writeoff", "80"}, {"part_writeoff", "20"}, {"writeoff", "500"}}) {
            amount(preInt(red, "C", p[0], "2024-06-30"), "nowriteoffamt", p[1]);
        }
        // 80 + 20 from the no and part write-off bills; the fully written-off bill's 500 is
        // excluded.
        assertAmount("100", LoanBillHelper.getNoWriteOffPreInstAmt(red, false));
        // guard: no bill gives zero
        assertAmount("0", LoanBillHelper.getNoWriteOffPreInstAmt(null, false));
    }
}
