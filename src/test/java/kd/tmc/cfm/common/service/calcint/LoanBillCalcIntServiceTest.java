/*
 * Drives LoanBillCalcIntService through single, batch, segmented and plan-mode interest calls on
 * bills built with CfmTestData and kept in the in-memory store. Each test saves bills and, where
 * needed, repayments, rate adjustments or a product factory as store rows, then calls the service
 * and checks amounts, day counts and dates against hand-worked figures. Because BigDecimal.equals
 * compares scale, each expected string also pins the scale of the result: two places for the
 * default currency, ten in plan mode and none for a zero-decimal currency.
 */
package kd.tmc.cfm.common.service.calcint;

import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.CfmTestData.save;
import static kd.tmc.cfm.common.CfmTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;
import kd.tmc.cfm.common.bean.BatchInterestCalcRequest;
import kd.tmc.cfm.common.bean.CalcInterestSegmRequest;
import kd.tmc.cfm.common.bean.InterestCalcParam;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;

/**
 * Bills below run 2024-01-01..2024-12-31 on 1000 at 3.65 % with basis "365" unless said otherwise,
 * so a counted day is worth 0.10.
 */
class LoanBillCalcIntServiceTest {

    private final LoanBillCalcIntService service = new LoanBillCalcIntService();

    @BeforeEach
    void clearStore() {
        // Without this, bills and repayments saved by one test would be found by the next one's
        // queries.
        MemoryStore.clear();
    }

    /**
     * Each call saves a new contract and bill, so the bills in one test get distinct ids.
     */
    private static DynamicObject bill(String rate) {
        return CfmTestData.loanBill(CfmTestData.contract("100000"), "1000", rate, "2024-01-01", "2024-12-31", "hbfx");
    }

    /**
     * Saves a repayment bill with billstatus C and confirmstatus yetconfirm and one loans row for
     * the given loan bill. The service tests expect such rows to lower the principal from bizDate
     * on.
     */
    private static void repayment(long loanBillId, String bizDate, String amount) {
        DynamicObject repay = set(new DynamicObject("cfm_repaymentbill"), "billstatus", "C", "confirmstatus", "yetconfirm",
                "bizdate", date(bizDate));
        set(repay.getDynamicObjectCollection("loans").addNew(), "e_loanbill", loanBillId, "e_repayamount", new BigDecimal(amount));
        save(repay);
    }

    private static List<BigDecimal> amounts(List<? extends IntBillDetailInfo> infos) {
        return infos.stream().map(IntBillDetailInfo::getAmount).collect(Collectors.toList());
    }

    /**
     * Builds expected values from strings so that scale is checked too: BigDecimal.equals tells
     * 9.1 from 9.10.
     */
    private static List<BigDecimal> decimals(String... values) {
        return Arrays.stream(values).map(BigDecimal::new).collect(Collectors.toList());
    }

    @Test
    void fullYearHeadNoTail() {
        IntBillExtInfo result = service.callLoanBillInt(InterestCalcRequest.build(bill("3.65"), date("2024-01-01"), date("2024-12-31")));
        // headnotail counts 2024-01-01..2024-12-30 = 365 days; basis "365":
        // 1000 × 3.65 / 100 × 365 / 365 = 36.50 at the currency's 2 decimals
        assertEquals(new BigDecimal("36.50"), result.getAmount());
        assertEquals(365, result.getExtDetails().get(0).getDays());
        // Under headnotail the last counted day, 12-30, is reported as the end, not the 12-31
        // passed in.
        assertEquals(date("2024-12-30"), result.getEndDate());
    }

    @Test
    void i1_batchCallInt_clampsBegin_dropsZeroAndFailingBills() {
        DynamicObject normal = bill("3.65");
        // A zero rate earns nothing, and such a bill is expected to be left out of the map rather
        // than mapped to 0.
        DynamicObject zeroRate = bill("0");
        DynamicObject broken = bill("3.65");
        // An unknown repayment way makes this bill's calculation fail. batchCallInt is expected to
        // drop the bill quietly.
        broken.set("repaymentway", "nosuchway");
        // The batch call gets only ids, so the changed bill is saved before it.
        save(broken);

        Map<Long, IntBillExtInfo> map = service.batchCallInt(
                Arrays.asList(normal.getLong("id"), zeroRate.getLong("id"), broken.getLong("id")),
                date("2023-12-01"), date("2024-04-01"), false);
        // begin clamped to startintdate; 2024-01-01..03-31 = 91 days
        assertEquals(Collections.singleton(normal.getLong("id")), map.keySet());
        assertEquals(date("2024-01-01"), map.get(normal.getLong("id")).getBeginDate());
        assertEquals(new BigDecimal("9.10"), map.get(normal.getLong("id")).getAmount());

        // The same broken bill goes through batchCalcLoanBillInt. Here the failure is expected to
        // surface as IllegalArgumentException.
        BatchInterestCalcRequest strict = new BatchInterestCalcRequest(
                Collections.singletonList(InterestCalcRequest.build(broken, null, date("2024-04-01"))));
        assertThrows(IllegalArgumentException.class, () -> service.batchCalcLoanBillInt(strict));
        // An id never saved gives an empty map, not an error, even with a null begin date.
        assertEquals(0, service.batchCallInt(Collections.singletonList(999999L), null, date("2024-04-01"), false).size());
    }

    @Test
    void debxBatchCountsEachMatchedPeriodOnce() {
        DynamicObject bill = CfmTestData.loanBill(CfmTestData.contract("100000"), "12000", "6", "2024-01-15", "2024-04-15", "debx");
        bill.set("basis", "360");
        // Three plan rows of 4000. The two repayments below match the first two. Principal drops
        // once per match, from 12000 to 8000 on 02-15, and at 6 % on basis 360 a day is worth 2.00
        // and then about 1.3333.
        for (String day : new String[]{"2024-02-15", "2024-03-15", "2024-04-15"}) {
            set(bill.getDynamicObjectCollection("repayplan_entry").addNew(), "exrepaymentdate", date(day), "exdrawamount", new BigDecimal("4000"));
        }
        save(bill);
        repayment(bill.getLong("id"), "2024-02-15", "4000");
        repayment(bill.getLong("id"), "2024-03-15", "4000");

        // The end, 03-15, is not counted, as in fullYearHeadNoTail. So the second repayment on
        // that day changes no counted day and adds no third period.
        Map<Long, IntBillExtInfo> map = service.batchCallInt(Collections.singletonList(bill.getLong("id")),
                date("2024-01-15"), date("2024-03-15"), false);
        // 01-15..02-14: 31 days on 12000 = 62.00; 02-15..03-14: 29 days on 8000 = 38.67
        assertEquals(new BigDecimal("100.67"), map.get(bill.getLong("id")).getAmount());
    }

    @Test
    void i2_callInt_clampsToRenewalExpiry_andResumesAfterEndinstdate() {
        DynamicObject bill = bill("3.65");
        bill.set("renewalexpiredate", date("2025-06-30"));
        // The end 2025-12-31 lies past the renewal expiry 2025-06-30. The period is expected to
        // stop there, and that date becomes the biz date. 2024 is a leap year, hence 366 days.
        IntBillExtInfo toRenewal = service.callInt(bill, null, date("2025-12-31"), new BigDecimal("1000"));
        // 2024-01-01..2025-06-29 = 366 + 180 = 546 days
        assertEquals(date("2025-06-30"), toRenewal.getBizDate());
        assertEquals(new BigDecimal("54.60"), toRenewal.getAmount());

        bill.set("endinstdate", date("2024-03-31"));
        // This overload takes no begin date. It is expected to start the day after endinstdate, at
        // 300 × 3.65 % / 365 = 0.03 a day.
        IntBillExtInfo resumed = service.callInt(bill, date("2024-05-01"), new BigDecimal("300"));
        // 2024-04-01..04-30 = 30 days on 300
        assertEquals(date("2024-04-01"), resumed.getBeginDate());
        assertEquals(new BigDecimal("0.90"), resumed.getAmount());

        // With both rates zero, callInt is expected to return null rather than a result with
        // amount zero.
        bill.set("startloanrate", BigDecimal.ZERO);
        bill.set("loanrate", BigDecimal.ZERO);
        assertNull(service.callInt(bill, date("2024-05-01"), new BigDecimal("300")));
    }

    @Test
    void i3_segmentInterest_sortedByBegin_laterRequestWinsPerBill() {
        Long id = bill("3.65").getLong("id");
        CalcInterestSegmRequest.DateParam q3 = new CalcInterestSegmRequest.DateParam(date("2024-07-01"), date("2024-09-30"));
        CalcInterestSegmRequest.DateParam h1 = new CalcInterestSegmRequest.DateParam(date("2024-01-01"), date("2024-06-30"));
        CalcInterestSegmRequest request = new CalcInterestSegmRequest(id, Arrays.asList(q3, h1));

        // The date params go in Q3 first. Results come back in begin-date order, and the request's
        // own list is expected to be reordered in place, as the next assertion shows.
        List<IntBillExtInfo> results = service.calcLoanBillSegmInt(request);
        // H1 01-01..06-29 = 181 days, Q3 07-01..09-29 = 91 days
        assertEquals(decimals("18.10", "9.10"), results.stream().map(IntBillExtInfo::getAmount).collect(Collectors.toList()));
        assertEquals(h1, request.getDateParams().get(0));

        // Two requests for the same bill: the map keeps one key, and the later, Q3-only request
        // replaces the earlier one, so only 9.10 remains.
        Map<Long, List<IntBillExtInfo>> map = service.batchCalcLoanBillSegmInt(Arrays.asList(
                new CalcInterestSegmRequest(id, Collections.singletonList(h1)),
                new CalcInterestSegmRequest(id, Collections.singletonList(q3))));
        assertEquals(1, map.size());
        assertEquals(decimals("9.10"), map.get(id).stream().map(IntBillExtInfo::getAmount).collect(Collectors.toList()));
    }

    @Test
    void headTailRule_decidesFirstAndLastCountedDay() {
        DynamicObject bill = bill("3.65");
        // The rule is read from the product factory set on the bill. Each loop pass changes the
        // rule on this same factory object, so each call sees the new rule.
        DynamicObject factory = new DynamicObject("cfm_productfactory");
        bill.set("productfactory", factory);
        // January 2024: rule -> {first counted day, amount}
        String[][] cases = {{"headnotail", "2024-01-01", "3.00"}, {"headtail", "2024-01-01", "3.10"},
                {"noheadtail", "2024-01-02", "3.00"}, {"noheadnotail", "2024-01-02", "2.90"}};
        for (String[] c : cases) {
            factory.set("intheadtailrule", c[0]);
            IntBillExtInfo result = service.callLoanBillInt(InterestCalcRequest.build(bill, date("2024-01-01"), date("2024-01-31")));
            assertEquals(date(c[1]), result.getExtDetails().get(0).getBeginDate(), c[0]);
            assertEquals(new BigDecimal(c[2]), result.getAmount(), c[0]);
        }
        // pre-interest also counts the end day
        factory.set("intheadtailrule", "headnotail");
        // The last argument marks pre-interest. Even under headnotail it counts 01-01..01-31, 31
        // days = 3.10, one day more than the plain call.
        IntBillExtInfo preInt = service.callLoanBillInt(InterestCalcRequest.build(bill, date("2024-01-01"), date("2024-01-31"), true));
        assertEquals(new BigDecimal("3.10"), preInt.getAmount());
    }

    @Test
    void segments_splitAtRateChangeAndRepayment() {
        DynamicObject bill = bill("3.65");
        set(bill.getDynamicObjectCollection("rateadjust_entry").addNew(), "seq", 1, "effectdate", date("2024-02-01"),
                "rate", new BigDecimal("7.3"), "floatrate", BigDecimal.ZERO);
        // The rate-adjust row above sets 7.3 from 02-01, so a segment starts there at 0.20 a day.
        // This 400 repayment cuts principal to 600 from 03-01, starting a third segment at 600 ×
        // 7.3 % / 365 = 0.12 a day.
        repayment(bill.getLong("id"), "2024-03-01", "400");

        IntBillExtInfo result = service.callLoanBillInt(InterestCalcRequest.build(bill, date("2024-01-01"), date("2024-04-01")));
        // Jan 31 d × 1000 × 3.65 %, Feb 29 d × 1000 × 7.3 %, Mar 31 d × 600 × 7.3 %; basis 365
        assertEquals(decimals("3.10", "5.80", "3.72"), amounts(result.getExtDetails()));
        assertEquals(decimals("1000", "1000", "600"),
                result.getExtDetails().stream().map(IntBillDetailInfo::getPrinciple).collect(Collectors.toList()));
        assertEquals(new BigDecimal("12.62"), result.getAmount());
    }

    @Test
    void rounding_halfUpToCurrencyScale_sofrOnlyOutsidePlans() {
        DynamicObject wholeUnits = bill("3.65");
        wholeUnits.set("currency", CfmTestData.currency(0));
        // 36.5 for the year, half up at scale 0
        assertEquals(new BigDecimal("37"), service.callLoanBillInt(
                InterestCalcRequest.build(wholeUnits, date("2024-01-01"), date("2024-12-31"))).getAmount());

        // an exact half cent: 30000 × 4.35 % × 61 days (01-01..03-01) / 360 = 221.125
        DynamicObject halfCent = CfmTestData.loanBill(CfmTestData.contract("100000"), "30000", "4.35", "2024-01-01", "2024-12-31", "hbfx");
        halfCent.set("basis", "360");
        // Half up turns 221.125 into 221.13. Banker's rounding would give 221.12, so this
        // assertion tells the two modes apart.
        assertEquals(new BigDecimal("221.13"), service.callLoanBillInt(
                InterestCalcRequest.build(halfCent, date("2024-01-01"), date("2024-03-02"))).getAmount());

        DynamicObject sofr = bill("3.33");
        sofr.set("issofrrate", true);
        // Basis 360 gives 0.0925 a day. With the last argument false, the next check expects
        // rounding to the currency's 2 places, 0.925 to 0.93.
        sofr.set("basis", "360");
        // 10 days × 1000 × 3.33 % / 360 = 0.925
        assertEquals(new BigDecimal("0.93"), service.callLoanBillInt(sofr, sofrParam(sofr, "2024-01-11"), false).getAmount());
        InterestCalcParam planParam = sofrParam(sofr, "2024-01-11");
        // With the plan flag true, the amount keeps 10 decimal places, and the service is expected
        // to write that scale back into the param it was given.
        assertEquals(new BigDecimal("0.9250000000"), service.callLoanBillInt(sofr, planParam, true).getAmount());
        assertEquals(10, planParam.getScale());
    }

    @Test
    void sofr_compoundsBenchmarkOnlyWithCompIntFlag() {
        DynamicObject sofr = bill("36.5");
        sofr.set("issofrrate", true);
        // 1000 × 36.5 % / 365 = 1 a day, 3 days
        assertEquals(new BigDecimal("3.0000000000"), service.callLoanBillInt(sofr, sofrParam(sofr, "2024-01-04"), true).getAmount());
        // With iscallcompint, each day's interest joins the base for the next day. The daily rate
        // 0.001 then applies to 1001 and to 1002.001, giving 3.003001 at scale 10.
        sofr.set("iscallcompint", true);
        // 1 + 1001 × 0.001 + 1002.001 × 0.001
        assertEquals(new BigDecimal("3.0030010000"), service.callLoanBillInt(sofr, sofrParam(sofr, "2024-01-04"), true).getAmount());
    }

    /**
     * Plan param from 2024-01-01 to the given end on principal 1000, with the bill's rate list,
     * hbfx and headnotail. The empty list, the 1 and the final false are passed as they stand.
     */
    private static InterestCalcParam sofrParam(DynamicObject bill, String end) {
        return InterestCalcParam.build(new ArrayList<>(), LoanBillRateHelper.getRateList(bill), date("2024-01-01"), date(end),
                new BigDecimal("1000"), 1, RepaymentWayEnum.hbfx, IntHTRuleEnum.headnotail, false);
    }
}
