/*
 * Tests two date checks. The first makes sure a repayment date is not before the latest last-repay
 * date among the bill's loans, and the second makes sure a date is not before a loan's interest
 * end date. A pass is reported as an empty string or null, and a failure as text.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.date;
import static kd.tmc.cfm.common.helper.InterestValidateHelperTest.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.resource.CfmBizResource;

/**
 * Job V9: repayment date checks of RepaymentbillHelper and LoanBillHelper.
 */
class RepaymentValidateTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    @Test
    void v9_checkRepayDate() {
        DynamicObject repay = bill("cfm_repaymentbill");
        // With no loan rows there is nothing to compare, so the check passes with an empty string.
        assertEquals("", RepaymentbillHelper.checkRepayDate(repay, date("2024-05-01"), "lastrepaydate"));
        repay.getDynamicObjectCollection("loans").addNew().set("e_loanbill", bill("cfm_loanbill", "lastrepaydate", date("2024-04-01")));
        repay.getDynamicObjectCollection("loans").addNew().set("e_loanbill", bill("cfm_loanbill", "lastrepaydate", date("2024-05-10")));
        // These rows, one with a loan that has no last-repay date and one with no loan at all, are
        // expected to be skipped without error.
        repay.getDynamicObjectCollection("loans").addNew().set("e_loanbill", bill("cfm_loanbill"));
        repay.getDynamicObjectCollection("loans").addNew();
        // 2024-05-01 is before the later of 2024-04-01 and 2024-05-10, so the check returns that
        // later date as yyyy-MM-dd text.
        assertEquals("2024-05-10", RepaymentbillHelper.checkRepayDate(repay, date("2024-05-01"), "lastrepaydate"));
        // A date equal to the latest last-repay date passes.
        assertEquals("", RepaymentbillHelper.checkRepayDate(repay, date("2024-05-10"), "lastrepaydate"));
    }

    @Test
    void verifyLastEntIntDate_endInstDateUnlessYkx() {
        DynamicObject loan = bill("cfm_loanbill", "datasource", "cfm", "endinstdate", date("2024-03-31"));
        // A date one day before the interest end 2024-03-31 yields the resource message filled
        // with that end date.
        assertEquals(String.format(new CfmBizResource().getRbEndinstdateMin(), "2024-03-31"),
                LoanBillHelper.verifyLastEntIntDate(loan, date("2024-03-30")));
        assertNull(LoanBillHelper.verifyLastEntIntDate(loan, date("2024-03-31")));
        // A null date is not checked and passes.
        assertNull(LoanBillHelper.verifyLastEntIntDate(loan, null));
        loan.set("settleintmode", "ykx");
        // With settlement mode ykx, the same early date is accepted.
        assertNull(LoanBillHelper.verifyLastEntIntDate(loan, date("2024-03-30")));
    }
}
