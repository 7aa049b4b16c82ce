/*
 * Checks how the last pre-interest end date is written back to loan bills and deposits. Each test
 * saves its source bills into the in-memory store, along with audited pre-interest bills that are
 * not written off. It then runs a write-back helper and checks the resulting date. The bulk
 * helpers take sets of ids, and their results are reloaded from the store, so only what the helper
 * persisted counts. A loan with no pre-interest bill falls back to its initial date, and a deposit
 * with nothing to go on ends with no date.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;

/** W3: refreshing the last pre-interest end date of loan bills and deposits. */
class PreIntEndDateWriteBackTest {

    @BeforeEach
    void setUp() {
        // Empties the shared in-memory store so that bills saved by one test are never found by
        // another test's helper queries.
        MemoryStore.clear();
    }

    @Test
    void w3_loanBillTakesLatestPreInterestEndOrInitialDate() {
        DynamicObject contract = CfmTestData.contract("1000");
        DynamicObject accrued = loan(contract);
        DynamicObject fresh = loan(contract);
        // Only the first loan gets a pre-interest bill, and both its bill end and its latest entry
        // end are 2024-06-30.
        preInt("cfm_preinterestbill", accrued, "2024-06-30", "2024-06-15", "2024-06-30");

        IntBillWriteOffHelper.writeBackLastPreIntDate(new HashSet<>(Arrays.asList(accrued.getLong("id"), fresh.getLong("id"))));

        assertEquals(date("2024-06-30"), MemoryStore.loadById(accrued.getLong("id")).getDate("endpreinstdate"));
        // The fresh loan has no pre-interest bill, so it keeps the initial end date 2023-12-31 set
        // in loan().
        assertEquals(date("2023-12-31"), MemoryStore.loadById(fresh.getLong("id")).getDate("endpreinstdate"));
    }

    @Test
    void redSettleParamTakesLaterInterestEndDate() {
        DynamicObject loan = loan(CfmTestData.contract("1000"));
        IntBillWriteOffHelperTest.param(loan.getDynamicObject("org").getLong("id"), "cfm002", "lastredsettleintdate");
        preInt("cfm_preinterestbill", loan, "2024-06-30", "2024-06-30");
        // An audited, confirmed interest-payment bill on the loan, whose interest end 2024-07-19
        // is later than the pre-interest end 2024-06-30.
        CfmTestData.save("cfm_interestbill", "sourcebillid", loan.getLong("id"), "billstatus", "C", "confirmstatus", "yetconfirm",
                "instbillctg", "payinterst", "bizdate", date("2024-07-20"), "endinstdate", date("2024-07-19"),
                "convertintamt", new BigDecimal("30"));

        LoanWriteBackHelper.preInterestBillDo(loan);

        // The helper updates the loan object it was given, so the date is read from that object
        // without a reload; 2024-07-19 wins over 2024-06-30.
        assertEquals(date("2024-07-19"), loan.getDate("endpreinstdate"));
    }

    @Test
    void depositTakesLatestOfAccrualTransferAndRevenueDates() {
        DynamicObject deposit = deposit(true, "2024-05-01", "2024-04-15");
        // The accrual on this deposit ends 2024-03-31, before its revenue date 2024-04-15.
        preInt("cim_preinterestbill", deposit, "2024-03-31", "2024-03-31");
        // no accrual, no transfer and no revenue date: the 1970 sentinel is stored as null
        DynamicObject empty = deposit(false, "2024-05-01", null);

        IntBillWriteOffHelper.writeBackDepositLastPreIntDate(
                new HashSet<>(Arrays.asList(deposit.getLong("id"), empty.getLong("id"))), "cim_preinterestbill");

        // The expected 2024-04-30 lies after both the accrual end and the revenue date, and one
        // day before the 2024-05-01 transfer date.
        assertEquals(date("2024-04-30"), MemoryStore.loadById(deposit.getLong("id")).getDate("endpreinstdate"));
        assertNull(MemoryStore.loadById(empty.getLong("id")).getDate("endpreinstdate"));
    }

    private static DynamicObject loan(DynamicObject contract) {
        DynamicObject loan = CfmTestData.loanBill(contract, "1000", "4.35", "2023-06-01", "2025-06-01", "dqhbdqhx");
        // Every loan built here starts with initial end 2023-12-31, which is the fallback expected
        // when no pre-interest bill exists.
        loan.set("initendpreinstdate", date("2023-12-31"));
        return CfmTestData.save(loan);
    }

    private static DynamicObject deposit(boolean acceptTransfer, String transferDate, String lastRevenueDate) {
        // The revenue date is converted only when one is given, so a null argument stores a null
        // field.
        return CfmTestData.save("cim_deposit", "accepttransfer", acceptTransfer, "transferdate", date(transferDate),
                "lastrevenuedate", lastRevenueDate == null ? null : date(lastRevenueDate));
    }

    /**
     * Builds a pre-interest bill for the source that is audited, not written off, and has one
     * entry per given end date; the entries are added before the save so they are stored with the
     * bill.
     */
    private static void preInt(String entity, DynamicObject source, String preEnd, String... entryEnds) {
        DynamicObject bill = CfmTestData.set(new DynamicObject(entity), "sourcebillid", source.getLong("id"), "operatetype", "preint",
                "billstatus", "C", "writeoffstatus", "no_writeoff", "prestenddate", date(preEnd));
        for (String end : entryEnds) {
            bill.getDynamicObjectCollection("entrys").addNew().set("instenddate", date(end));
        }
        CfmTestData.save(bill);
    }
}
