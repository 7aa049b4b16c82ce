/*
 * Checks how LoanBillRepaymentPlanHelper turns stored repayment bills and a bill's repayment plan
 * rows into PlanCallResult rows for the interest engine. Rows come back sorted by date with the
 * time of day cut off. Principal and the pay-interest flag are carried over, and a bill with no
 * repayments still gets a list.
 */
package kd.tmc.cfm.common.service.calcint;

import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.CfmTestData.save;
import static kd.tmc.cfm.common.CfmTestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.fbp.common.model.interest.PlanCallResult;

class LoanBillRepaymentPlanHelperTest {

    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    private static void repayment(long loanBillId, Date bizDate, String amount, boolean payInt) {
        DynamicObject repay = set(new DynamicObject("cfm_repaymentbill"), "billstatus", "C", "confirmstatus", "yetconfirm",
                "bizdate", bizDate);
        set(repay.getDynamicObjectCollection("loans").addNew(), "e_loanbill", loanBillId, "e_repayamount", new BigDecimal(amount),
                "e_ispayinst", payInt);
        save(repay);
    }

    @Test
    void i6_repaymentsAndPlanRowsAsEngineInput() {
        // 37_800_000 ms is 10.5 hours past the start of 06-01. This repayment is saved before the
        // earlier 03-01 one, so the expected order shows the helper sorts by date.
        repayment(1L, new Date(date("2024-06-01").getTime() + 37_800_000L), "400", true);
        repayment(1L, date("2024-03-01"), "600", false);

        // Bill 2 has no repayments, yet it is expected to map to an empty list rather than be
        // missing.
        Map<Long, List<PlanCallResult>> map = LoanBillRepaymentPlanHelper.getAllRepayListMap(Arrays.asList(1L, 2L));
        List<PlanCallResult> loan1 = map.get(1L);
        assertEquals(Arrays.asList(date("2024-03-01"), date("2024-06-01")),
                loan1.stream().map(PlanCallResult::getBizDate).collect(Collectors.toList()));
        assertEquals(Arrays.asList(new BigDecimal("600"), new BigDecimal("400")),
                loan1.stream().map(PlanCallResult::getPrinciple).collect(Collectors.toList()));
        assertEquals(Arrays.asList(false, true), loan1.stream().map(PlanCallResult::isPayInt).collect(Collectors.toList()));
        assertTrue(map.get(2L).isEmpty());
        // The date 2024-05-01 falls between the two repayments, and only one of them is returned.
        assertEquals(1, LoanBillRepaymentPlanHelper.getAllRepayList(1L, date("2024-05-01")).size());

        // The plan row's date is one hour (3_600_000 ms) past midnight of 07-15. The helper is
        // expected to return the bare date with exdrawamount as principal.
        DynamicObject bill = new DynamicObject("cfm_loanbill");
        set(bill.getDynamicObjectCollection("repayplan_entry").addNew(), "exrepaymentdate",
                new Date(date("2024-07-15").getTime() + 3_600_000L), "exdrawamount", new BigDecimal("500"));
        PlanCallResult planRow = LoanBillRepaymentPlanHelper.getRepayPlanList(bill).get(0);
        assertEquals(date("2024-07-15"), planRow.getBizDate());
        assertEquals(new BigDecimal("500"), planRow.getPrinciple());
    }
}
