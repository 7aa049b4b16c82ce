/*
 * Tests RateAdjustBillRepository, RepayApplyRepository and LoanBillApplyRepository against
 * MemoryStore, starting each test from an empty store with one contract of 1000. Rate-adjustment
 * bills are given audit times and a to-float flag. Loans are given creation times, so the tests
 * can check whether an audited adjustment came after a loan was created. The second test shows
 * which repayment and loan applications are picked for a loan, including when several applications
 * exist and when the calling bill excludes itself.
 */
package kd.tmc.cfm.common.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;

/** Job S13: rate-adjustment and application lookups. */
class RateAdjustBillRepositoryTest {

    private DynamicObject contract;

    @BeforeEach
    void seed() {
        MemoryStore.clear();
        contract = CfmTestData.contract("1000");
    }

    private static Date time(String text) throws ParseException {
        // The format is minute precision in the default time zone, so the comparisons rely on the
        // times' order, not on exact instants.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
    }

    private DynamicObject loan(DynamicObject contract, String createTime) throws ParseException {
        DynamicObject bill = CfmTestData.loanBill(contract, "100", "4", "2024-01-01", "2025-01-01", "debx");
        // The creation time is the value compared with the adjustments' audit dates.
        bill.set("createtime", time(createTime));
        return CfmTestData.save(bill);
    }

    /**
     * Saves a bill of any entity with a status and one more field, so one helper covers
     * adjustments and applications.
     */
    private DynamicObject bill(String entity, String status, String field, Object value) {
        DynamicObject bill = new DynamicObject(entity);
        bill.set("billstatus", status);
        bill.set(field, value);
        return CfmTestData.save(bill);
    }

    @Test
    void s13_rateAdjustmentLookups() throws ParseException {
        Object latest = null;
        // Two audited adjustments (May, float; February, not float) and one saved-only adjustment
        // in December.
        for (Object[] adj : new Object[][]{{"C", "2024-05-01 10:00", true}, {"C", "2024-02-01 10:00", false},
                {"A", "2024-12-01 10:00", true}}) {
            DynamicObject b = bill("cfm_rateadjustbill", (String) adj[0], "auditdate", time((String) adj[1]));
            b.set("loancontractbill", contract);
            b.set("isadjusttofloat", adj[2]);
            CfmTestData.save(b);
            latest = latest == null ? b.getPkValue() : latest;
        }
        DynamicObject before = loan(contract, "2024-04-01 00:00");
        DynamicObject after = loan(contract, "2024-06-01 00:00");
        // This loan's contract has no adjustments, yet it still gets a key in the result.
        DynamicObject unadjusted = loan(CfmTestData.contract("500"), "2024-01-01 00:00");

        Map<Long, Boolean> later = RateAdjustBillRepository.getAuditDateLargeCreateTime(Arrays.asList(before, after, unadjusted));
        // Created in April, before the audited May adjustment, so TRUE.
        assertEquals(Boolean.TRUE, later.get(before.getPkValue()));
        // Created in June; the only later adjustment is status A, so FALSE.
        assertEquals(Boolean.FALSE, later.get(after.getPkValue()));
        assertEquals(Boolean.FALSE, later.get(unadjusted.getPkValue()));

        Map<Long, DynamicObject> toFloat = RateAdjustBillRepository.getRateAdjustBillByContractIds(
                Collections.singletonList((Long) contract.getPkValue()));
        // Of the three, only the audited May adjustment is both audited and to-float.
        assertEquals(latest, toFloat.get(contract.getPkValue()).getLong("id"));
    }

    @Test
    void applicationLookups_firstApplyPerLoan_onWayExcludesItself() throws ParseException {
        long loanId = (Long) loan(contract, "2024-01-01 00:00").getPkValue();
        DynamicObject first = null;
        // Two applications name the same loan; first keeps the one saved first.
        for (int i = 0; i < 2; i++) {
            DynamicObject apply = new DynamicObject("cfm_repayapplybill");
            apply.getDynamicObjectCollection("loans").addNew().set("e_loanbill", loanId);
            CfmTestData.save(apply);
            first = first == null ? apply : first;
        }
        // guard: a loan in two applications maps to the first one
        assertEquals(first.getPkValue(), RepayApplyRepository.getRepayApplyBillByLoanBillIds(
                Collections.singletonList(loanId)).get(loanId).getLong("id"));

        DynamicObject handed = bill("cfm_apply_loanbill", "C", "loanbill", loanId);
        // The bizstatus is set after the first save, so the bill is saved again.
        handed.set("bizstatus", "handed");
        CfmTestData.save(handed);
        DynamicObject self = bill("cfm_apply_loanbill", "B", "loanbill", loanId);
        assertEquals(handed.getPkValue(), LoanBillApplyRepository.getApplyLoanBillByLoanBillIds(
                Collections.singletonList(loanId)).get(loanId).getLong("id"));
        // Returns null here: the only other apply is the handed one, which does not count as on
        // the way, and self is excluded by its id.
        assertNull(LoanBillApplyRepository.queryOnWayApplyById(loanId, (Long) self.getPkValue()));
        DynamicObject onWay = bill("cfm_apply_loanbill", "C", "loanbill", loanId);
        // An audited apply without the handed status is now returned.
        assertEquals(onWay.getPkValue(), LoanBillApplyRepository.queryOnWayApplyById(loanId, (Long) self.getPkValue()).getLong("id"));
    }
}
