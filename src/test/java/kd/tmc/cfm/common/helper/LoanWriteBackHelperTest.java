/*
 * Exercises LoanWriteBackHelper, which recomputes a stored loan bill and its contract from related
 * bills. Repayments drive REPAYMENT, extension bills drive EXTEND, draws drive the contract steps,
 * and settled interest bills plus calculated periods drive the interest plan. Each test saves a
 * contract, a loan and such bills in MemoryStore, runs the write-back by id, id list or
 * LoanWriteParam, and reloads or rereads the bill to check the fields written. The store is
 * cleared before each test, so totals and latest-bill lookups see only that test's bills.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.assertAmount;
import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.CfmTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;

class LoanWriteBackHelperTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    /**
     * Builds a loan expiring 2024-12-31 at 4.35, with way dqhbdqhx and settleintmode lsbq. It
     * links the loan to the contract through sourcebillid and returns the saved object.
     */
    private static DynamicObject loan(DynamicObject contract, String amount, String bizDate) {
        DynamicObject loan = CfmTestData.loanBill(contract, amount, "4.35", bizDate, "2024-12-31", "dqhbdqhx");
        loan.set("sourcebillid", contract.getLong("id"));
        loan.set("settleintmode", "lsbq");
        return CfmTestData.save(loan);
    }

    /**
     * Saves a confirmed repayment with billstatus C for the loan's contract, dated bizDate. Its
     * one loans row uses the amount as both repaid and converted amount and carries the interest
     * flag and actual interest.
     */
    private static void repay(DynamicObject loan, String bizDate, String amount, boolean payInt, String intAmt) {
        DynamicObject repay = set(new DynamicObject("cfm_repaymentbill"), "loancontractbill", loan.get("loancontractbill"),
                "bizdate", date(bizDate), "modifytime", date(bizDate), "billstatus", "C", "confirmstatus", "yetconfirm");
        set(repay.getDynamicObjectCollection("loans").addNew(), "e_loanbill", loan.getLong("id"), "e_repayamount", new BigDecimal(amount),
                "e_convertrepayamt", new BigDecimal(amount), "e_ispayinst", payInt, "e_actintamt", new BigDecimal(intAmt));
        CfmTestData.save(repay);
    }

    @Test
    void w1_repaymentWriteBackClosesLoanAndContract() {
        DynamicObject contract = CfmTestData.contract("1000");
        DynamicObject loan = loan(contract, "1000", "2024-01-01");
        loan.set("lastpayinstdate", date("2024-06-01"));
        CfmTestData.save(loan);
        repay(loan, "2024-03-01", "400", false, "0");
        // 400 + 600 = 1000 repays the whole loan, and the second repayment also pays 12.5
        // interest.
        repay(loan, "2024-06-01", "600", true, "12.5");

        LoanWriteBackHelper.writeBack(loan.getLong("id"), LoanWBTypeEnum.REPAYMENT);

        DynamicObject l = MemoryStore.loadById(loan.getLong("id"));
        assertAmount("1000", l.getBigDecimal("repayamount"));
        assertAmount("0", l.getBigDecimal("notrepayamount"));
        assertEquals(date("2024-06-01"), l.getDate("lastrepaydate"));
        assertEquals(date("2024-06-01"), l.getDate("cleardate"));
        // endinstdate is the day before the last repayment (06-01 − 1 = 05-31), while the clear
        // and close-off dates take 06-01 itself.
        assertEquals(date("2024-05-31"), l.getDate("endinstdate"));
        assertEquals("closeout", l.getString("drawtype"));
        assertEquals(date("2024-06-01"), l.getDate("closeoffdate"));
        // Once closed out, the loan's interest plan is emptied and its calculated interest reset
        // to zero.
        assertTrue(l.getDynamicObjectCollection("interest_entry").isEmpty());
        assertAmount("0", l.getBigDecimal("calculaterateamount"));
        DynamicObject c = MemoryStore.loadById(contract.getLong("id"));
        assertAmount("1000", c.getBigDecimal("repayamount"));
        assertAmount("0", c.getBigDecimal("notrepayamount"));
        // The contract mirrors the loan totals, moves to status D and closes on the same day.
        assertEquals("D", c.getString("contractstatus"));
        assertEquals(date("2024-06-01"), c.getDate("closeoffdate"));
        assertAmount("0", c.getBigDecimal("notpayinterestamount"));
        // the contract step does not run for a repayment
        assertNull(c.get("drawamount"));

        // a re-save keeps the expiry date of this fixed-term bill
        LoanWriteBackHelper.writeBack(loan.getLong("id"), LoanWBTypeEnum.REPAYMENT, true, false, false);
        assertEquals(date("2024-12-31"), MemoryStore.loadById(loan.getLong("id")).getDate("expiredate"));
    }

    @Test
    void writeParamCarriesBondFlagAndBills() {
        DynamicObject loan = loan(CfmTestData.contract("1000"), "1000", "2024-01-01");
        DynamicObject bond = new DynamicObject("cfm_loanbill_bond");
        // Copies the saved loan's values into a cfm_loanbill_bond object, so the bond carries the
        // contract link and amounts that repay reads.
        bond.getValues().putAll(loan.getValues());
        CfmTestData.save(bond);
        repay(bond, "2024-03-01", "400", false, "0");

        // setBond(true) makes the helper work on the bond entity; the reloaded bill keeps that
        // entity name and sums the 400 repayment.
        LoanWriteBackHelper.writeBack(LoanWriteParam.build(Collections.singletonList(bond.getLong("id")), LoanWBTypeEnum.REPAYMENT)
                .setBond(true));
        DynamicObject stored = MemoryStore.loadById(bond.getLong("id"));
        assertEquals("cfm_loanbill_bond", stored.getDataEntityType().getName());
        assertAmount("400", stored.getBigDecimal("repayamount"));

        repay(bond, "2024-04-01", "100", false, "0");
        // No ids are given; the loaded bond is passed through setLoanBills instead, and its
        // repayments add up to 400 + 100 = 500.
        LoanWriteBackHelper.writeBack(LoanWriteParam.build(Collections.emptyList(), LoanWBTypeEnum.REPAYMENT)
                .setLoanBills(Collections.singletonList(stored)));
        assertAmount("500", MemoryStore.loadById(bond.getLong("id")).getBigDecimal("repayamount"));
    }

    @Test
    void extensionStepTakesLatestAuditedConfirmedExtension() {
        DynamicObject loan = loan(CfmTestData.contract("1000"), "1000", "2024-01-01");
        extension(loan, "2024-05-01", "2025-06-30", "yetconfirm");
        extension(loan, "2024-08-01", "2025-12-31", "yetconfirm");
        // The 09-01 extension is still waitconfirm, so it is skipped despite its later date. Among
        // the confirmed ones the later bizdate 08-01 wins, giving 2025-12-31.
        extension(loan, "2024-09-01", "2026-06-30", "waitconfirm");

        LoanWriteBackHelper.writeBack(loan.getLong("id"), LoanWBTypeEnum.EXTEND);

        assertEquals(date("2025-12-31"), MemoryStore.loadById(loan.getLong("id")).getDate("renewalexpiredate"));
    }

    @Test
    void contractStepSumsDrawsAndMarksDrawPlan() {
        DynamicObject contract = CfmTestData.contract("1000");
        // An open plan row for 600.00 on 01-10 matches the loan's date and amount, 600 and 600.00
        // being equal by value.
        addPlan(contract, "2024-01-10", "600.00", "0");
        CfmTestData.save(contract);
        DynamicObject loan = loan(contract, "600", "2024-01-10");
        DynamicObject bank = CfmTestData.save("bd_accountbanks");
        // The loan's account is copied onto the matched plan row as e_drawacctbank.
        loan.set("accountbank", bank);
        CfmTestData.save(loan);

        LoanWriteBackHelper.writeBack(Collections.singletonList(loan.getLong("id")), LoanWBTypeEnum.UPDATECONTRACT);

        DynamicObject c = MemoryStore.loadById(contract.getLong("id"));
        assertAmount("600", c.getBigDecimal("drawamount"));
        // notdrawamount is the contract's 1000 less the 600 drawn. The whole draw is still
        // unrepaid, and the contract goes to status C.
        assertAmount("400", c.getBigDecimal("notdrawamount"));
        assertAmount("600", c.getBigDecimal("notrepayamount"));
        assertEquals("C", c.getString("contractstatus"));
        DynamicObjectCollection plan = c.getDynamicObjectCollection("drawdownplan_entry");
        // The matched row is updated in place to state "1", so no row is added.
        assertEquals(1, plan.size());
        assertEquals("1", plan.get(0).getString("e_drawstate"));
        assertEquals(bank.getLong("id"), plan.get(0).getDynamicObject("e_drawacctbank").getLong("id"));
    }

    @Test
    void contractStepRebuildsUnmatchedDrawPlan() {
        DynamicObject contract = CfmTestData.contract("1000");
        addPlan(contract, "2024-03-10", "100", "1");
        // Neither row matches the 600 draw on 01-10: the 03-10 row is already executed, and the
        // 02-10 row is for 500.
        addPlan(contract, "2024-02-10", "500", "0");
        CfmTestData.save(contract);
        DynamicObject loan = loan(contract, "600", "2024-01-10");

        LoanWriteBackHelper.writeBack(LoanWriteParam.build(loan.getLong("id"), LoanWBTypeEnum.UPDATEAMOUNT));

        // the executed row is dropped, the open row kept, one executed row per draw added, sorted by date
        DynamicObjectCollection plan = MemoryStore.loadById(contract.getLong("id"))
                .getDynamicObjectCollection("drawdownplan_entry");
        assertEquals(2, plan.size());
        assertEquals(date("2024-01-10"), plan.get(0).getDate("e_plandrawdate"));
        assertEquals("1", plan.get(0).getString("e_drawstate"));
        // After sorting, seq is renumbered from 1, so the new 01-10 row comes first and the open
        // 02-10 row second.
        assertEquals(1, plan.get(0).getInt("seq"));
        assertEquals(date("2024-02-10"), plan.get(1).getDate("e_plandrawdate"));
        assertEquals("0", plan.get(1).getString("e_drawstate"));
        assertEquals(2, plan.get(1).getInt("seq"));
    }

    @Test
    void w2_interestPlanFromSettledBillsAndCalculatedPeriods() {
        DynamicObject loan = loan(CfmTestData.contract("1000"), "10000", "2024-01-01");
        DynamicObject bank = CfmTestData.save("bd_accountbanks");
        DynamicObject other = CfmTestData.save("bd_accountbanks");
        loan.set("accountbank", bank);
        // The plan already holds a settled 03-20 row and an open 06-20 row paying to the other
        // account.
        DynamicObjectCollection rows = loan.getDynamicObjectCollection("interest_entry");
        set(rows.addNew(), "interesdate", date("2024-03-20"), "intstate", 1);
        set(rows.addNew(), "interesdate", date("2024-06-20"), "intstate", 0, "intaccount", other);
        CfmTestData.save(loan);
        // The settled 300 interest bill on 03-20 for this loan, with one entry at rate 4.35, backs
        // the settled row.
        DynamicObject settled = set(new DynamicObject("cfm_interestbill"), "sourcebillid", loan.getLong("id"), "billstatus", "C",
                "confirmstatus", "yetconfirm", "bizdate", date("2024-03-20"), "convertintamt", new BigDecimal("300"),
                "instbillctg", "payinterst");
        settled.getDynamicObjectCollection("entrys").addNew().set("rate", new BigDecimal("4.35"));
        CfmTestData.save(settled);
        // The periods are given out of date order, and the 999 one falls on 03-20, the settled
        // bill's date.
        List<IntBillExtInfo> periods = new ArrayList<>(Arrays.asList(period("2024-06-20", "450"),
                period("2024-09-20", "450"), period("2024-03-20", "999")));

        // The left value 900 is stored as calculaterateamount, while the settled bills supply
        // payinterestamount.
        LoanWriteBackHelper.loanBillWriteBack(Pair.of(new BigDecimal("900"), periods), loan);

        assertEquals(3, rows.size());
        // The settled row takes the bill's 300 rather than the 999 period, gets the loan's account
        // bank, and gets one sub-entry from the bill's entry.
        assertRow(rows.get(0), 1, "2024-03-20", "300", 1, bank);
        assertEquals(1, rows.get(0).getDynamicObjectCollection("interest_subentry").size());
        // The open 06-20 row takes the period's 450 but keeps its own other account.
        assertRow(rows.get(1), 2, "2024-06-20", "450", 0, other);
        assertRow(rows.get(2), 3, "2024-09-20", "450", 0, bank);
        assertEquals("payinterst", rows.get(2).getString("intway"));
        // benchmarkrate is the rate less the float: 4.35 − 0.50 = 3.85.
        assertAmount("3.85", rows.get(2).getDynamicObjectCollection("interest_subentry").get(0).getBigDecimal("benchmarkrate"));
        assertAmount("900", loan.getBigDecimal("calculaterateamount"));
        assertAmount("300", loan.getBigDecimal("payinterestamount"));
    }

    /**
     * Builds one calculated period ending and dated on bizDate, with its begin date from
     * DateUtils.getLastDay(bizDate, 90) and a single normal-interest detail at rate 4.35 with
     * float 0.50.
     */
    private static IntBillExtInfo period(String bizDate, String amount) {
        IntBillExtInfo info = new IntBillExtInfo();
        info.setBeginDate(DateUtils.getLastDay(date(bizDate), 90));
        info.setEndDate(date(bizDate));
        info.setBizDate(date(bizDate));
        info.setAmount(new BigDecimal(amount));
        IntBillDetailExtInfo detail = new IntBillDetailExtInfo();
        detail.setRate(new BigDecimal("4.35"));
        detail.setFloatRate(new BigDecimal("0.50"));
        detail.setIntType(InterTypeEnum.normal);
        info.setExtDetails(new ArrayList<>(Collections.singletonList(detail)));
        return info;
    }

    /**
     * Accounts are compared by id, since the row may hold a different instance of the same
     * account.
     */
    private static void assertRow(DynamicObject row, int seq, String date, String amount, int state, DynamicObject account) {
        assertEquals(seq, row.getInt("seq"));
        assertEquals(date(date), row.getDate("interesdate"));
        assertAmount(amount, row.getBigDecimal("interestcalamount"));
        assertEquals(state, row.getInt("intstate"));
        assertEquals(account.getLong("id"), row.getDynamicObject("intaccount").getLong("id"));
    }

    /**
     * Saves an extension bill for the loan with billstatus C, dated bizDate and extending to
     * extendDate, in the given confirm status.
     */
    private static void extension(DynamicObject loan, String bizDate, String extendDate, String confirmStatus) {
        CfmTestData.save("cfm_contractextendbill", "loanbill", loan.getLong("id"), "bizdate", date(bizDate),
                "extenddate", date(extendDate), "billstatus", "C", "confirmstatus", confirmStatus);
    }

    /**
     * Appends a drawdown plan row; the caller must save the contract afterwards for the helper to
     * read it.
     */
    private static void addPlan(DynamicObject contract, String date, String amount, String state) {
        set(contract.getDynamicObjectCollection("drawdownplan_entry").addNew(), "e_plandrawdate", date(date),
                "e_plandrawamt", new BigDecimal(amount), "e_drawstate", state);
    }

}
