/*
 * Tests InterestBillRepository and IntBillBatchPreRepository against the in-memory MemoryStore.
 * Before each test the store is emptied and seeded with one contract of amount 1000 and two loan
 * bills, FK-A and FK-B, each with convert rate 7. Helpers save interest bills with a chosen
 * status, confirm status, dates, category and amounts. The tests then check per-loan results from
 * these bills: end dates, last pay dates, paid sums, and lookups that filter by status.
 */
package kd.tmc.cfm.common.repository;

import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.CfmTestData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;
import kd.tmc.cfm.common.bean.LoanBillIntBillInfo;
import kd.tmc.cfm.common.repository.bean.BillAmountDTO;

/** Jobs S8–S10: interest bill lookups and paid-interest sums. */
class InterestBillRepositoryTest {

    /**
     * Reassigned by seed before every test, so the tests share no bills.
     */
    private DynamicObject contract;
    private long loanA;
    private long loanB;

    @BeforeEach
    void seed() {
        // Clears first so bills from an earlier test cannot leak into this test's sums or counts.
        MemoryStore.clear();
        contract = CfmTestData.contract("1000");
        loanA = loan("FK-A");
        loanB = loan("FK-B");
    }

    /**
     * Sets billno and a rate of 7 on the created bill and saves it again; s9 checks this rate
     * through its converted sums.
     */
    private long loan(String billNo) {
        DynamicObject bill = CfmTestData.loanBill(contract, "500", "4", "2024-01-01", "2025-01-01", "debx");
        bill.set("billno", billNo);
        bill.set("convertrate", new BigDecimal("7"));
        return (Long) CfmTestData.save(bill).getPkValue();
    }

    /** An interest bill of the loan. */
    private DynamicObject intBill(long loanId, String status, String confirm, String bizDate, String endDate,
                                         String ctg, String actual, String converted) {
        // The billno is "IB-" plus bizDate plus status, and the loan number is FK-A only for
        // loanA, so any other id is labelled FK-B.
        return CfmTestData.save("cfm_interestbill", "billno", "IB-" + bizDate + status, "sourcebillid", loanId,
                "loanbillno", loanId == loanA ? "FK-A" : "FK-B", "billstatus", status, "confirmstatus", confirm,
                "bizdate", date(bizDate), "endinstdate", date(endDate), "instbillctg", ctg,
                "actualinstamt", new BigDecimal(actual), "convertintamt", new BigDecimal(converted));
    }

    private DynamicObject settled(long loanId, String bizDate, String endDate, String actual, String converted) {
        // A settled bill is audited (C), confirmed and of the pay-interest category, which is the
        // case the sums and dates count.
        return intBill(loanId, "C", "yetconfirm", bizDate, endDate, "payinterst", actual, converted);
    }

    @Test
    void s8_settledInterestOfLoans() {
        DynamicObject ib2 = settled(loanA, "2024-06-20", "2024-06-19", "45", "450");
        DynamicObject ib1 = settled(loanA, "2024-03-20", "2024-03-19", "30", "300");
        // A submitted, unconfirmed bill whose 9 must not reach the sum or dates below.
        intBill(loanA, "B", "waitconfirm", "2024-09-20", "2024-09-19", "payinterst", "9", "9");

        LoanBillIntBillInfo info = InterestBillRepository.getLoanBillIntBillInfo(Arrays.asList(loanA, loanB)).get(loanA);
        assertEquals(date("2024-06-19"), info.getEndIntDate());
        assertEquals(date("2024-06-20"), info.getLastPayIntDate());
        // 450 + 300 from the two settled bills; the 9 of the submitted bill is left out.
        assertAmount("750", info.getPayedIntAmount());
        // guard: a loan without bills gets an empty info; empty input gives an empty map
        assertNull(InterestBillRepository.getLoanBillIntBillInfo(Arrays.asList(loanA, loanB)).get(loanB).getEndIntDate());
        assertTrue(InterestBillRepository.getLoanBillIntBillInfo(Collections.emptyList()).isEmpty());

        Map<Long, List<DynamicObject>> loaded = InterestBillRepository.loadComfirmInterestBills(Arrays.asList(loanA, loanB), true, false);
        // Expected order is ib1 (March) then ib2 (June), the reverse of save order.
        assertEquals(Arrays.asList(ib1.getPkValue(), ib2.getPkValue()),
                Arrays.asList(loaded.get(loanA).get(0).getPkValue(), loaded.get(loanA).get(1).getPkValue()));
        // loanB has no bills but still gets a key, mapped to an empty list.
        assertEquals(0, loaded.get(loanB).size());
        // The last pay date is the latest bizdate among the settled bills, here the June bill.
        assertEquals(date("2024-06-20"), InterestBillRepository.queryLastPayinstDate(Arrays.asList(loanA, loanB)).get(loanA));
    }

    @Test
    void overseasFilledBillsTakeTheLatestEndDate() {
        // the newest pay-interest bill is overseas-filled, so the latest overseas end date wins
        DynamicObject newest = settled(loanA, "2024-06-20", "2024-05-31", "1", "1");
        // The older bill by bizdate has the later end date, so the result cannot come from the
        // newest bill alone.
        DynamicObject older = settled(loanA, "2024-03-20", "2024-07-31", "1", "1");
        for (DynamicObject bill : new DynamicObject[]{newest, older}) {
            // The flag is set after the first save, so each bill is saved again to store it.
            bill.set("isoverseaentfill", true);
            CfmTestData.save(bill);
        }
        assertEquals(date("2024-07-31"), InterestBillRepository.getLoanBillIntBillInfo(
                Collections.singletonList(loanA)).get(loanA).getEndIntDate());
    }

    @Test
    void s9_paidInterestSums() {
        settled(loanA, "2024-03-20", "2024-03-19", "6", "6");
        settled(loanA, "2024-06-20", "2024-06-19", "4", "4");
        settled(loanB, "2024-06-20", "2024-06-19", "5", "5");
        intBill(loanB, "B", "waitconfirm", "2024-09-20", "2024-09-19", "payinterst", "9", "9");
        // A contract with no loans, used to check a zero sum for a listed contract.
        DynamicObject other = CfmTestData.contract("10");

        // the converted sum is scaled by the loan's rate 7; repeated ids are dropped
        BillAmountDTO a = InterestBillRepository.getInterestAmountByLoanBillIds(Arrays.asList(loanA, loanA)).get(loanA);
        // 6 + 4 from loanA's two settled bills, counted once although loanA is passed twice.
        assertAmount("10", a.getAmount());
        assertAmount("70", a.getConvertAmount());

        long contractId = (Long) contract.getPkValue();
        Map<Long, BillAmountDTO> byContract = InterestBillRepository.getInterestAmountByContractIds(
                Arrays.asList(contractId, (Long) other.getPkValue()));
        // Both loans belong to the contract: 6 + 4 + 5 = 15; the unaudited 9 on loanB is excluded.
        assertAmount("15", byContract.get(contractId).getAmount());
        // 15 x 7 = 105.
        assertAmount("105", byContract.get(contractId).getConvertAmount());
        // A listed contract without bills maps to a zero amount rather than being absent.
        assertAmount("0", byContract.get(other.getPkValue()).getAmount());
    }

    @Test
    void s10_interestAndBatchBillLookups() {
        // The three bills are submitted (B), saved (A) and audited (C), so each lookup below picks
        // a different subset.
        DynamicObject submitted = intBill(loanA, "B", "waitconfirm", "2024-06-20", "2024-06-19", "payinterst", "1", "1");
        intBill(loanA, "A", "waitconfirm", "2024-07-20", "2024-07-19", "payinterst", "1", "1");
        settled(loanA, "2024-03-20", "2024-03-19", "1", "1");

        // A and B are both counted as not audited.
        assertEquals(2, InterestBillRepository.getUnAuditIntBillByLoanBillIds(Collections.singletonList(loanA)).size());
        assertEquals(1, InterestBillRepository.getSubmitIntBillByLoanBillIds(Collections.singletonList(loanA)).size());
        // Matched by loan bill number rather than id; the same A and B bills count as in progress.
        assertEquals(2, InterestBillRepository.getOnWayInterestBills(Collections.singletonList("FK-A")).size());
        // guard: "id" is prepended to the select list
        Map<Long, DynamicObject> byIds = InterestBillRepository.getInterestBillByIds(
                Collections.singletonList((Long) submitted.getPkValue()), "billno");
        assertEquals(submitted.getString("billno"), byIds.get(submitted.getPkValue()).getString("billno"));

        // Two batch-loan bills for FK-A, one submitted and one audited, plus one audited batch-pre
        // bill.
        batch("cfm_intbill_batch_loan", "B", "loanbillno", "FK-A", "loanbillid", loanA);
        batch("cfm_intbill_batch_loan", "C", "loanbillno", "FK-A", "loanbillid", loanA);
        // For batch-pre the same field, loannum, is passed as both the number and the id field, so
        // it is set to FK-A twice.
        batch("cfm_intbill_batch_pre", "C", "loannum", "FK-A", "loannum", "FK-A");
        assertEquals(1, IntBillBatchPreRepository.getOnWayBatchInterestBills(Collections.singletonList("FK-A")).size());
        assertEquals(1, IntBillBatchPreRepository.getSubmitBatchIntBillsByLoanBillIds(Collections.singletonList(loanA)).size());
        assertEquals(1, IntBillBatchPreRepository.getBatchPreIntBills(Collections.singletonList("FK-A")).size());
    }

    /**
     * Saves a bill of the given entity with a header status and one "entry" row holding a loan
     * number and a loan reference.
     */
    private static void batch(String entity, String status, String noField, String no, String idField, Object id) {
        DynamicObject bill = CfmTestData.set(new DynamicObject(entity), "billstatus", status);
        CfmTestData.set(bill.getDynamicObjectCollection("entry").addNew(), noField, no, idField, id);
        CfmTestData.save(bill);
    }
}
