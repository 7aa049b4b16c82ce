/*
 * Checks LoanBillIntPlanService in three ways. It builds a bill's interest settlement plan from
 * its settlement scheme. It works out the interest of a bill that is already paid off. It moves
 * plan dates by a work-calendar adjust rule and merges rows that land on one date. Bills, schemes
 * and repayments are kept in the in-memory store, which is wiped before each test.
 */
package kd.tmc.cfm.common.service.calcint;

import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.CfmTestData.save;
import static kd.tmc.cfm.common.CfmTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;

class LoanBillIntPlanServiceTest {

    private final LoanBillIntPlanService service = new LoanBillIntPlanService();

    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    @Test
    void i4_halfYearSchemePlan_periodsChainAndTotal() {
        DynamicObject bill = CfmTestData.loanBill(CfmTestData.contract("100000"), "1000", "3.65", "2024-01-01", "2024-12-31", "hbfx");
        bill.set("settleintmode", "gdpljx");
        // A half-year scheme with settlement day 31. The test expects settlement dates 06-30 and
        // 12-31, at 0.10 a day on this bill.
        DynamicObject scheme = save("cfm_inscheme", "intereststpd", "halfyear", "intereststday", "31");
        bill.set("interestsettledplan", scheme);

        Pair<BigDecimal, List<IntBillExtInfo>> plan = service.callIntPlan(bill);
        // 0.10 a day: 2024-01-01..06-29 = 181 days, then 06-30..12-30 = 184 days
        List<IntBillExtInfo> periods = plan.getRight();
        assertEquals(Arrays.asList(date("2024-06-30"), date("2024-12-31")),
                periods.stream().map(IntBillExtInfo::getBizDate).collect(Collectors.toList()));
        // The second period begins on the first period's biz date. Under headnotail the first
        // period's last counted day is 06-29, so the periods chain with no day lost or counted
        // twice.
        assertEquals(date("2024-06-30"), periods.get(1).getBeginDate());
        assertEquals(Arrays.asList(new BigDecimal("18.10"), new BigDecimal("18.40")),
                periods.stream().map(IntBillExtInfo::getAmount).collect(Collectors.toList()));
        assertEquals(new BigDecimal("36.50"), plan.getLeft());

        // Changing the same scheme object to custom, with no custom rows given, is expected to
        // give a zero total and no periods.
        scheme.set("intereststpd", "custom");
        Pair<BigDecimal, List<IntBillExtInfo>> custom = service.callIntPlan(bill);
        // compareTo is used because the scale of the zero total is not fixed by the test.
        assertEquals(0, BigDecimal.ZERO.compareTo(custom.getLeft()));
        assertTrue(custom.getRight().isEmpty());
    }

    @Test
    void i4_paidOffBill_interestToLastRepayment() {
        DynamicObject bill = CfmTestData.loanBill(CfmTestData.contract("100000"), "1000", "3.65", "2024-01-01", "2024-12-31", "debj");
        for (String[] repay : new String[][]{{"2024-03-01", "500"}, {"2024-05-01", "500"}}) {
            DynamicObject repayBill = set(new DynamicObject("cfm_repaymentbill"), "billstatus", "C", "confirmstatus", "yetconfirm", "bizdate", date(repay[0]));
            set(repayBill.getDynamicObjectCollection("loans").addNew(), "e_loanbill", bill.getLong("id"), "e_repayamount", new BigDecimal(repay[1]));
            CfmTestData.save(repayBill);
        }
        // With no unpaid amount and a last repayment date of 05-01, the plan is expected to end
        // there in one period instead of running to 12-31.
        bill.set("notrepayamount", BigDecimal.ZERO);
        bill.set("lastrepaydate", date("2024-05-01"));

        Pair<BigDecimal, List<IntBillExtInfo>> plan = service.callIntPlan(bill);
        // 60 days on 1000 (6.00), then 61 days on 500 (3.05)
        assertEquals(new BigDecimal("9.05"), plan.getRight().get(0).getAmount());
        // The total equals the single period's amount: 6.00 at 0.10 a day plus 3.05 at 0.05 a day.
        assertEquals(new BigDecimal("9.05"), plan.getLeft());
    }

    @Test
    void i5_workCalendarAdjust_movesOffWeekend_andCollapsesCollisions() {
        // A saved calendar with no rows. The test relies on it treating Saturday 2024-06-15 as a
        // rest day that following must move.
        DynamicObject calendar = save("bd_workcalendar");
        DynamicObject bill = new DynamicObject("cfm_loanbill");
        bill.set("payintadjustrule", "following");
        bill.getDynamicObjectCollection("workcalendar").addNew().set("fbasedataid", calendar);
        PlanCallResult saturday = plan("2024-06-15");
        PlanCallResult monday = plan("2024-06-17");

        List<PlanCallResult> adjusted = service.updatePlanListByAdjustRule(new ArrayList<>(Arrays.asList(saturday, monday)),
                LoanBillHelper.buildWorkCalendarAdjustParam(bill, "payintadjustrule"));
        assertEquals(1, adjusted.size());
        // Following moves Saturday to Monday 06-17, which clashes with the Monday row. The moved
        // Saturday object is kept and the Monday row is dropped.
        assertSame(saturday, adjusted.get(0));
        assertEquals(date("2024-06-17"), saturday.getBizDate());

        List<PlanCallResult> unruled = new ArrayList<>(Arrays.asList(plan("2024-06-15")));
        // A bill with no payintadjustrule leaves the dates alone and hands back the very list it
        // was given.
        assertSame(unruled, service.updatePlanListByAdjustRule(unruled,
                LoanBillHelper.buildWorkCalendarAdjustParam(new DynamicObject("cfm_loanbill"), "payintadjustrule")));
        assertEquals(date("2024-06-15"), unruled.get(0).getBizDate());
    }

    private static PlanCallResult plan(String day) {
        PlanCallResult plan = new PlanCallResult();
        plan.setBizDate(date(day));
        return plan;
    }
}
