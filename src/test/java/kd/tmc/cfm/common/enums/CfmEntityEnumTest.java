/*
 * Checks CfmEntityEnum's static lookups: the display name for an entity value, the counterpart
 * entity between loan and investment bills, the interest-bill test, and resolving a value to a
 * constant. Values that are unknown or null, or that have no counterpart, give an empty string
 * instead of throwing.
 */
package kd.tmc.cfm.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CfmEntityEnumTest {

    @Test
    void e1_catalogAndCounterpartMapping() {
        assertEquals("提款处理", CfmEntityEnum.getName("cfm_loanbill"));
        // The investment-side pre-interest value has no catalogue name, so the lookup gives an
        // empty string.
        assertEquals("", CfmEntityEnum.getName("cim_preinterestbill"));
        assertEquals("cim_invest_loanbill", CfmEntityEnum.getOtherSideEntityName("cfm_loanbill"));
        assertEquals("cfm_loanbill", CfmEntityEnum.getOtherSideEntityName("cim_invest_loanbill"));
        assertEquals("", CfmEntityEnum.getOtherSideEntityName("cfm_preinterestbill"));
        assertTrue(CfmEntityEnum.isInterestBill("cfm_interestbill_bond"));
        assertFalse(CfmEntityEnum.isInterestBill("cfm_preinterestbill"));
        // the duplicated bond repayment value resolves to the first constant in declaration order
        assertSame(CfmEntityEnum.CFM_REPAYMENTBILL_BOND, CfmEntityEnum.getEnumByValue("cfm_repaymentbill_bond"));
        assertEquals("", CfmEntityEnum.getOtherSideEntityName(null));
    }
}
