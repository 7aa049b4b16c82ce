package kd.tmc.cfm.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoanTypeEnumTest {

    @Test
    void e3_loanTypeLookups() {
        assertEquals("银团贷款", LoanTypeEnum.getName("sl"));
        assertEquals("", LoanTypeEnum.getName("ifm"));
        assertSame(LoanTypeEnum.BOND, LoanTypeEnum.ofValue("bond"));
        assertNull(LoanTypeEnum.ofValue("x"));
        assertTrue(LoanTypeEnum.isBanksLoan("sl"));
        assertTrue(LoanTypeEnum.isFinLease("finlease"));
        assertFalse(LoanTypeEnum.isBond("loan"));
    }

    @Test
    void e3_loanTypeNullCodes() {
        assertThrows(NullPointerException.class, () -> LoanTypeEnum.getName(null));
        assertFalse(LoanTypeEnum.isEntrustLoan(null));
        assertNull(LoanTypeEnum.ofValue(null));
    }
}
