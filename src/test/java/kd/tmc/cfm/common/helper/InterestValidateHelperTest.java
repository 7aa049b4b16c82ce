/*
 * Tests InterestValidateHelper's checks on interest bills, pre-interest bills and repayments at
 * save, submit, confirm, un-audit and un-confirm, plus its lookups of interest bills still in
 * progress. Most checks return ValidateBean results or plain messages keyed by bill or loan id.
 * Expected texts come from a CfmBizResource, so the assertions follow its wording and argument
 * formatting. Fixtures are either saved to the memory store, where the helper finds them by
 * sourcebillid, billno and status, or built unsaved with the bill helper, which
 * IntBillWriteOffHelperTest also imports.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.save;
import static kd.tmc.cfm.common.CfmTestData.set;
import static kd.tmc.cfm.common.CfmTestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cfm.common.CfmTestData;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.CfmBizResource;

/**
 * Jobs V1–V8: interest bill, pre-interest bill and repayment checks of InterestValidateHelper.
 */
class InterestValidateHelperTest {

    /**
     * With this resource, String.format reproduces the helper's formatted messages for cfm bills.
     */
    private static final AbstractBizResource RES = new CfmBizResource();

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    static DynamicObject bill(String entity, Object... kv) {
        // Builds an unsaved bill from alternating field and value arguments; it is package-visible
        // so another test class can reuse it.
        return set(new DynamicObject(entity), kv);
    }


    private static List<String> infos(List<ValidateBean> beans) {
        // Keeps only the message text, so assertions compare strings rather than beans.
        return beans.stream().map(ValidateBean::getErrorInfo).collect(Collectors.toList());
    }

    private static DynamicObject loanWithDates() {
        // A saved loan whose last interest payment is on 03-20 and whose interest ends on 03-31;
        // the save checks use the first date and the start-date check uses the second.
        return save("cfm_loanbill", "billno", "FK-5", "lastpayinstdate", date("2024-03-20"),
                "endinstdate", date("2024-03-31"), "isoverseaentfill", false);
    }

    private static DynamicObject newIntBill(long id, long loanId, String bizDate) {
        // An unsaved new (status A) interest bill of the loan, with interest from 04-01 to 06-19;
        // callers vary only the id, the loan and the biz date.
        return bill("cfm_interestbill", "id", id, "billstatus", "A", "sourcebillid", loanId, "datasource", "cfm",
                "bizdate", date(bizDate), "loandate", date("2024-01-10"), "startinstdate", date("2024-04-01"),
                "endinstdate", date("2024-06-19"), "instbankacct", bill("am_accountbank", "number", "A1"));
    }

    private static ExtendedDataEntity[] ext(DynamicObject... bills) {
        // The batch checks take ExtendedDataEntity wrappers rather than bare bills.
        return Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
    }

    @Test
    void v1_saveChecks() {
        long loanId = loanWithDates().getLong("id");
        // A biz date of 06-20 falls after 03-20, so there are no messages, but the id still
        // appears with an empty list.
        Map<Long, List<ValidateBean>> ok = InterestValidateHelper.batchValidateOnSaveBill(ext(newIntBill(901, loanId, "2024-06-20")));
        assertEquals(Collections.singletonMap(901L, Collections.emptyList()), ok);

        Map<Long, List<ValidateBean>> early = InterestValidateHelper.batchValidateOnSaveBill(ext(newIntBill(901, loanId, "2024-03-01")));
        // 03-01 falls before 03-20, and the message is formatted with the loan's last payment
        // date.
        assertEquals(List.of(String.format(RES.getIbSaveBizdatecompValidator(), "2024-03-20")), infos(early.get(901L)));

        // Guards: no loan chosen, no biz date; a bill not in SAVE is skipped.
        DynamicObject noLoan = newIntBill(902, 0L, "2024-06-20");
        // A loan id of 0 counts as no loan chosen, and only this message is returned even though
        // the biz date is set.
        assertEquals(List.of(RES.getIbMustChooseloanno()), infos(InterestValidateHelper.validateOnSave(noLoan, null)));
        DynamicObject noDate = newIntBill(903, loanId, "2024-06-20");
        noDate.set("bizdate", null);
        assertEquals(List.of(RES.getIbMustChooseBizDate()), infos(InterestValidateHelper.validateOnSave(noDate, null)));
        DynamicObject submitted = newIntBill(904, loanId, "2024-06-20");
        submitted.set("billstatus", "B");
        // A submitted (B) bill is skipped entirely, leaving no entry rather than an empty list.
        assertTrue(InterestValidateHelper.batchValidateOnSaveBill(ext(submitted)).isEmpty());
    }

    @Test
    void repeatLoanInOneBatch() {
        long loanId = loanWithDates().getLong("id");
        ExtendedDataEntity[] three = ext(newIntBill(901, loanId, "2024-06-20"), newIntBill(902, loanId, "2024-06-20"),
                newIntBill(903, loanId, "2024-06-20"));
        // The first bill is not listed; the other two are grouped under the loan id, and no other
        // key appears.
        Map<Long, List<ExtendedDataEntity>> repeat = InterestValidateHelper.valiRepeatSubmit(three);
        assertEquals(List.of(three[1], three[2]), repeat.get(loanId));
        assertEquals(1, repeat.size());

        // With two of the bills, both are marked with the repeat message, the first one included.
        Map<Long, List<ValidateBean>> result = InterestValidateHelper.batchValidateOnSaveBill(Arrays.copyOf(three, 2));
        assertEquals(List.of(RES.getPbRepeatloanbillSumbit()), infos(result.get(901L)));
        assertEquals(List.of(RES.getPbRepeatloanbillSumbit()), infos(result.get(902L)));
    }

    @Test
    void v2_submitChecks() {
        // An already submitted interest bill of loan 11 gives an error naming IB-002; the saved
        // new bill of loan 12 only gives a warning.
        save("cfm_interestbill", "billno", "IB-002", "billstatus", "B", "sourcebillid", 11L);
        save("cfm_interestbill", "billno", "IB-003", "billstatus", "A", "sourcebillid", 12L);
        // A submitted repayment of loan 13 dated 05-01, whose number RB-1 is reported for that
        // loan.
        DynamicObject repay = bill("cfm_repaymentbill", "billno", "RB-1", "billstatus", "B", "datasource", "cfm",
                "bizdate", date("2024-05-01"));
        repay.getDynamicObjectCollection("loans").addNew().set("e_loanbill", 13L);
        CfmTestData.save(repay);

        Map<Long, Date> dates = new HashMap<>();
        dates.put(11L, date("2024-06-01"));
        dates.put(12L, date("2024-06-01"));
        dates.put(13L, date("2024-06-01"));
        // Keyed by loan id with the interest biz date; results come back under the same loan ids.
        Map<Long, ValidateBean> result = InterestValidateHelper.validateOnSubmit(dates, RES);
        assertEquals(String.format(RES.getIbSubmitOnlyoneValidator(), "IB-002"), result.get(11L).getErrorInfo());
        assertEquals("error", result.get(11L).getErrorType());
        assertEquals("warn", result.get(12L).getErrorType());
        assertEquals(String.format(RES.getIngSubmitRepayValidator(), "RB-1"), result.get(13L).getErrorInfo());
        // Guard: no biz date, no repayment-date check.
        assertTrue(InterestValidateHelper.validateOnSubmit(Collections.singletonMap(13L, null), RES).isEmpty());

        // Start date: the loan's end-interest date (03-31) or the day after.
        long loanId = loanWithDates().getLong("id");
        // 03-31 and 04-01 are accepted and 04-02 is refused, so the start may be at most one day
        // after the loan's end-interest date.
        assertTrue(InterestValidateHelper.validateOnSubmit(date("2024-03-31"), loanId, RES, null).isEmpty());
        assertTrue(InterestValidateHelper.validateOnSubmit(date("2024-04-01"), loanId, RES, null).isEmpty());
        assertEquals(List.of(RES.getIbSUmbitThisdatedifflastValidator()),
                infos(InterestValidateHelper.validateOnSubmit(date("2024-04-02"), loanId, RES, null)));
    }

    @Test
    void v3_confirmBlockedByOpenPreInterest() {
        // Loan 21 has a submitted but not audited accrual, while loan 22's accrual is audited.
        save("cfm_preinterestbill", "sourcebillid", 21L, "billstatus", "B");
        save("cfm_preinterestbill", "sourcebillid", 22L, "billstatus", "C");
        DynamicObject ib7 = bill("cfm_interestbill", "id", 7L, "sourcebillid", 21L, "datasource", "cfm");
        DynamicObject ib8 = bill("cfm_interestbill", "id", 8L, "sourcebillid", 22L, "datasource", "cfm");
        // Only bill 7 is reported, and an empty list gives an empty map.
        Map<Long, ValidateBean> result = InterestValidateHelper.validateOnConfirm(List.of(ib7, ib8));
        assertEquals(Collections.singleton(7L), result.keySet());
        assertEquals(RES.getIbExistNotauditPreinterest(), result.get(7L).getErrorInfo());
        assertTrue(InterestValidateHelper.validateOnConfirm(Collections.emptyList()).isEmpty());
    }

    private static DynamicObject auditedIntBill(String creditorType, String confirmStatus, long loanId, String auditDate) {
        // Saves an audited, cfm-sourced payment-interest bill; the audit date orders the bills of
        // one loan.
        return save("cfm_interestbill", "billstatus", "C", "creditortype", creditorType, "datasource", "cfm",
                "confirmstatus", confirmStatus, "sourcebillid", loanId, "auditdate", date(auditDate),
                "instbillctg", "payinterst");
    }

    @Test
    void v4_unauditChecks() {
        DynamicObject a = auditedIntBill("bank", "yetconfirm", 31L, "2024-01-01");
        // b of the same loan is audited later, so a is reported as not the last bill while b is
        // not reported.
        DynamicObject b = auditedIntBill("bank", "yetconfirm", 31L, "2024-01-05");
        // An in-group bill that is still confirmed is reported with the confirm-status message.
        DynamicObject inGroup = auditedIntBill("innerunit", "yetconfirm", 32L, "2024-01-01");
        DynamicObject notAudited = bill("cfm_interestbill", "id", 33L, "billstatus", "B", "creditortype", "innerunit");
        // The submitted bill is not reported, which leaves two entries.
        Map<Long, ValidateBean> result = InterestValidateHelper.validateOnUnAudit(List.of(a, b, inGroup, notAudited));
        assertEquals(2, result.size());
        assertEquals(RES.getIbUnauditChecklast(), result.get(a.getLong("id")).getErrorInfo());
        assertEquals(RES.getUnauditConfirmStatus(), result.get(inGroup.getLong("id")).getErrorInfo());
    }

    @Test
    void v5_unconfirmChecks() {
        DynamicObject outGroup = auditedIntBill("bank", "yetconfirm", 41L, "2024-01-01");
        DynamicObject sameSource = auditedIntBill("innerunit", "yetconfirm", 42L, "2024-01-01");
        DynamicObject settleCentre = auditedIntBill("settlecenter", "yetconfirm", 43L, "2024-01-01");
        // A bank creditor gets the out-group message and an innerunit cfm bill gets the
        // same-source message, while the settlement-centre bill is not reported.
        Map<Long, ValidateBean> result = InterestValidateHelper.validateOnUnConfirm(List.of(outGroup, sameSource, settleCentre), false);
        assertEquals(2, result.size());
        assertEquals(RES.getUnConfirmOutGroupData(), result.get(outGroup.getLong("id")).getErrorInfo());
        assertEquals(RES.getUnConfirmSameSourceData(), result.get(sameSource.getLong("id")).getErrorInfo());
    }

    private static long combinedRepayment(long loanId, boolean voucher) {
        // Saves an audited repayment with one loans row that combines interest; the voucher
        // argument sets isvoucher.
        DynamicObject repay = bill("cfm_repaymentbill", "billstatus", "C", "isvoucher", voucher);
        DynamicObject entry = repay.getDynamicObjectCollection("loans").addNew();
        entry.set("e_loanbill", loanId);
        entry.set("e_combineinst", true);
        return CfmTestData.save(repay).getLong("id");
    }

    @Test
    void v6_combinedRepaymentPaidOrVouchered() {
        long paid = combinedRepayment(51L, false);
        long open = combinedRepayment(51L, false);
        long vouchered = combinedRepayment(51L, true);
        // a vouchered repayment that does not combine interest does not count
        DynamicObject single = bill("cfm_repaymentbill", "billstatus", "C", "isvoucher", true);
        single.getDynamicObjectCollection("loans").addNew().set("e_loanbill", 51L);
        long notCombined = CfmTestData.save(single).getLong("id");
        long payBill = save("cas_paybill", "billno", "P-1", "billstatus", "C").getLong("id");
        // Only the paid repayment is linked to an audited pay bill.
        BFTrackerServiceHelper.saveRelation("cfm_repaymentbill", paid, "cas_paybill", payBill);

        List<DynamicObject> ibs = List.of(
                bill("cfm_interestbill", "id", 71L, "repaymentid", paid, "sourcebillid", 51L),
                bill("cfm_interestbill", "id", 72L, "repaymentid", open, "sourcebillid", 51L),
                bill("cfm_interestbill", "id", 73L, "repaymentid", vouchered, "sourcebillid", 51L),
                bill("cfm_interestbill", "id", 74L, "sourcebillid", 51L, "instbillctg", "payinterst"),
                bill("cfm_interestbill", "id", 75L, "repaymentid", notCombined, "sourcebillid", 51L));
        // False for interest bills whose combined repayment is paid through a linked pay bill or
        // vouchered; true for the open one, for one without a repayment, and for the non-combining
        // one.
        Map<Long, Boolean> expected = Map.of(71L, false, 72L, true, 73L, false, 74L, true, 75L, true);
        assertEquals(expected, InterestValidateHelper.checkPayCorAndInt(ibs));
    }

    @Test
    void v7_preInterestSubmitChecks() {
        // An open (A) accrual already exists for loan 61, so a new one is refused with the
        // only-one message.
        save("cfm_preinterestbill", "sourcebillid", 61L, "billstatus", "A");
        assertEquals(List.of(RES.getPIbSubmitOnlyoneValidator()), infos(InterestValidateHelper.preIntValidate(
                date("2024-06-10"), date("2024-06-20"), 61L, false, 999L, "FK-61", RES)));

        // Loan 62's audited open accrual runs from 06-05 to 06-12, which overlaps the new range of
        // 06-10 to 06-20, so the start-date tip is returned.
        save("cfm_preinterestbill", "sourcebillid", 62L, "billstatus", "C", "loanbillno", "FK-62",
                "writeoffstatus", "no_writeoff", "prestartdate", date("2024-06-05"), "bizdate", date("2024-06-12"));
        assertEquals(List.of("预提单起息日发生了变化，请在单据页面确认后提交。"), infos(InterestValidateHelper.preIntValidate(
                date("2024-06-10"), date("2024-06-20"), 62L, false, 999L, "FK-62", RES)));
        // Guard: automatic red write-off skips the overlap check.
        assertTrue(InterestValidateHelper.preIntValidate(date("2024-06-10"), date("2024-06-20"), 62L, true, 999L, "FK-62", RES).isEmpty());

        // Loan 63's accrual starts on 06-21, after the new range ends on 06-20, so nothing is
        // reported.
        save("cfm_preinterestbill", "sourcebillid", 63L, "billstatus", "C", "loanbillno", "FK-63",
                "writeoffstatus", "no_writeoff", "prestartdate", date("2024-06-21"), "bizdate", date("2024-06-25"));
        assertTrue(InterestValidateHelper.preIntValidate(date("2024-06-10"), date("2024-06-20"), 63L, false, 999L, "FK-63", RES).isEmpty());
    }

    private static DynamicObject repayment(long id, long loanId) {
        // An unsaved cfm repayment of one loan dated 05-01; callers vary only the id and the loan.
        DynamicObject repay = bill("cfm_repaymentbill", "id", id, "bizdate", date("2024-05-01"), "datasource", "cfm");
        repay.getDynamicObjectCollection("loans").addNew().set("e_loanbill", loanId);
        return repay;
    }

    @Test
    void v8_laterInterestBillInProgress() {
        // A submitted batch interest bill BI-1 dated 05-10, with loan 81 in its entry.
        DynamicObject batch = save("cfm_intbill_batch_loan", "billno", "BI-1", "billstatus", "B", "bizdate", date("2024-05-10"));
        batch.getDynamicObjectCollection("entry").addNew().set("loanbillid", 81L);
        CfmTestData.save(batch);
        // IB-9 of loan 82 shares the repayment's date 05-01, while IB-10 of loan 83 is dated
        // 05-02.
        save("cfm_interestbill", "billno", "IB-9", "billstatus", "B", "sourcebillid", 82L, "bizdate", date("2024-05-01"));
        save("cfm_interestbill", "billno", "IB-10", "billstatus", "B", "sourcebillid", 83L, "bizdate", date("2024-05-02"));

        // Keyed by repayment id: 91 is reported through the batch bill, 93 through IB-10, and 92
        // not at all.
        Map<Long, String> result = InterestValidateHelper.validIngInterest(List.of(repayment(91, 81L), repayment(92, 82L), repayment(93, 83L)));
        assertEquals(Map.of(91L, String.format(RES.getIngBatchInterstBill(), "BI-1"),
                93L, String.format(RES.getIngInterstBill(), "IB-10")), result);
        // Guard: no loans, no message.
        assertTrue(InterestValidateHelper.validIngInterest(List.of(bill("cfm_repaymentbill", "id", 94L))).isEmpty());
    }
}
