/*
 * Drives LoanBillHelper's automatic write-off, red write-off and its reversal, and its
 * correction-bill lookups. Each operation the helper starts is recorded as a Call by
 * TmcOperateServiceHelper, and assertions read that Call's operation key, entity, data ids and
 * option variables. Bills are saved in MemoryStore, and org 100's parameters are set through
 * param. Both the store and the shared call list are cleared before every test, so call counts
 * start at zero.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.helper.InterestValidateHelperTest.bill;
import static kd.tmc.cfm.common.CfmTestData.save;
import static kd.tmc.cfm.common.helper.IntBillWriteOffHelperTest.param;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.constant.CfmBizConstant;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper.Call;

/**
 * Jobs X4–X6: automatic write-off, red write-off and correction bills in LoanBillHelper.
 */
class LoanBillHelperWriteOffTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        TmcOperateServiceHelper.getCalls().clear();
    }

    private static List<Call> calls() {
        return TmcOperateServiceHelper.getCalls();
    }

    /**
     * Saves an accrual for loan FK-1 with billstatus C, confirmed and not yet written off, holding
     * the given unwritten amount; the start date doubles as bizdate.
     */
    private static DynamicObject accrual(long id, String amt, String start) {
        return save("cfm_preinterestbill", "id", id, "billstatus", "C", "confirmstatus", "yetconfirm", "operatetype", "preint",
                "writeoffstatus", "no_writeoff", "nowriteoffamt", new BigDecimal(amt), "loanbillno", "FK-1",
                "prestartdate", date(start), "bizdate", date(start));
    }

    @Test
    void x4_autoWriteOff() {
        long loanId = save("cfm_loanbill", "billno", "FK-1", "notrepayamount", new BigDecimal("500")).getLong("id");
        DynamicObject intBill = save("cfm_interestbill", "billno", "IB-001", "org", 100L, "datasource", "cfm",
                "convertintamt", new BigDecimal("300"), "sourcebillid", loanId, "loanbillno", "FK-1");
        accrual(11L, "200", "2024-01-01");
        // The two open accruals total 200 + 150 = 350.
        accrual(12L, "150", "2024-02-01");
        // Guard: automatic accrual (cfm004) is off.
        LoanBillHelper.autoWriteOff(intBill, null);
        assertTrue(calls().isEmpty());

        param(100L, "cfm004", "true");
        // This call passes a JSON map flagging IB-001 and the next passes null; both are recorded
        // once cfm004 is on for org 100.
        LoanBillHelper.autoWriteOff(intBill, "{\"IB-001\":true}");
        LoanBillHelper.autoWriteOff(intBill, null);
        assertEquals(2, calls().size());
        Call settled = calls().get(0);
        assertEquals("writeoff", settled.opKey());
        assertEquals("cfm_interestbill", settled.entity());
        assertArrayEquals(new Object[]{intBill.getPkValue()}, settled.data());
        assertEquals("true", settled.option().getVariableValue(CfmBizConstant.PARAM_AUTOWRITEOFF));
        // Accrual ids are listed in start-date order, and their 350 total becomes the write-off
        // amount.
        assertEquals("[11,12]", settled.option().getVariableValue(CfmBizConstant.PREINTBILLIDS));
        assertEquals("350", settled.option().getVariableValue("writeoffamt"));
        // The null call instead writes off 300, the interest bill's convertintamt.
        assertEquals("300", calls().get(1).option().getVariableValue("writeoffamt"));
    }

    @Test
    void x5_autoRedWriteOffAndReversal() {
        param(100L, "cfm006", "true");
        accrual(21L, "10", "2024-01-01");
        accrual(22L, "20", "2024-02-01");
        DynamicObject newAccrual = bill("cfm_preinterestbill", "id", 30L, "org", 100L, "loanbillno", "FK-1");
        // Only org, id and loan number are set on the new accrual; the open accruals 21 and 22 of
        // FK-1 come from the store.
        LoanBillHelper.autoRedWriteOff(newAccrual);
        assertEquals(1, calls().size());
        Call red = calls().get(0);
        assertEquals("redwriteoff", red.opKey());
        assertArrayEquals(new Object[]{21L, 22L}, red.data());
        assertEquals("30", red.option().getVariableValue(CfmBizConstant.PARAM_REDWRITEOFFBATCH));
        // The batch key 30 is the new accrual's own id, and it is written back to its batchnoid.
        assertEquals(30L, newAccrual.getLong("batchnoid"));
        // Guard: no loan bill number, nothing happens.
        LoanBillHelper.autoRedWriteOff(bill("cfm_preinterestbill", "id", 31L, "org", 100L));
        assertEquals(1, calls().size());

        // These bills carry batchnoid 30 and writeoffstatus red_writeoff, which ties them to the
        // batch above.
        save("cfm_preinterestbill", "id", 41L, "billno", "R-1", "batchnoid", 30L, "writeoffstatus", "red_writeoff",
                "operatetype", "reverseint", "prestartdate", date("2024-01-01"));
        save("cfm_preinterestbill", "id", 42L, "billno", "R-2", "batchnoid", 30L, "writeoffstatus", "red_writeoff",
                "operatetype", "reverseint", "prestartdate", date("2024-02-01"));
        LoanBillHelper.autoUnRedWriteOff(newAccrual, "cfm");
        Call unRed = calls().get(1);
        assertEquals("unredwriteoff", unRed.opKey());
        // The reversal lists bills latest start date first, 42 (02-01) before 41 (01-01), the
        // reverse of the red write-off order.
        assertArrayEquals(new Object[]{42L, 41L}, unRed.data());
        assertEquals("cfm", unRed.option().getVariableValue("appid"));
    }

    @Test
    void redWriteOffOneSelf_lastAccrualOfClosedLoan() {
        param(100L, "cfm002", "lastredsettleintdate");
        param(100L, "cfm006", "true");
        // The loan is closed out with clear date 2024-06-01, against which the accrual's bizdate
        // is judged.
        save("cfm_loanbill", "billno", "FK-1", "drawtype", "closeout", "cleardate", date("2024-06-01"));
        DynamicObject last = bill("cfm_preinterestbill", "id", 51L, "operatetype", "preint", "datasource", "cfm",
                "org", 100L, "loanbillno", "FK-1", "bizdate", date("2024-05-31"));
        LoanBillHelper.autoRedWriteOffOneSelf(last);
        last.set("bizdate", date("2024-05-30"));
        LoanBillHelper.autoRedWriteOffOneSelf(last);
        // Across bizdates 05-31 and 05-30 only one operation is recorded, so just one of the two
        // dates qualifies.
        assertEquals(1, calls().size());
        Call call = calls().get(0);
        assertEquals("redwriteoff", call.opKey());
        assertEquals("cfm_preinterestbill", call.entity());
        assertArrayEquals(new Object[]{51L}, call.data());
        assertEquals("true", call.option().getVariableValue("autoRedWriteOffOneSelf"));
    }

    @Test
    void x6_correctionBills() {
        save("cfm_preinterestbill", "writeoffpreintbillid", 11L, "operatetype", "supint");
        save("cfm_preinterestbill", "writeoffpreintbillid", 12L, "operatetype", "preint");
        // A bill relates to 11 through writeoffpreintbillid. The supint bill makes 11 corrected,
        // while the preint bill on 12 does not count.
        assertTrue(LoanBillHelper.existCorrectBill(11L));
        assertFalse(LoanBillHelper.existCorrectBill(12L));
        assertEquals(0, LoanBillHelper.getCorrectBills(11L, "writeoffint").length);
        // The second argument narrows the match: writeoffint finds nothing for 11, whose only bill
        // is supint, while an empty string returns that bill.
        assertEquals(1, LoanBillHelper.getCorrectBills(11L, "").length);
        // Here the answer depends on operatetype alone: writeoffint is a correction, preint is
        // not.
        assertTrue(LoanBillHelper.isCorrectPreIntBill(bill("cfm_preinterestbill", "operatetype", "writeoffint")));
        assertFalse(LoanBillHelper.isCorrectPreIntBill(bill("cfm_preinterestbill", "operatetype", "preint")));
    }
}
