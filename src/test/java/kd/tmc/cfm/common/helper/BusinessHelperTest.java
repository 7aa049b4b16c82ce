/*
 * Exercises BusinessHelper and two small utility helpers against the in-memory store. The tests
 * cover filling and clearing confirm info on a loan linked to its contract, and in-group and
 * auto-confirm decisions driven by creditor type, data source and an org parameter. They also
 * cover deletion of pushed pay bills, lookup of the loan application behind loans and contracts,
 * and assorted value utilities. Each test builds its own bills through CfmTestData and records
 * source-to-target relations with BFTrackerServiceHelper so the helpers can follow them. It then
 * asserts on the mutated bills or on what the store still holds.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.save;
import static kd.tmc.cfm.common.CfmTestData.set;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cfm.common.CfmTestData;
import kd.tmc.cfm.common.resource.InvestBizResource;

class BusinessHelperTest {

    @BeforeEach
    void setUp() {
        // Clearing keeps bills, relations and parameters saved by one test out of the queries of
        // the next; b3, for instance, counts every stored pay bill.
        MemoryStore.clear();
    }

    private static void link(DynamicObject src, DynamicObject target) {
        // Records a relation keyed by entity name and id in both directions of the pair, which
        // findTargetBills later reads back by source entity and ids.
        BFTrackerServiceHelper.saveRelation(src.getDataEntityType().getName(), src.getLong("id"),
                target.getDataEntityType().getName(), target.getLong("id"));
    }

    private static DynamicObject loan(DynamicObject contract) {
        // Fixed loan terms, so the tests only vary the contract; every value is handed to
        // CfmTestData.loanBill as a string.
        return CfmTestData.loanBill(contract, "100", "4", "2024-01-01", "2025-01-01", "debj");
    }

    @Test
    void b1_confirmFields() {
        // The confirmer asserted below is this id, so fillConfirmInfo takes the confirmer from the
        // current request context.
        RequestContext.get().setCurrUserId(77L);
        DynamicObject contract = CfmTestData.contract("1000");
        DynamicObject loan = loan(contract);
        link(contract, loan);
        Long[] contractId = {contract.getLong("id")};

        BusinessHelper.fillConfirmInfo(loan);
        assertEquals(List.of("yetconfirm", 77L), List.of(loan.getString("confirmstatus"), loan.getLong("confirmer")));
        assertNotNull(loan.getDate("confirmtime"));
        // After confirming, the contract-to-loan link is still there; the lookup map is keyed by
        // target entity name.
        assertEquals(Set.of(loan.getLong("id")), BFTrackerServiceHelper.findTargetBills("cim_invest_contract", contractId).get("cim_invest_loanbill"));

        // Un-audit resets the status to registrying, nulls confirmer and time, and the contract
        // lookup then comes back empty.
        BusinessHelper.clearConfirmInfoForUnAudit(loan);
        assertEquals("registrying", loan.getString("confirmstatus"));
        assertEquals(Arrays.asList(null, null), Arrays.asList(loan.get("confirmer"), loan.get("confirmtime")));
        assertTrue(BFTrackerServiceHelper.findTargetBills("cim_invest_contract", contractId).isEmpty());

        // the single-bill "back", like the list form, also drops the link
        BusinessHelper.fillConfirmInfo(List.of(loan));
        // The bill is re-confirmed through the list overload first, so back starts from a
        // confirmed bill and ends at yetreturn.
        BusinessHelper.clearConfirmInfoForBack(loan);
        assertEquals("yetreturn", loan.getString("confirmstatus"));
        assertTrue(BFTrackerServiceHelper.findTargetBills("cim_invest_contract", contractId).isEmpty());
    }

    @Test
    void b2_groupSourceAndAutoConfirm() {
        // A cfm-sourced loan with a bank creditor counts as out of group and confirms
        // automatically without any parameter.
        DynamicObject bankLoan = set(new DynamicObject("cfm_loanbill"), "datasource", "cfm", "creditortype", "bank");
        assertTrue(BusinessHelper.isOutGroup(bankLoan));
        assertTrue(BusinessHelper.isAutoConfirm(bankLoan));
        // A settlement-centre creditor makes the same loan in-group.
        bankLoan.set("creditortype", "settlecenter");
        assertFalse(BusinessHelper.isOutGroup(bankLoan));
        set(bankLoan, "datasource", "invest", "creditortype", "bank", "debtortype", "innerunit");
        // With the invest data source and an innerunit debtor the bill is in-group even though the
        // creditor is a bank.
        assertFalse(BusinessHelper.isOutGroup(bankLoan));
        // The entity is matched against the data source: a cfm loan bill is same-source with cfm,
        // a cfm pre-interest bill is not.
        assertTrue(BusinessHelper.isSameSource("cfm_loanbill", "cfm"));
        assertFalse(BusinessHelper.isSameSource("cfm_preinterestbill", "cfm"));

        // in-group cfm loan: the lender org's (creditorg) cim001 must hold "loan"
        DynamicObject lender = CfmTestData.org();
        DynamicObject loan = set(new DynamicObject("cfm_loanbill"), "datasource", "cfm", "creditortype", "innerunit", "creditorg", lender);
        // Without the parameter row, the in-group loan is not auto-confirmed.
        assertFalse(BusinessHelper.isAutoConfirm(loan));
        // The value is a comma-separated list; having "loan" among its items turns auto-confirm on
        // for loans of this lender.
        save("cfm_appparam", "org", lender.getPkValue(), "paramkey", "cim001", "paramvalue", "extend,loan");
        assertTrue(BusinessHelper.isAutoConfirm(loan));
        // A loan contract with an innerunit creditor and no parameter is not auto-confirmed.
        assertFalse(BusinessHelper.isAutoConfirm(set(new DynamicObject("cfm_loancontractbill"), "creditortype", "innerunit")));
    }

    @Test
    void b3_deletePushedPayBills() {
        DynamicObject repay = save("cfm_repaymentbill");
        // Two pay bills and one bank journal pushed from the repayment, all still in status A.
        link(repay, save("cas_paybill", "billstatus", "A"));
        link(repay, save("cas_paybill", "billstatus", "A"));
        link(repay, save("cas_bankjournal", "billstatus", "A"));

        BusinessHelper.delPushRecPayBill(repay);

        // Both linked pay bills are removed while the linked bank journal remains.
        assertEquals(0, BusinessDataServiceHelper.load("cas_paybill", null, null).length);
        assertEquals(1, BusinessDataServiceHelper.load("cas_bankjournal", null, null).length);
    }

    @Test
    void b4_loanApplyOfContract() {
        DynamicObject apply = save("cfm_loan_apply", "billno", "SQ-7");
        // The apply is reached through the contract's loanapply field, and the contract is saved
        // so that loans can find it.
        DynamicObject contract = CfmTestData.save(set(CfmTestData.contract("1000"), "loanapply", apply));
        DynamicObject a = loan(contract);
        DynamicObject b = loan(contract);

        // Keyed by loan id; both loans of the contract map to the same apply bill.
        Map<Long, DynamicObject> map = BusinessHelper.getLoanApplyBill(List.of(a, b));
        assertEquals(Set.of(a.getLong("id"), b.getLong("id")), map.keySet());
        assertEquals("SQ-7", map.get(a.getLong("id")).getString("billno"));
        // The two-argument form resolves the apply from the contract, given the loan entity name.
        assertEquals(apply.getPkValue(), BusinessHelper.getLoanApplyBill(contract, "cfm_loanbill").getPkValue());
        link(apply, contract);
        // The single-argument form is checked only after the apply-to-contract relation exists.
        assertEquals(apply.getPkValue(), BusinessHelper.getLoanApplyBill(contract).getPkValue());

        // A contract without loanapply yields null, as does a null contract, and its loans give an
        // empty map.
        DynamicObject bare = CfmTestData.contract("1000");
        assertNull(BusinessHelper.getLoanApplyBill(bare, "cfm_loanbill"));
        assertNull(BusinessHelper.getLoanApplyBill(null, "cfm_loanbill"));
        assertTrue(BusinessHelper.getLoanApplyBill(List.of(loan(bare))).isEmpty());
    }

    @Test
    void b11_utilities() {
        DynamicObject currency = CfmTestData.currency(4);
        // The id 5 and the invest data source let getBillIds and getBizResource be checked without
        // saving.
        DynamicObject bill = set(new DynamicObject("cfm_loanbill"), "id", 5L, "name", "abc", "datasource", "invest");
        bill.getDynamicObjectCollection("entry").addNew().set("f7", currency);
        bill.getDynamicObjectCollection("entry").addNew().set("f7", currency);
        // A row without an f7 value; the expected set still has one id, because two rows share the
        // currency and this row adds nothing.
        bill.getDynamicObjectCollection("entry").addNew();

        assertEquals("abc", BusinessHelper.getLocalValue(bill, "name"));
        // A null bill yields the empty string, not null.
        assertEquals("", BusinessHelper.getLocalValue(null, "name"));
        assertEquals(Set.of(currency.getLong("id")), BusinessHelper.getEntryBillIds(bill.getDynamicObjectCollection("entry"), "f7"));
        assertEquals(List.of(5L), BusinessHelper.getBillIds(List.of(new ExtendedDataEntity(bill))));
        assertTrue(BusinessHelper.getBills(null).isEmpty());
        // Precision 4 comes from the currency, and a null currency falls back to 2.
        assertEquals(List.of(4, 2), List.of(BusinessHelper.getCurrencyPresion(currency), BusinessHelper.getCurrencyPresion(null)));
        // The invest data source selects InvestBizResource.
        assertInstanceOf(InvestBizResource.class, BusinessHelper.getBizResource(bill));

        // The interest push operation depends on the loan kind: bond and ec have their own, and
        // null falls back to the bank one.
        assertEquals("bondinterestpushandsave", RepaymentbillHelper.getLoanPushInterestOp("bond"));
        assertEquals("orginterestpushandsave", RepaymentbillHelper.getLoanPushInterestOp("ec"));
        assertEquals("bankinterestpushandsave", RepaymentbillHelper.getLoanPushInterestOp(null));
        assertEquals("cfm_loanbill_bond", RepaymentbillHelper.getLoanEntryName("bond"));
        // received interest for invest and ifm, paid interest otherwise
        assertEquals(InterestValidateHelper.getPayIntName("invest"), InterestValidateHelper.getPayIntName("ifm"));
        assertNotEquals(InterestValidateHelper.getPayIntName("invest"), InterestValidateHelper.getPayIntName("cfm"));
    }
}
