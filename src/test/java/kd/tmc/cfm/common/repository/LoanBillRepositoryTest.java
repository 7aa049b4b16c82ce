/*
 * Tests LoanBillRepository, LoanContractBillRepository and two LoanBillHelper calculations against
 * MemoryStore. Each test starts from an empty store and builds contracts and loan bills through
 * CfmTestData, then changes fields and saves again with update. Bills are related through their
 * links: repayment rows name the loan, interest bills carry the loan id, and each loan points at
 * its contract. The assertions check per-id maps and traced amounts: principal, interest and
 * contract totals, both raw and converted by the loan's rate.
 */
package kd.tmc.cfm.common.repository;

import static kd.tmc.cfm.common.CfmTestData.assertAmount;
import static kd.tmc.cfm.common.CfmTestData.set;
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
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;
import kd.tmc.cfm.common.repository.bean.LoanBillAmountSumDTO;

/** Jobs S1–S4: loan bill and contract lookups and amount statistics. */
class LoanBillRepositoryTest {

    @BeforeEach
    void clearStore() {
        // Each test counts every bill of a contract, so the store must be empty at the start.
        MemoryStore.clear();
    }

    private static DynamicObject loan(DynamicObject contract, String drawAmount) {
        // Every loan here has the same rate, term and repayment method; only the draw amount
        // varies.
        return CfmTestData.loanBill(contract, drawAmount, "4.35", "2024-01-01", "2025-01-01", "debx");
    }

    /** Sets the properties and saves again. */
    static DynamicObject update(DynamicObject obj, Object... kv) {
        // Returns the saved object so a call can be nested in a declaration.
        return CfmTestData.save(set(obj, kv));
    }

    private static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    @Test
    void s1_loanBillLookups() {
        DynamicObject contract = CfmTestData.contract("1000");
        // Left at its default status, this is the audited, confirmed bill. Its stored convert rate
        // is zero.
        DynamicObject audited = update(loan(contract, "100"), "billno", "FK-A", "convertrate", BigDecimal.ZERO);
        DynamicObject submitted = update(loan(contract, "200"), "billno", "FK-B", "billstatus", "B");
        DynamicObject autoDraw = update(loan(contract, "300"), "billstatus", "A", "confirmstatus", "waitconfirm");

        Map<Long, DynamicObject> byIds = LoanBillRepository.getLoanBillByIds(Arrays.asList(id(audited), id(submitted)), "billno");
        assertEquals("FK-A", byIds.get(id(audited)).getString("billno"));
        assertEquals("FK-B", byIds.get(id(submitted)).getString("billno"));
        // The stored rate is 0, yet the lookup returns 1.
        assertAmount("1", LoanBillRepository.getLoanBillConvertRate(Collections.singletonList(id(audited))).get(id(audited)));

        // only the audited, confirmed bill counts, and loancontractbill is added to the select list
        Map<Long, List<DynamicObject>> byContract = LoanBillRepository.getLoanBillByContractId(
                Collections.singleton(id(contract)), "drawamount");
        assertEquals(1, byContract.get(id(contract)).size());
        assertAmount("100", byContract.get(id(contract)).get(0).getBigDecimal("drawamount"));
        // This id lookup counts all three loans, whatever their status.
        assertEquals(3, LoanBillRepository.getLoanBillIdByContractId(Collections.singleton(id(contract))).get(id(contract)).size());

        assertEquals(id(autoDraw), LoanBillRepository.getAutoDrawByContractId(id(contract), "cfm").getPkValue());
        // No loan bill refers to draw apply 5, so the result is null.
        assertNull(LoanBillRepository.queryLoanBillIdByDrawApply(5L));
    }

    @Test
    void s2_perLoanAmountStatistics() {
        DynamicObject contract = CfmTestData.contract("5000");
        // Rate 7 with a zero convertdrawamt; the expected converted figures below are the raw
        // amounts x 7.
        DynamicObject bill = update(loan(contract, "1000"), "convertrate", new BigDecimal("7"),
                "convertdrawamt", BigDecimal.ZERO);
        // Two interest-plan rows of 30 and 20, so 50 of interest is planned in total.
        bill.getDynamicObjectCollection("interest_entry").addNew().set("interestcalamount", new BigDecimal("30"));
        bill.getDynamicObjectCollection("interest_entry").addNew().set("interestcalamount", new BigDecimal("20"));
        CfmTestData.save(bill);
        // Never repaid, so its statistics show the full 500 unpaid.
        DynamicObject bare = loan(contract, "500");

        // An audited, confirmed repayment of 200 against the rate-7 bill, stored with a converted
        // 1400.
        DynamicObject repay = update(new DynamicObject("cfm_repaymentbill"), "billstatus", "C", "confirmstatus", "yetconfirm");
        set(repay.getDynamicObjectCollection("loans").addNew(), "e_loanbill", bill, "e_repayamount", new BigDecimal("200"),
                "e_convertrepayamt", new BigDecimal("1400"));
        CfmTestData.save(repay);
        update(new DynamicObject("cfm_interestbill"), "sourcebillid", id(bill), "billstatus", "C",
                "confirmstatus", "yetconfirm", "actualinstamt", BigDecimal.TEN, "convertintamt", BigDecimal.TEN);

        Map<Long, LoanBillAmountSumDTO> stats = LoanBillRepository.queryLoanBillStatAmount(
                Arrays.asList(id(bill), id(bare), 999L));
        LoanBillAmountSumDTO dto = stats.get(id(bill));
        // 1000 drawn - 200 repaid = 800; converted 800 x 7 = 5600.
        assertAmount("800", dto.getUnpayPrinAmt().getAmount());
        assertAmount("5600", dto.getUnpayPrinAmt().getConvertAmount());
        // 10 of paid interest x 7 = 70.
        assertAmount("70", dto.getPayedIntAmt().getConvertAmount());
        // 50 planned - 10 paid = 40; converted 40 x 7 = 280.
        assertAmount("40", dto.getUnpayIntAmt().getAmount());
        assertAmount("280", dto.getUnpayIntAmt().getConvertAmount());

        // guard: no repayment gives an empty DTO; an id without a stored bill is left out
        assertAmount("0", stats.get(id(bare)).getPayedPrinAmt().getAmount());
        assertAmount("500", stats.get(id(bare)).getUnpayPrinAmt().getAmount());
        // The id 999 has no stored bill and is left out, so only two keys remain.
        assertEquals(2, stats.size());
    }

    @Test
    void s3_perContractAmountStatistics() {
        DynamicObject contract = CfmTestData.contract("1000");
        // converted: draw 300, repaid 20 x 7; unconverted (rate 0, no convertdrawamt): draw 300, repaid 60
        update(loan(contract, "50"), "convertdrawamt", new BigDecimal("300"), "convertrate", new BigDecimal("7"),
                "repayamount", new BigDecimal("20"), "notrepayamount", new BigDecimal("30"));
        update(loan(contract, "300"), "convertdrawamt", BigDecimal.ZERO, "convertrate", BigDecimal.ZERO,
                "repayamount", new BigDecimal("60"), "notrepayamount", new BigDecimal("240"));
        // A saved-only (A) loan of 999 that must not count toward the contract.
        update(loan(contract, "999"), "billstatus", "A");
        DynamicObject empty = CfmTestData.contract("800");

        Map<Long, ContractBillAmountSumDTO> sums = LoanContractBillRepository.getContractBillAmountSum(
                Arrays.asList(id(contract), id(empty)), null);
        ContractBillAmountSumDTO dto = sums.get(id(contract));
        // 300 converted draw from the first loan + 300 raw draw from the second = 600.
        assertAmount("600", dto.getDrawedAmt());
        // 20 x 7 + 60 = 200.
        assertAmount("200", dto.getRepayedAmt());
        // 30 x 7 + 240 = 450.
        assertAmount("450", dto.getNotRepayAmt());
        // 1000 - 600 = 400.
        assertAmount("400", dto.getUnDrawAmt());
        // guard: a contract without bills keeps its whole amount undrawn and unrepaid
        assertAmount("800", sums.get(id(empty)).getUnDrawAmt());
        assertAmount("800", sums.get(id(empty)).getNotRepayAmt());

        // 400 undrawn / 7 = 57.142..., rounded to 2 places gives 57.14.
        assertAmount("57.14", LoanBillHelper.getNotDrawAmount(id(contract), new BigDecimal("7"), 2));
        update(contract, "iscycleloan", true);
        // As a cycle loan the repaid 200 can be drawn again: 1000 - (600 - 200) = 600.
        assertAmount("600", LoanContractBillRepository.getContractBillAmountSum(
                Collections.singletonList(id(contract)), null).get(id(contract)).getUnDrawAmt());
    }

    @Test
    void s4_contractLookups() {
        DynamicObject contract = CfmTestData.contract("1000");
        Map<Long, DynamicObject> byIds = LoanContractBillRepository.getContractBillByIds(
                Collections.singletonList(id(contract)), "amount");
        assertAmount("1000", byIds.get(id(contract)).getBigDecimal("amount"));
        // The id property is present in the result although only "amount" was requested.
        assertTrue(byIds.get(id(contract)).containsProperty("id"));
    }
}
