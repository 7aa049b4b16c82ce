/*
 * Checks LoanBillHelper's accessors on a loan bill built in memory, and its per-bank not-drawn
 * amounts for a syndicated contract saved in MemoryStore. Helpers intRow and bank append
 * interest_entry and banksyndicate_entry rows before each call. The store is cleared first, so
 * lookups by contract id see only this test's bills.
 */
package kd.tmc.cfm.common.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;

class LoanBillHelperTest {

    private static final long B1 = 201L;
    private static final long B2 = 202L;

    @BeforeEach
    void setUp() {
        // getSlBankNotdrawamount reads contracts and loans from the store, so bills left by
        // another test would change its sums.
        MemoryStore.clear();
    }

    private static void intRow(DynamicObject bill, int state, DynamicObject account) {
        DynamicObject row = bill.getDynamicObjectCollection("interest_entry").addNew();
        row.set("intstate", state);
        row.set("intaccount", account);
    }

    @Test
    void b5_loanBillAttributes() {
        DynamicObject bill = new DynamicObject("cfm_loanbill");
        bill.set("convertrate", BigDecimal.ZERO);
        // A zero convertrate falls back to one.
        assertEquals(BigDecimal.ONE, LoanBillHelper.getConvertRate(bill));

        // With no interest_entry rows there is no account to return.
        assertNull(LoanBillHelper.getPayIntAccountFromPlan(bill));
        DynamicObject a = new DynamicObject("bd_accountbanks");
        DynamicObject c = new DynamicObject("bd_accountbanks");
        intRow(bill, 0, a);
        assertSame(a, LoanBillHelper.getPayIntAccountFromPlan(bill));
        bill.getDynamicObjectCollection("interest_entry").clear();
        // The rows become [1,a], [1,null], [0,c], [0,null]. The last state-1 row is the second, so
        // the third row's account c is expected, not the later null one.
        intRow(bill, 1, a);
        intRow(bill, 1, null);
        intRow(bill, 0, c);
        intRow(bill, 0, null);
        // the row after the last settled one
        assertSame(c, LoanBillHelper.getPayIntAccountFromPlan(bill));

        bill.set("issofrrate", true);
        // issofrrate alone is not enough; isSofr turns true only once iscallcompint is also set.
        assertFalse(LoanBillHelper.isSofr(bill));
        bill.set("iscallcompint", true);
        assertTrue(LoanBillHelper.isSofr(bill));
        bill.set("productfactory", new DynamicObject("cfm_productfactory"));
        bill.getDynamicObject("productfactory").set("isobserve", true);
        assertTrue(LoanBillHelper.isObserve(bill));
        // A null bill yields false rather than an error.
        assertFalse(LoanBillHelper.isLoanBillBondAndPerpetual(null));
        bill.set("settleintmode", "ykx");
        assertTrue(LoanBillHelper.isYkx(bill));
        assertTrue(LoanBillHelper.isPrePayint("prepayint"));
        assertTrue(LoanBillHelper.isBond(new DynamicObject("cfm_loanbill_bond")));
    }

    private static void bank(DynamicObject bill, long bankId, String share, String role) {
        DynamicObject row = bill.getDynamicObjectCollection("banksyndicate_entry").addNew();
        row.set("e_bank", bankId);
        row.set("e_shareamount", new BigDecimal(share));
        row.set("e_bankrole", role);
    }

    @Test
    void b6_slBankNotDrawAmount() {
        DynamicObject contract = CfmTestData.contract("1000");
        contract.set("loantype", "sl");
        bank(contract, B1, "500", "mb");
        bank(contract, B2, "500", "pb");
        CfmTestData.save(contract);
        DynamicObject loan = CfmTestData.loanBill(contract, "500", "4", "2024-01-01", "2025-01-01", "debj");
        loan.set("sourcebillid", contract.getPkValue());
        loan.set("repayamount", new BigDecimal("100"));
        bank(loan, B1, "300", "mb");
        bank(loan, B2, "200", "pb");
        CfmTestData.save(loan);
        long contractId = contract.getLong("id");

        // Not drawn per bank is the contract share less the loan share: B1 500 − 300 = 200, B2 500
        // − 200 = 300.
        assertAmounts(Map.of(B1, "200", B2, "300"), LoanBillHelper.getSlBankNotdrawamount(List.of(contractId)).get(contractId));
        // Passing the loan's own id leaves it out, so each bank gets back its full 500 contract
        // share.
        assertAmounts(Map.of(B1, "500", B2, "500"), LoanBillHelper.getSlBankNotdrawamount(contractId, loan.getLong("id")));
        // a cycle loan gets the repaid part back, split by share
        contract.set("iscycleloan", true);
        CfmTestData.save(contract);
        // With 0L no loan is left out. The repaid 100 is split 300:200 by loan share, so B1 gets
        // 200 + 60 = 260 and B2 gets 300 + 40 = 340.
        assertAmounts(Map.of(B1, "260", B2, "340"), LoanBillHelper.getSlBankNotdrawamount(contractId, 0L));

        contract.set("loantype", "loan");
        CfmTestData.save(contract);
        // A loantype other than sl gives an empty map.
        assertTrue(LoanBillHelper.getSlBankNotdrawamount(List.of(contractId)).isEmpty());
    }

    /**
     * Key sets must match exactly, while amounts are compared with compareTo so that 200 and
     * 200.00 count as equal.
     */
    private static void assertAmounts(Map<Long, String> expected, Map<Long, BigDecimal> actual) {
        assertEquals(expected.keySet(), actual.keySet());
        expected.forEach((bank, amount) -> assertEquals(0, new BigDecimal(amount).compareTo(actual.get(bank)), "bank " + bank));
    }
}
