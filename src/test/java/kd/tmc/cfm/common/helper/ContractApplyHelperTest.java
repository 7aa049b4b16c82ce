/*
 * Tests ContractApplyHelper, which applies a contract change bill to its loan contract and the
 * contract's loans. The main case saves a contract, an audited loan that still carries an old
 * guarantee row, and a confirmed repayment. It then runs updateContractInfo and checks the
 * reloaded contract, the change bill's statuses, a change-history row and the guarantee-use
 * records written for the contract and the loan. Other tests cover how copyGuaranteeEntry splits a
 * loan's draw amount over the change's guarantee rows, including syndicate shares, and how changed
 * fields and grid cells are highlighted on forms. Every test starts from an empty memory store.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.save;
import static kd.tmc.cfm.common.CfmTestData.set;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.CfmTestData;

class ContractApplyHelperTest {

    @BeforeEach
    void setUp() {
        // Each test queries guarantee uses and history rows without filters that would tell tests
        // apart, so earlier data must be dropped.
        MemoryStore.clear();
    }

    private static DynamicObject gRow(DynamicObject bill, DynamicObject gcontract, String ratio) {
        // Appends a row to entry_gcontract with the given guarantee contract and a percentage
        // ratio, and returns the row so callers can set more fields.
        return set(bill.getDynamicObjectCollection("entry_gcontract").addNew(), "gcontract", gcontract, "gratio", new BigDecimal(ratio));
    }

    private static DynamicObject[] uses(Object srcId) {
        // Loads every guarantee-use record whose gsrcbillid is the given bill id; used to count
        // the uses written for a contract or a loan.
        return BusinessDataServiceHelper.load("gm_guaranteeuse", null, new QFilter("gsrcbillid", "=", srcId).toArray());
    }

    /** Change of the contract: name "New", G1 at 100 %, one project. */
    private static DynamicObject apply(DynamicObject contract, DynamicObject g1) {
        // The change points at the contract through loancontractbill, and its billno CA-1 later
        // appears as srcbillno in the history row.
        DynamicObject apply = set(new DynamicObject("cfm_contract_apply"), "billno", "CA-1", "loancontractbill", contract, "contractname", "New");
        gRow(apply, g1, "100").set("gamount", new BigDecimal("1000"));
        apply.getDynamicObjectCollection("project_entry").addNew().set("e_project", save("bd_project"));
        return CfmTestData.save(apply);
    }

    @Test
    void c1_applyConfirmedChange() {
        // The contract starts at status B, and the change is expected to move it to C.
        DynamicObject contract = CfmTestData.save(set(CfmTestData.contract("1000"), "contractstatus", "B"));
        // A loan drawing 1000 under the contract; this draw is the base of the loan's guarantee
        // use below.
        DynamicObject loan = CfmTestData.loanBill(contract, "1000", "4", "2024-01-01", "2025-01-01", "debj");
        // the loan still carries the guarantee of the contract before the change
        gRow(loan, save("gm_guaranteecontract"), "100");
        CfmTestData.save(loan);
        DynamicObject g1 = save("gm_guaranteecontract");
        // A confirmed repayment of 300 on the loan; that amount later shows up as the returned
        // guarantee amount.
        DynamicObject repay = set(new DynamicObject("cfm_repaymentbill"), "loancontractbill", contract, "confirmstatus", "yetconfirm");
        set(repay.getDynamicObjectCollection("loans").addNew(), "e_loanbill", loan, "e_repayamount", new BigDecimal("300"));
        CfmTestData.save(repay);
        DynamicObject apply = apply(contract, g1);

        ContractApplyHelper.updateContractInfo(new DynamicObject[]{apply});

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "cfm_loancontractbill");
        // Both the status and the name are taken from the change bill.
        assertEquals(List.of("C", "New"), List.of(saved.getString("contractstatus"), saved.getString("contractname")));
        // The contract's first guarantee row now holds G1.
        assertEquals(g1.getPkValue(), saved.getDynamicObjectCollection("entry_gcontract").get(0).getDynamicObject("gcontract").getPkValue());
        assertEquals(1, saved.getDynamicObjectCollection("project_entry").size());
        assertEquals(List.of("done", "yetconfirm"), List.of(apply.getString("bizstatus"), apply.getString("confirmstatus")));
        // queryOne without a filter works because the cleared store holds only this change's
        // history row.
        DynamicObject history = QueryServiceHelper.queryOne("tmc_billchangehistory", "srcbillno,targetbillno", null);
        assertEquals(List.of("CA-1", "HT-1"), List.of(history.getString("srcbillno"), history.getString("targetbillno")));
        // One guarantee use is written for the contract itself.
        assertEquals(1, uses(contract.getPkValue()).length);
        // the audited loan's G1 use: whole draw, confirmed, 300 released by the confirmed repayment
        assertEquals(1, uses(loan.getPkValue()).length);
        DynamicObject loanUse = uses(loan.getPkValue())[0];
        assertEquals(g1.getPkValue(), loanUse.getDynamicObject("gcontract").getPkValue());
        // The whole draw is 1000 × 100 % = 1000.
        assertEquals(0, new BigDecimal("1000").compareTo(loanUse.getBigDecimal("gamount")));
        assertEquals("C", loanUse.getString("billstatus"));
        assertEquals(0, new BigDecimal("300").compareTo(loanUse.getBigDecimal("greturnamount")));
    }

    @Test
    void withoutLoanBills_contractStillSaved() {
        DynamicObject contract = CfmTestData.contract("1000");

        // The contract here has no loans at all, yet the change still has to reach the contract.
        ContractApplyHelper.updateContractInfo(new DynamicObject[]{apply(contract, save("gm_guaranteecontract"))});

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "cfm_loancontractbill");
        assertEquals(List.of("C", "New"), List.of(saved.getString("contractstatus"), saved.getString("contractname")));
    }

    @Test
    void c2_spreadGuaranteeRows() {
        DynamicObject limit = save("cfm_creditlimit");
        DynamicObject g0 = save("gm_guaranteecontract");
        // Draw of 10.00 in a two-decimal currency; the credit limit gives the loan a second source
        // of guarantee uses.
        DynamicObject loan = save("cfm_loanbill", "drawamount", new BigDecimal("10.00"), "currency", CfmTestData.currency(2), "creditlimit", limit);
        // Both the limit and the loan already hold a G0 use of 50 % and 5, and the loan's G0 row
        // stays first with its existing 5.
        for (Object src : new Object[]{limit.getPkValue(), loan.getPkValue()}) {
            save("gm_guaranteeuse", "gsrcbillid", src, "gcontract", g0, "gratio", new BigDecimal("50"), "gamount", new BigDecimal("5"));
        }
        DynamicObject apply = new DynamicObject("cfm_contract_apply");
        // The ratios sum to 100 and each applies to the draw: 10 × 33.33 % = 3.333 → 3.33 and 10 ×
        // 33.34 % = 3.334 → 3.34, at the currency's two decimals.
        for (String ratio : new String[]{"33.33", "33.33", "33.34"}) {
            gRow(apply, save("gm_guaranteecontract"), ratio);
        }

        ContractApplyHelper.copyGuaranteeEntry(apply.getDynamicObjectCollection("entry_gcontract"), loan);

        List<DynamicObject> rows = loan.getDynamicObjectCollection("entry_gcontract");
        assertEquals(g0.getPkValue(), rows.get(0).getDynamicObject("gcontract").getPkValue());
        assertEquals(List.of("5", "3.33", "3.33", "3.34"),
                rows.stream().map(r -> r.getBigDecimal("gamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void c2_groupWithoutShareTakesDrawAmount() {
        DynamicObject bankA = save("bd_finorginfo");
        DynamicObject loan = save("cfm_loanbill", "drawamount", new BigDecimal("1000"), "currency", CfmTestData.currency(2));
        set(loan.getDynamicObjectCollection("banksyndicate_entry").addNew(), "e_bank", bankA, "e_bankrole", "a", "e_shareamount", new BigDecimal("600"));
        DynamicObject apply = new DynamicObject("cfm_contract_apply");
        set(gRow(apply, save("gm_guaranteecontract"), "50"), "gcreditortype", "a", "gcreditor", bankA.getLong("id"));
        set(gRow(apply, save("gm_guaranteecontract"), "50"), "gcreditortype", "b", "gcreditor", bankA.getLong("id") + 1);

        // The first row names role a and bank A, so 50 % of its 600 share gives 300; the second
        // names a creditor with no share, so 50 % of the 1000 draw gives 500.
        ContractApplyHelper.copyGuaranteeEntry(apply.getDynamicObjectCollection("entry_gcontract"), loan);

        assertEquals(List.of("300", "500"), loan.getDynamicObjectCollection("entry_gcontract").stream()
                .map(r -> r.getBigDecimal("gamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void c3_highlightChanges() {
        DynamicObject bank = save("bd_accountbanks");
        // Guarantee "x,y" against "xy" differs as text, yet only the name is expected to be
        // marked; the bank is the same record reloaded.
        DynamicObject last = set(new DynamicObject("cfm_loancontractbill"), "contractname", "A", "accountbank", bank, "guarantee", "x,y");
        DynamicObject next = set(new DynamicObject("cfm_loancontractbill"), "contractname", "B", "guarantee", "xy",
                "accountbank", BusinessDataServiceHelper.loadSingle(bank.getPkValue(), "bd_accountbanks"));
        ListView view = new ListView();

        ContractApplyHelper.showChangePropForFormView(last, next, view);
        // Comparing a bill with itself adds nothing, so the metadata keeps only the first call's
        // result.
        ContractApplyHelper.showChangePropForFormView(next, next, view);

        // Only contractname is marked, with font colour #ED9121.
        assertEquals(Map.of("contractname", Map.of("fc", "#ED9121")), view.getControlMetadata());
        EntryGrid grid = new EntryGrid();
        // Row 2 gets the translucent background that buildCellStyle also uses for single cells.
        ContractApplyHelper.setGridBackgroundColor(grid, 2);
        assertEquals(Map.of(2, "rgba(200, 100, 60, .2)"), grid.getRowBackcolors());
        CellStyle style = ContractApplyHelper.buildCellStyle("gamount", 0);
        assertEquals(List.of("gamount", 0, "rgba(200, 100, 60, .2)"), List.of(style.getFieldKey(), style.getRow(), style.getBackColor()));
    }
}
