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
        MemoryStore.clear();
    }

    @Test
    void w3_loanBillTakesLatestPreInterestEndOrInitialDate() {
        DynamicObject contract = CfmTestData.contract("1000");
        DynamicObject accrued = loan(contract);
        DynamicObject fresh = loan(contract);
        preInt("cfm_preinterestbill", accrued, "2024-06-30", "no_writeoff", "2024-06-15", "2024-06-30");
        // a later red-written-off accrual does not count
        preInt("cfm_preinterestbill", accrued, "2024-09-30", "red_writeoff", "2024-09-30");

        IntBillWriteOffHelper.writeBackLastPreIntDate(new HashSet<>(Arrays.asList(accrued.getLong("id"), fresh.getLong("id"))));

        assertEquals(date("2024-06-30"), MemoryStore.loadById(accrued.getLong("id")).getDate("endpreinstdate"));
        assertEquals(date("2023-12-31"), MemoryStore.loadById(fresh.getLong("id")).getDate("endpreinstdate"));
    }

    @Test
    void w3_redSettleParamTakesLaterInterestEndDate() {
        DynamicObject loan = loan(CfmTestData.contract("1000"));
        DynamicObject param = new DynamicObject("cfm_appparam");
        param.set("org", loan.getDynamicObject("org").getLong("id"));
        param.set("paramkey", "cfm002");
        param.set("paramvalue", "lastredsettleintdate");
        CfmTestData.save(param);
        preInt("cfm_preinterestbill", loan, "2024-06-30", "no_writeoff", "2024-06-30");
        DynamicObject intBill = new DynamicObject("cfm_interestbill");
        intBill.set("sourcebillid", loan.getLong("id"));
        intBill.set("billstatus", "C");
        intBill.set("confirmstatus", "yetconfirm");
        intBill.set("instbillctg", "payinterst");
        intBill.set("bizdate", date("2024-07-20"));
        intBill.set("endinstdate", date("2024-07-19"));
        intBill.set("convertintamt", new BigDecimal("30"));
        CfmTestData.save(intBill);

        LoanWriteBackHelper.preInterestBillDo(loan);

        assertEquals(date("2024-07-19"), loan.getDate("endpreinstdate"));
    }

    @Test
    void w3_depositTakesLatestOfAccrualTransferAndRevenueDates() {
        DynamicObject deposit = deposit(true, "2024-05-01", "2024-04-15");
        preInt("cim_preinterestbill", deposit, "2024-03-31", "no_writeoff", "2024-03-31");
        // no accrual, no transfer and no revenue date: the 1970 sentinel is stored as null
        DynamicObject empty = deposit(false, "2024-05-01", null);

        IntBillWriteOffHelper.writeBackDepositLastPreIntDate(
                new HashSet<>(Arrays.asList(deposit.getLong("id"), empty.getLong("id"))), "cim_preinterestbill");

        assertEquals(date("2024-04-30"), MemoryStore.loadById(deposit.getLong("id")).getDate("endpreinstdate"));
        assertNull(MemoryStore.loadById(empty.getLong("id")).getDate("endpreinstdate"));
    }

    private static DynamicObject loan(DynamicObject contract) {
        DynamicObject loan = CfmTestData.loanBill(contract, "1000", "4.35", "2023-06-01", "2025-06-01", "dqhbdqhx");
        loan.set("initendpreinstdate", date("2023-12-31"));
        return CfmTestData.save(loan);
    }

    private static DynamicObject deposit(boolean acceptTransfer, String transferDate, String lastRevenueDate) {
        DynamicObject deposit = new DynamicObject("cim_deposit");
        deposit.set("accepttransfer", acceptTransfer);
        deposit.set("transferdate", date(transferDate));
        deposit.set("lastrevenuedate", lastRevenueDate == null ? null : date(lastRevenueDate));
        return CfmTestData.save(deposit);
    }

    private static void preInt(String entity, DynamicObject source, String preEnd, String writeOffStatus, String... entryEnds) {
        DynamicObject bill = new DynamicObject(entity);
        bill.set("sourcebillid", source.getLong("id"));
        bill.set("operatetype", "preint");
        bill.set("billstatus", "C");
        bill.set("writeoffstatus", writeOffStatus);
        bill.set("prestenddate", date(preEnd));
        for (String end : entryEnds) {
            bill.getDynamicObjectCollection("entrys").addNew().set("instenddate", date(end));
        }
        CfmTestData.save(bill);
    }
}
