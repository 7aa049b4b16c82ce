/*
 * Exercises the code lookups of the loan enums: label by code, constant by code, and is-X
 * predicates. What a miss returns differs by enum. Some label lookups give an empty string and
 * others give null, and constant lookups give null. These tests record each behaviour, so callers
 * know which null check they need.
 */
package kd.tmc.cfm.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EnumLookupTest {

    @Test
    void e2_writeBackTypePredicates() {
        // UPDATEAMOUNT counts as writing the interest amount, the repayment amount and the
        // repayment plan all at once.
        assertTrue(LoanWBTypeEnum.isWriteIntAmt(LoanWBTypeEnum.UPDATEAMOUNT));
        assertTrue(LoanWBTypeEnum.isWriteRepayAmt(LoanWBTypeEnum.UPDATEAMOUNT));
        assertTrue(LoanWBTypeEnum.isWriteRepayPlan(LoanWBTypeEnum.UPDATEAMOUNT));
        // The combined predicate accepts INTEREST but not REPAYPLAN.
        assertTrue(LoanWBTypeEnum.isWriteRepayAndIntAmt(LoanWBTypeEnum.INTEREST));
        assertFalse(LoanWBTypeEnum.isWriteRepayAndIntAmt(LoanWBTypeEnum.REPAYPLAN));
        // isNotPreInterest rejects UPDATECONTRACT as well as PREINTEREST and accepts null, so it
        // is not a plain negation of PREINTEREST.
        assertFalse(LoanWBTypeEnum.isNotPreInterest(LoanWBTypeEnum.UPDATECONTRACT));
        assertFalse(LoanWBTypeEnum.isNotPreInterest(LoanWBTypeEnum.PREINTEREST));
        assertTrue(LoanWBTypeEnum.isNotPreInterest(null));
        assertEquals("还款", LoanWBTypeEnum.getName("repayment"));
        assertEquals("", LoanWBTypeEnum.getName(null));
    }

    @Test
    void e3_codeLabelAndPredicateLookups() {
        assertEquals("银团贷款", LoanTypeEnum.getName("sl"));
        // "ifm" is not a LoanTypeEnum code, so its label lookup gives an empty string.
        assertEquals("", LoanTypeEnum.getName("ifm"));
        assertSame(LoanTypeEnum.BOND, LoanTypeEnum.ofValue("bond"));
        assertTrue(LoanTypeEnum.isBanksLoan("sl"));
        assertTrue(LoanTypeEnum.isFinLease("finlease"));
        assertFalse(LoanTypeEnum.isBond("loan"));

        // Unlike LoanTypeEnum, a miss here gives null, not an empty string.
        assertNull(WriteOffStatusEnum.getName("x"));
        assertEquals("红字冲销", WriteOffStatusEnum.getName("red_writeoff"));
        assertTrue(WriteOffStatusEnum.isCompleteWriteOff("red_writeoff"));
        // A partial write-off counts as having a write-off but not as a complete one.
        assertFalse(WriteOffStatusEnum.isCompleteWriteOff("part_writeoff"));
        assertTrue(WriteOffStatusEnum.isHasWriteOff("part_writeoff"));
        assertFalse(WriteOffStatusEnum.isHasWriteOff("no_writeoff"));

        assertSame(PreIntOperateTypeEnum.SUPINT, PreIntOperateTypeEnum.ofValue("supint"));
        assertNull(PreIntOperateTypeEnum.getName("x"));
        assertTrue(PreIntOperateTypeEnum.isWriteOffInt("writeoffint"));
        assertTrue(PreIntOperateTypeEnum.isReverseInt("reverseint"));

        assertEquals("贷款利息", PreintTypeEnum.getName("loanint"));
        assertNull(PreintTypeEnum.getName("x"));
        assertTrue(PreintTypeEnum.isCurrentInt("currentint"));
        assertFalse(PreintTypeEnum.isLoanInt("preint"));

        assertSame(LastPreIntDateEnum.LASTPREINTENDDATE, LastPreIntDateEnum.getByValue("lastpreintenddate"));
        assertEquals("差额补提法", LastPreIntDateEnum.getName("lastredsettleintdate"));
        assertEquals("", LastPreIntDateEnum.getName("x"));
        assertTrue(LastPreIntDateEnum.isLastRedSettleIntDate("lastredsettleintdate"));
        // For this code the two LastPreIntDateEnum predicates give opposite answers.
        assertFalse(LastPreIntDateEnum.isLastPreIntEndDate("lastredsettleintdate"));

        assertEquals("已结清", LoanContractStatusEnum.getName("D"));
        assertEquals("", LoanContractStatusEnum.getName("x"));
        assertTrue(LoanContractStatusEnum.isClosed("D"));
        assertTrue(ContractStatusEnum.isUpdating("E"));
        assertTrue(ContractStatusEnum.isExecuting("C"));

        assertEquals("上调", AdjustDirectEnum.getName("up"));
        assertSame(AdjustDirectEnum.DOWN, AdjustDirectEnum.getEnumByValue("down"));
        assertNull(AdjustDirectEnum.getEnumByValue("x"));

        assertSame(IntSourceEnum.ACCOUNTVIEW, IntSourceEnum.ofValue("accountview"));
        assertEquals("内部计息对象", IntSourceEnum.getName("accountview"));
        assertNull(IntSourceEnum.getName("x"));

        assertSame(BillTypeEnum.LOAN, BillTypeEnum.getByValue("loan"));
        assertEquals("存款结息", BillTypeEnum.getName("currentint"));
    }

    @Test
    void nullCodesAreNoMatch() {
        // LoanTypeEnum.getName throws on a null code, while isEntrustLoan and ofValue treat null
        // as no match, so a caller must check for null before asking for a label.
        assertThrows(NullPointerException.class, () -> LoanTypeEnum.getName(null));
        assertFalse(LoanTypeEnum.isEntrustLoan(null));
        assertNull(LoanTypeEnum.ofValue(null));
        assertFalse(WriteOffStatusEnum.isHasWriteOff(null));
        assertFalse(PreIntOperateTypeEnum.isSupInt(null));
        assertFalse(PreintTypeEnum.isPreInt(null));
        assertFalse(LastPreIntDateEnum.isLastPreIntEndDate(null));
        assertFalse(LoanContractStatusEnum.isClosed(null));
        assertFalse(ContractStatusEnum.isRegistration(null));
        // For a null code these two label lookups give an empty string rather than null.
        assertEquals("", AdjustDirectEnum.getName(null));
        assertEquals("", BillTypeEnum.getName(null));
    }
}
