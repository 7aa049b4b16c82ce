/*
 * Tests IntBillWriteOffHelper, which checks interest bills before write-off and reversal and
 * reports problems as list-view tip notifications. It also allocates a paid interest amount over
 * open pre-interest accrual bills and reads the org parameters that select the write-off method.
 * Bills are saved to the memory store as audited and confirmed where the helper's queries must
 * find them. writeOff changes the passed bills in place and records relations under a batch id,
 * which getWriteOffRelations reads back. Parameters are cfm_appparam rows keyed by org and
 * parameter key.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.helper.InterestValidateHelperTest.bill;
import static kd.tmc.cfm.common.CfmTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;

/**
 * Jobs X1–X3: write-off checks, allocation and parameters of IntBillWriteOffHelper.
 */
class IntBillWriteOffHelperTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    static void param(long org, String key, String value) {
        // Saves one parameter row for an org; values are strings even for flags.
        save("cfm_appparam", "org", org, "paramkey", key, "paramvalue", value);
    }

    private static long intBill(String loanBillNo, String bizDate, String confirmStatus, String writeOffStatus, long org) {
        // Saves an audited, cfm-sourced interest bill and returns its id; loanbillno groups the
        // bills of one loan and bizdate orders them.
        return save("cfm_interestbill", "billstatus", "C", "confirmstatus", confirmStatus, "writeoffstatus", writeOffStatus,
                "loanbillno", loanBillNo, "bizdate", date(bizDate), "org", org, "datasource", "cfm").getLong("id");
    }

    private static boolean canWriteOff(ListView view, Long... ids) {
        // The cast makes the element type Object rather than Long when the id array is spread into
        // the list.
        return IntBillWriteOffHelper.verifyCanWriteOff(view, List.of((Object[]) ids));
    }

    @Test
    void x1_verifyCanWriteOff() {
        ListView view = new ListView();
        // A bill still waiting for confirmation is refused with a tip.
        assertFalse(canWriteOff(view, intBill("FK-1", "2024-06-01", "waitconfirm", "no_writeoff", 100L)));
        assertEquals(List.of("已审核已确认且未冲销单据允许冲销。"), view.getTipNotifications());

        long a = intBill("FK-2", "2024-06-01", "yetconfirm", "no_writeoff", 100L);
        long b = intBill("FK-3", "2024-06-01", "yetconfirm", "no_writeoff", 100L);
        view = new ListView();
        // Bills of two different loans are refused; with the bond form id set, the tip wording
        // changes, so the text follows the view's bill form.
        assertFalse(canWriteOff(view, a, b));
        view.setBillFormId("cfm_interestbill_bond");
        assertFalse(canWriteOff(view, a, b));
        assertEquals(List.of("请选择相同提款单的利息单进行冲销。", "请选择相同债券发行单的利息单进行冲销。"), view.getTipNotifications());

        // A fresh view, so tips from the refusals above don't count.
        view = new ListView();
        assertTrue(canWriteOff(view, a));
        assertTrue(view.getTipNotifications().isEmpty());
        // An older open bill of the same loan (05-01 before 06-01) still lets the check pass but
        // adds a tip.
        intBill("FK-2", "2024-05-01", "yetconfirm", "no_writeoff", 100L);
        assertTrue(canWriteOff(view, a));
        assertEquals(List.of("存在前序未冲销付息单。"), view.getTipNotifications());
    }

    @Test
    void unWriteOffChecksAndRedParamGuard() {
        ListView view = new ListView();
        long open = intBill("FK-1", "2024-06-01", "yetconfirm", "no_writeoff", 100L);
        // A bill not yet written off cannot be reversed.
        assertFalse(IntBillWriteOffHelper.verifyCanUnWriteOff(view, List.of(open)));
        long done = intBill("FK-1", "2024-06-02", "yetconfirm", "writeoff", 100L);
        // The written-off bill passes; the single tip comes from the refused call before it.
        assertTrue(IntBillWriteOffHelper.verifyCanUnWriteOff(view, List.of(done)));
        assertEquals(List.of("已冲销单据才允许反冲销。"), view.getTipNotifications());

        // Org 200 sets cfm002 to lastredsettleintdate, and its bill is then refused for both
        // write-off and reversal with the same tip each time.
        param(200L, "cfm002", "lastredsettleintdate");
        long red = intBill("FK-9", "2024-06-01", "yetconfirm", "no_writeoff", 200L);
        view = new ListView();
        assertFalse(IntBillWriteOffHelper.verifyCanWriteOff(view, List.of(red)));
        assertFalse(IntBillWriteOffHelper.verifyCanUnWriteOff(view, List.of(red)));
        assertEquals(List.of("请选择参数：全额冲销法。", "请选择参数：全额冲销法。"), view.getTipNotifications());
    }

    private static DynamicObject preBill(String start, String amt, String operateType) {
        // Saves an audited, confirmed, open accrual of FK-1 whose open and actual amounts both
        // equal amt.
        return save("cfm_preinterestbill", "prestartdate", date(start), "bizdate", date(start), "nowriteoffamt", new BigDecimal(amt),
                "actpreinstamt", new BigDecimal(amt), "operatetype", operateType, "billstatus", "C", "confirmstatus", "yetconfirm",
                "writeoffstatus", "no_writeoff", "loanbillno", "FK-1");
    }

    private static void assertBill(DynamicObject bill, String writeOff, String noWriteOff, String status) {
        // compareTo ignores scale, so 60 and 60.00 match.
        assertEquals(0, new BigDecimal(writeOff).compareTo(bill.getBigDecimal("writeoffamt")), "writeoffamt");
        assertEquals(0, new BigDecimal(noWriteOff).compareTo(bill.getBigDecimal("nowriteoffamt")), "nowriteoffamt");
        assertEquals(status, bill.getString("writeoffstatus"));
    }

    @Test
    void x2_writeOffPartialMethod() {
        // The bills are passed out of date order: pb2, pb1, pb3.
        DynamicObject pb2 = preBill("2024-02-01", "70", "preint");
        DynamicObject pb1 = preBill("2024-01-01", "60", "preint");
        DynamicObject pb3 = preBill("2024-03-01", "50", "preint");
        // With false, the 100 is spent from the oldest start date: pb1 takes 60 in full, pb2 takes
        // 40 and keeps 30 open, and pb3 is untouched.
        IntBillWriteOffHelper.writeOff(new DynamicObject[]{pb2, pb1, pb3}, new BigDecimal("100"), 77L, false);
        assertBill(pb1, "60", "0", "writeoff");
        assertBill(pb2, "40", "30", "part_writeoff");
        assertBill(pb3, "0", "50", "no_writeoff");
        // The relations of batch 77 cover only the two bills that received an amount, 60 and 40.
        List<String> amounts = IntBillWriteOffHelper.getWriteOffRelations(new DynamicObject[]{bill("cfm_interestbill", "batchnoid", 77L)})
                .stream().map(r -> r.getBigDecimal("amount").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
        assertEquals(List.of("60", "40"), amounts);

        // Lookups: open, audited, confirmed accruals of the first bill's loan, oldest first.
        DynamicObject closed = preBill("2023-12-01", "10", "preint");
        // Already written off, so it drops out of the open lookup even though it is the oldest.
        closed.set("writeoffstatus", "writeoff");
        CfmTestData.save(closed);
        DynamicObject[] open = IntBillWriteOffHelper.getPreIntBills(new DynamicObject[]{bill("cfm_interestbill", "loanbillno", "FK-1")}, null);
        assertEquals(List.of(pb1.getLong("id"), pb2.getLong("id"), pb3.getLong("id")),
                Arrays.stream(open).map(d -> d.getLong("id")).collect(Collectors.toList()));
        // 60 preint + 10 supint − 20 reverseint = 50, so reversal accruals subtract from the
        // total.
        assertEquals(new BigDecimal("50"), IntBillWriteOffHelper.getTotalPreIntBillAmt(new DynamicObject[]{
                bill("x", "operatetype", "preint", "nowriteoffamt", new BigDecimal("60")),
                bill("x", "operatetype", "supint", "nowriteoffamt", new BigDecimal("10")),
                bill("x", "operatetype", "reverseint", "nowriteoffamt", new BigDecimal("20"))}));
    }

    @Test
    void writeOffFullMethodAndReversal() {
        DynamicObject pb1 = preBill("2024-01-01", "60", "preint");
        DynamicObject pb2 = preBill("2024-02-01", "70", "preint");
        DynamicObject pb3 = preBill("2024-03-01", "50", "preint");
        // With true, the same 100 over 60/70/50 closes pb2 after taking 40 and marks pb3 written
        // off with 0 taken, and all three bills get relations.
        IntBillWriteOffHelper.writeOff(new DynamicObject[]{pb1, pb2, pb3}, new BigDecimal("100"), 78L, true);
        assertBill(pb2, "40", "0", "writeoff");
        // beforewriteoffamt keeps pb2's open amount from before this write-off.
        assertEquals(0, new BigDecimal("70").compareTo(pb2.getBigDecimal("beforewriteoffamt")));
        assertBill(pb3, "0", "0", "writeoff");
        assertEquals(3, IntBillWriteOffHelper.getWriteOffRelations(new DynamicObject[]{bill("cfm_interestbill", "batchnoid", 78L)}).size());

        // Restoring the 40 gives pb2 back its 70 open, sets it to no_writeoff and resets
        // beforewriteoffamt to zero.
        IntBillWriteOffHelper.updatePreIntBill(pb2, new BigDecimal("40"), false, true);
        assertBill(pb2, "0", "70", "no_writeoff");
        assertEquals(0, BigDecimal.ZERO.compareTo(pb2.getBigDecimal("beforewriteoffamt")));
        // A write-off correction bill keeps a fully restored bill at part write-off.
        save("cfm_preinterestbill", "writeoffpreintbillid", pb1.getLong("id"), "operatetype", "writeoffint");
        // The same restore ends at part_writeoff for pb1 because a writeoffint bill refers to it.
        IntBillWriteOffHelper.updatePreIntBill(pb1, new BigDecimal("60"), false, true);
        assertBill(pb1, "0", "60", "part_writeoff");
    }

    @Test
    void x3_writeOffParameters() {
        param(100L, "cfm006", "true");
        // Org 100 has "true" and org 101 has "TRUE", and only org 100 reads as set.
        param(101L, "cfm006", "TRUE");
        param(100L, "cfm002", "lastpreintenddate");
        param(101L, "cfm002", "lastredsettleintdate");
        param(100L, "cfm004", "true");
        assertTrue(IntBillWriteOffHelper.isAutoRedWriteOffParam(100L));
        assertFalse(IntBillWriteOffHelper.isAutoRedWriteOffParam(101L));
        // Org 102 has no row at all and yields false.
        assertFalse(IntBillWriteOffHelper.isAutoRedWriteOffParam(102L));
        // The red method is chosen by the lastredsettleintdate value of cfm002, which org 101 has
        // and org 100 does not.
        assertFalse(IntBillWriteOffHelper.isRedWriteOffParam(100L));
        assertTrue(IntBillWriteOffHelper.isRedWriteOffParam(101L));
        assertTrue(IntBillWriteOffHelper.isLastPreIntEndDate(bill("cfm_loanbill", "datasource", "cfm", "org", 100L)));
        // Only org 100 has cfm004 set, and a null bill yields false.
        assertTrue(IntBillWriteOffHelper.isAutoPreInt(bill("cfm_interestbill", "datasource", "cfm", "org", 100L)));
        assertFalse(IntBillWriteOffHelper.isAutoPreInt(bill("cfm_interestbill", "datasource", "cfm", "org", 101L)));
        assertFalse(IntBillWriteOffHelper.isAutoPreInt(null));
        // The auto red write-off flag is read from the creditor org for an inner-unit creditor.
        assertTrue(LoanBillHelper.isNeedAutoRedWriteOff(bill("cfm_preinterestbill", "creditortype", "innerunit", "org", 101L, "creditorg", 100L)));
        // A bank creditor is read from its own org 101, whose "TRUE" does not count.
        assertFalse(LoanBillHelper.isNeedAutoRedWriteOff(bill("cfm_preinterestbill", "creditortype", "bank", "org", 101L, "creditorg", 100L)));
    }
}
