/*
 * Drives the bill operation wrappers for loan, repayment and interest bills against the in-memory
 * store and checks the stored billstatus after each step. Statuses run A for saved, B for
 * submitted and C for audited. Unaudit takes a bill back to A, and delete removes the record. Some
 * wrappers take bill objects and others take id arrays. Each wrapper called in the empty-input
 * test returns null for null or empty input.
 */
package kd.tmc.cfm.common.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

class BillOperateTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    private static DynamicObject bill(String entity) {
        // Every bill gets the same billno, and its id comes from the store when an operation saves
        // it.
        DynamicObject bill = new DynamicObject(entity);
        bill.set("billno", "B-1");
        return bill;
    }

    private static String status(long id) {
        DynamicObject stored = MemoryStore.loadById(id);
        // Returns null when the record is absent, so deleted bills can be asserted.
        return stored == null ? null : stored.getString("billstatus");
    }

    @Test
    void o1_loanBillLifecycle() {
        DynamicObject bill = bill("cfm_loanbill");
        assertTrue(LoanBillOperate.save(new DynamicObject[]{bill}, null).isSuccess());
        // Save writes the store's id back into the bill object, which is why it can be read here.
        long id = bill.getLong("id");
        assertEquals("A", status(id));
        // Submit, unaudit and delete take ids, while save and audit take the bill objects.
        assertTrue(LoanBillOperate.submit(new Object[]{id}, null).isSuccess());
        assertEquals("B", status(id));
        assertTrue(LoanBillOperate.audit(new DynamicObject[]{bill}, null).isSuccess());
        assertEquals("C", status(id));
        assertTrue(LoanBillOperate.unaudit(new Object[]{id}, null).isSuccess());
        // Unaudit returns the bill to saved status A, not to submitted status B.
        assertEquals("A", status(id));
        assertTrue(LoanBillOperate.delete(new Object[]{id}, null).isSuccess());
        assertNull(MemoryStore.loadById(id));
    }

    @Test
    void emptyInputReturnsNull() {
        // Null or empty input yields null rather than a failed result, for both the bill-object
        // and the id overloads.
        assertNull(LoanBillOperate.save(null, null));
        assertNull(LoanBillOperate.submit(new DynamicObject[0], null));
        assertNull(LoanBillOperate.submit(new Object[0], null));
        assertNull(LoanBillOperate.audit((DynamicObject[]) null, null));
        assertNull(RepaymentBillOperate.save(new DynamicObject[0], null));
        assertNull(RepaymentBillOperate.submit(null, null));
        assertNull(RepaymentBillOperate.audit(new DynamicObject[0], null));
        assertNull(RepaymentBillOperate.deleteinit(null, null));
        assertNull(InterestBillOperate.submit(null, null));
        assertNull(InterestBillOperate.submit(new DynamicObject[0], null));
    }

    @Test
    void o2_repaymentBillOperationsFollowTheBillsEntity() {
        DynamicObject repay = bill("cfm_repaymentbill");
        assertTrue(RepaymentBillOperate.save(new DynamicObject[]{repay}, null).isSuccess());
        assertEquals("A", status(repay.getLong("id")));
        assertTrue(RepaymentBillOperate.delete(new Object[]{repay.getLong("id")}, null).isSuccess());
        assertNull(MemoryStore.loadById(repay.getLong("id")));

        // submit and audit address the bond repayment entity of the given bill
        DynamicObject bond = bill("cfm_repaymentbill_bond");
        // The bond bill is submitted without a prior save; submit stores it, assigns its id and
        // sets status B.
        assertTrue(RepaymentBillOperate.submit(new DynamicObject[]{bond}, null).isSuccess());
        long bondId = bond.getLong("id");
        assertEquals("B", status(bondId));
        assertTrue(RepaymentBillOperate.audit(new DynamicObject[]{bond}, null).isSuccess());
        assertEquals("C", status(bondId));
        // a bond repayment is deleted through cfm_repaymentbill, the same table
        DynamicObject savedBond = bill("cfm_repaymentbill_bond");
        RepaymentBillOperate.save(new DynamicObject[]{savedBond}, null);
        assertTrue(RepaymentBillOperate.delete(new Object[]{savedBond.getLong("id")}, null).isSuccess());
        assertNull(MemoryStore.loadById(savedBond.getLong("id")));

        // deleteinit removes an audited bill
        DynamicObject audited = bill("cfm_repaymentbill");
        audited.set("billstatus", "C");
        RepaymentBillOperate.save(new DynamicObject[]{audited}, null);
        // deleteinit takes the bill objects rather than ids and removes even an audited bill.
        assertTrue(RepaymentBillOperate.deleteinit(new DynamicObject[]{audited}, null).isSuccess());
        assertNull(MemoryStore.loadById(audited.getLong("id")));
    }

    @Test
    void o3_interestBillLifecycle() {
        DynamicObject bill = bill("cfm_interestbill");
        // Submit stores the new interest bill directly at status B.
        assertTrue(InterestBillOperate.submit(new DynamicObject[]{bill}, null).isSuccess());
        Object[] ids = {bill.getLong("id")};
        assertEquals("B", status(bill.getLong("id")));
        assertTrue(InterestBillOperate.audit(ids, null).isSuccess());
        assertEquals("C", status(bill.getLong("id")));
        // Confirm and cancel-confirm only switch confirmstatus here, and their returned results
        // are not checked.
        InterestBillOperate.businessConfirm(ids, null);
        assertEquals("yetconfirm", MemoryStore.loadById(bill.getLong("id")).getString("confirmstatus"));
        InterestBillOperate.cancelConfirm(ids, null);
        assertEquals("waitconfirm", MemoryStore.loadById(bill.getLong("id")).getString("confirmstatus"));
        // After the confirmation is cancelled, unaudit succeeds and returns the bill to A.
        assertTrue(InterestBillOperate.unaudit(ids, null).isSuccess());
        assertEquals("A", status(bill.getLong("id")));
        assertTrue(InterestBillOperate.delete(ids, null).isSuccess());
        assertNull(MemoryStore.loadById(bill.getLong("id")));
    }
}
