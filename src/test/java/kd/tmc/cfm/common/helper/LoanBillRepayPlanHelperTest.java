/*
 * Tests how LoanBillRepayPlanHelper builds, keeps, rebuilds and fills the repayplan_entry rows of
 * a 1000 loan at 3.65. autoGenRepayPlan lays out dated instalments from the bill's stage scheme.
 * updateLoanBillRepayPlan keeps paid rows and regenerates the unpaid tail. repaymentScWriteBack
 * spreads saved confirmed repayments over the rows in date order, and updateLoanBillRepayPlanList
 * with null undoes that. Repayments are looked up in MemoryStore, which is cleared before each
 * test.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.CfmTestData.save;
import static kd.tmc.cfm.common.CfmTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;

class LoanBillRepayPlanHelperTest {

    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    private static DynamicObject bill(String start, String expire, String repaymentWay) {
        return CfmTestData.loanBill(CfmTestData.contract("100000"), "1000", "3.65", start, expire, repaymentWay);
    }

    /**
     * Appends a plan row; repaystate "1" marks it paid and "0" open, the same states the helpers
     * write.
     */
    private static DynamicObject planRow(DynamicObject bill, int seq, String day, String amount, String state) {
        return set(bill.getDynamicObjectCollection("repayplan_entry").addNew(), "seq", seq, "exrepaymentdate", date(day),
                "exdrawamount", new BigDecimal(amount), "repaystate", state);
    }

    /**
     * Saves a confirmed repayment with billstatus C whose single loans row points at the bill by
     * id, so the bill must already carry an id.
     */
    private static void repayment(DynamicObject bill, String bizDate, String amount) {
        DynamicObject repay = set(new DynamicObject("cfm_repaymentbill"), "billstatus", "C", "confirmstatus", "yetconfirm",
                "bizdate", date(bizDate));
        set(repay.getDynamicObjectCollection("loans").addNew(), "e_loanbill", bill.getLong("id"), "e_repayamount", new BigDecimal(amount));
        save(repay);
    }

    /**
     * Gives one value per plan row in row order, so equality checks on it also check row order.
     */
    private static List<Object> column(DynamicObject bill, String field) {
        return bill.getDynamicObjectCollection("repayplan_entry").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    private static List<Object> decimals(String... values) {
        return Arrays.stream(values).map(BigDecimal::new).collect(Collectors.toList());
    }

    /** Issue 3: quarterly stage plan over 2024-01-15..2025-01-15 on 1000. */
    @Test
    void r1_quarterlyStagePlan_thenKeptUntilAPlanFieldChanges() {
        DynamicObject bill = bill("2024-01-15", "2025-01-15", "dqhbdqhx");
        bill.set("stageplan", save("cfm_repayagingcheme", "period", "quarter"));

        LoanBillRepayPlanHelper.autoGenRepayPlan(new DynamicObject[]{bill});
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("repayplan_entry");
        // Quarter dates fall on the 15th of March, June, September and December, and the expiry
        // 2025-01-15 closes a fifth, short period.
        assertEquals(Arrays.asList(date("2024-03-15"), date("2024-06-15"), date("2024-09-15"), date("2024-12-15"),
                date("2025-01-15")), column(bill, "exrepaymentdate"));
        BigDecimal total = rows.stream().map(r -> r.getBigDecimal("exdrawamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // compareTo is used, so the rows only need to sum to 1000 at some scale.
        assertEquals(0, new BigDecimal("1000").compareTo(total));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), column(bill, "seq"));
        // A fresh row starts with its whole planned amount unpaid, nothing repaid and state "0".
        assertEquals(column(bill, "exdrawamount"), column(bill, "enotrepayamount"));
        assertTrue(rows.stream().allMatch(r -> r.getBigDecimal("erepayamount").signum() == 0 && "0".equals(r.getString("repaystate"))));

        save(bill);
        rows.get(0).set("exdrawamount", new BigDecimal("999"));
        bill.set("drawamount", new BigDecimal("1000.00"));
        // Since saving, only a planned amount and drawamount have changed, and drawamount differs
        // from 1000 in scale alone. The plan is not regenerated, so the edited 999 survives.
        LoanBillRepayPlanHelper.autoGenRepayPlan(new DynamicObject[]{bill});
        assertEquals(new BigDecimal("999"), rows.get(0).getBigDecimal("exdrawamount"));

        bill.set("expiredate", date("2024-07-15"));
        // A new expiry is a plan field change, so the plan is rebuilt up to 2024-07-15 with a
        // short final row.
        LoanBillRepayPlanHelper.autoGenRepayPlan(new DynamicObject[]{bill});
        assertEquals(Arrays.asList(date("2024-03-15"), date("2024-06-15"), date("2024-07-15")), column(bill, "exrepaymentdate"));
    }

    @Test
    void planAllocation_productRoundingAtCurrencyScale_remainderOnLastRow() {
        DynamicObject bill = bill("2024-01-15", "2024-04-15", "dqhbdqhx");
        bill.set("stageplan", save("cfm_repayagingcheme", "period", "cyclemonth"));
        bill.set("currency", CfmTestData.currency(1));
        bill.set("productfactory", set(new DynamicObject("cfm_productfactory"), "introundrule", "up"));

        // Three monthly rows share 1000: 1000 / 3 = 333.33 becomes 333.4, and 333.4 + 333.4 =
        // 666.8 leaves 333.2.
        LoanBillRepayPlanHelper.autoGenRepayPlan(bill);
        // 1000 / 3 rounded up at 1 decimal, the last row takes the rest
        assertEquals(decimals("333.4", "333.4", "333.2"), column(bill, "exdrawamount"));
    }

    @Test
    void r2_keepsPaidRows_rebuildsUnpaidFromLastRepayment() {
        DynamicObject bill = bill("2024-01-01", "2024-06-30", "bqhbdqhx");
        DynamicObject paid = planRow(bill, 1, "2024-03-31", "300", "1");
        planRow(bill, 2, "2024-06-30", "700", "0");
        bill.set("lastrepaydate", date("2024-03-31"));
        bill.set("notrepayamount", new BigDecimal("700"));

        // Paid row 1 is kept as the same object. The open part is regenerated from lastrepaydate
        // 03-31 to the 06-30 expiry as one row for the notrepayamount 700.
        LoanBillRepayPlanHelper.updateLoanBillRepayPlan(bill, false);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("repayplan_entry");
        assertSame(paid, rows.get(0));
        assertEquals(Arrays.asList(1, 2), column(bill, "seq"));
        assertEquals(Arrays.asList(date("2024-03-31"), date("2024-06-30")), column(bill, "exrepaymentdate"));
        assertEquals(decimals("300", "700"), column(bill, "exdrawamount"));
        assertEquals(Arrays.asList("1", "0"), column(bill, "repaystate"));

        DynamicObject rebuilt = rows.get(1);
        bill.set("repaymentway", "hbfx");
        // A second update after changing repaymentway to hbfx leaves the rebuilt row object in
        // place.
        LoanBillRepayPlanHelper.updateLoanBillRepayPlan(bill, false);
        assertSame(rebuilt, rows.get(1));
    }

    @Test
    void r3_repaymentsMarkPlanRowsInDateOrder() {
        DynamicObject bill = bill("2024-01-01", "2024-06-30", "bqhbdqhx");
        planRow(bill, 1, "2024-06-30", "700", "0");
        planRow(bill, 2, "2024-03-31", "300", "0");
        // The repayments total 400: the 03-31 row takes 300 and closes, and the 06-30 row takes
        // the remaining 100 and still owes 600.
        repayment(bill, "2024-03-31", "300");
        repayment(bill, "2024-05-01", "100");

        LoanBillRepayPlanHelper.repaymentScWriteBack(bill);
        // rows as entered: 06-30 then 03-31; the earlier date is filled first
        assertEquals(decimals("100", "300"), column(bill, "erepayamount"));
        assertEquals(decimals("600", "0"), column(bill, "enotrepayamount"));
        assertEquals(Arrays.asList("0", "1"), column(bill, "repaystate"));

        // Passing null clears what the write-back filled: repaid amounts return to zero and rows
        // to state "0".
        LoanBillRepayPlanHelper.updateLoanBillRepayPlanList(bill, null);
        assertEquals(decimals("0", "0"), column(bill, "erepayamount"));
        assertEquals(Arrays.asList("0", "0"), column(bill, "repaystate"));
    }
}
