/*
 * Tests the sync-draw helpers, which turn a loan contract, an investment contract or a bond plan
 * into one audited draw bill. The helpers copy over rate, currency, credit-limit and guarantee
 * data from the source. Rollback helpers are tested for undoing draw bills and contracts. Each
 * sync test calls its helper twice on the same source and expects a single draw bill, so a
 * repeated sync does not add duplicates. Related credit uses and guarantee uses are saved
 * beforehand and queried afterwards by source bill id.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.save;
import static kd.tmc.cfm.common.CfmTestData.set;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.CfmTestData;

class SyncDrawHelperTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    private static DynamicObject[] bills(String entity, Object sourceBillId) {
        // Loads all bills of the entity whose sourcebillid equals the given id.
        return BusinessDataServiceHelper.load(entity, null, new QFilter("sourcebillid", "=", sourceBillId).toArray());
    }

    private static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }

    private static String status(DynamicObject bill) {
        // Reloads by primary key under the bill's own entity name, so the status read is the
        // stored one.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName()).getString("billstatus");
    }

    @Test
    void d1_syncDrawFromContract() {
        DynamicObject limit = save("cfm_creditlimit");
        // Reference rate LPR1Y at 3.45, effective before the 2024-01-10 sync draw date.
        save("md_referrate", "number", "LPR1Y", "effectdate", CfmTestData.date("2023-12-20"), "rate", amt("3.45"));
        // A float-rate contract with a sync draw of 500 on that reference rate, 50 points
        // subtracted, and a sync credit limit.
        DynamicObject contract = CfmTestData.save(set(CfmTestData.contract("1000"), "loantype", "loan",
                "syncdrawamount", amt("500"), "syncdrawdate", CfmTestData.date("2024-01-10"),
                "startintdate", CfmTestData.date("2024-01-10"), "interesttype", "float",
                "referencerate", set(new DynamicObject("bd_referencerate"), "number", "LPR1Y"),
                "ratefloatpoint", amt("50"), "ratesign", "subtract", "synccreditlimit", limit));
        Object contractId = contract.getPkValue();
        // The contract's audited credit use under the limit; afterwards a credit use sourced from
        // the loan bill is expected to carry sourcetype cfm_loanbill.
        save("cfm_credituse", "sourcebillid", contractId, "sourcetype", "cfm_loancontractbill", "creditlimit", limit, "billstatus", "C");
        DynamicObject g1 = save("gm_guaranteecontract");
        // F7 view of the same record
        save("gm_guaranteecontract_f7", "id", g1.getPkValue());
        // Guarantee uses on the contract (ratio 100, amount 1000) and on the limit, both under
        // guarantee contract g1.
        save("gm_guaranteeuse", "gsrcbillid", contractId, "gcontract", g1, "gratio", amt("100"), "gamount", amt("1000"));
        save("gm_guaranteeuse", "gsrcbillid", limit.getPkValue(), "gcontract", g1, "gratio", amt("100"));

        SyncDrawHelper.handleSyncDraw(contract);
        // This second call must not create a second draw bill.
        SyncDrawHelper.handleSyncDraw(contract);

        DynamicObject[] loans = bills("cfm_loanbill", contractId);
        assertEquals(1, loans.length);
        DynamicObject loan = loans[0];
        assertEquals("C", loan.getString("billstatus"));
        assertEquals(0, amt("500").compareTo(loan.getBigDecimal("drawamount")));
        // Subtracting 50 points gives 3.45 − 0.50 = 2.950000 at six decimals.
        assertEquals(amt("2.950000"), loan.getBigDecimal("startloanrate"));
        // the draw in contract currency: converted amount = draw amount, rate 1
        assertEquals(0, BigDecimal.ONE.compareTo(loan.getBigDecimal("convertrate")));
        assertEquals(0, amt("500").compareTo(loan.getBigDecimal("convertdrawamt")));
        assertEquals(contract.getDynamicObject("currency").getPkValue(), loan.getDynamicObject("contractcny").getPkValue());
        assertEquals(limit.getPkValue(), loan.getDynamicObject("creditlimit").getPkValue());
        DynamicObject gRow = loan.getDynamicObjectCollection("entry_gcontract").get(0);
        assertEquals(g1.getPkValue(), gRow.getDynamicObject("gcontract").getPkValue());
        // The loan's guarantee row is 100 percent of the 500 draw.
        assertEquals(0, amt("500").compareTo(gRow.getBigDecimal("gamount")));
        assertEquals("cfm_loanbill", QueryServiceHelper.queryOne("cfm_credituse", "sourcetype",
                new QFilter("sourcebillid", "=", loan.getPkValue()).toArray()).getString("sourcetype"));
        // the contract's use under the sync limit is deleted
        assertFalse(QueryServiceHelper.exists("gm_guaranteeuse", new QFilter("gsrcbillid", "=", contractId).toArray()));
    }

    @Test
    void d1_syndicateGroupWithoutShareTakesDrawAmount() {
        DynamicObject bankA = save("bd_finorginfo");
        // A syndicated contract of 2000 with a sync draw of 1000, in which bank A's syndicate
        // share is 600.
        DynamicObject contract = set(CfmTestData.contract("2000"), "loantype", "sl", "syncdrawamount", amt("1000"));
        set(contract.getDynamicObjectCollection("banksyndicate_entry").addNew(), "e_bank", bankA, "e_bankrole", "a", "e_loanamount", amt("600"));
        CfmTestData.save(contract);
        // Two guarantee groups at 50 percent: creditor bank A, which has a syndicate row, and an
        // id one above it, which has none.
        for (Object[] group : new Object[][]{{"a", bankA.getLong("id")}, {"b", bankA.getLong("id") + 1}}) {
            save("gm_guaranteeuse", "gsrcbillid", contract.getPkValue(), "gcontract", save("gm_guaranteecontract"), "gratio", amt("50"),
                    "gcreditortype", group[0], "gcreditor", group[1]);
        }

        SyncDrawHelper.handleSyncDraw(contract);

        // Group a gets 50 percent of bank A's 600, which is 300; group b gets 50 percent of the
        // 1000 draw, which is 500.
        List<String> amounts = bills("cfm_loanbill", contract.getPkValue())[0].getDynamicObjectCollection("entry_gcontract").stream()
                .map(r -> r.getBigDecimal("gamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
        // the second group has no syndicate share, so its base is the draw amount
        assertEquals(List.of("300", "500"), amounts);
    }

    @Test
    void confirmModeSyncsOnce() {
        DynamicObject contract = CfmTestData.save(set(CfmTestData.contract("1000"), "syncdrawamount", amt("400")));
        // the investment contract of the same deal; confirming it draws on its loan contract counterpart
        DynamicObject invest = save("cim_invest_contract", "id", contract.getPkValue());

        SyncDrawHelper.handleSyncDraw(invest, true);
        // Calling confirm mode twice on the same investment contract still yields only one loan
        // bill under the contract's id.
        SyncDrawHelper.handleSyncDraw(invest, true);

        assertEquals(1, bills("cfm_loanbill", contract.getPkValue()).length);
    }

    @Test
    void d2_syncIssueFromBondPlan() {
        DynamicObject cl9 = save("cfm_creditlimit");
        // A bond plan drawing 1000 at 3.2 with two investors, of whom only 501 has credit limit
        // cl9.
        DynamicObject plan = set(new DynamicObject("cfm_loancontract_bo"), "org", CfmTestData.org(), "creator", save("bos_user"),
                "syncdrawamount", amt("1000"), "syncstartloanrate", amt("3.2"));
        DynamicObject i1 = set(plan.getDynamicObjectCollection("investor_entry").addNew(), "e_investorid", 501L, "e_creditlimit_inv", cl9);
        plan.getDynamicObjectCollection("investor_entry").addNew().set("e_investorid", 502L);
        Object planId = CfmTestData.save(plan).getPkValue();
        // The plan's audited credit use on investor row i1, and its audited guarantee use at ratio
        // zero.
        DynamicObject planUse = save("cfm_credituse", "sourcebillid", planId, "sourcetype", "cfm_loancontract_bo",
                "sourcebillentryid", i1.getPkValue(), "creditlimit", cl9, "billstatus", "C");
        DynamicObject planGua = save("gm_guaranteeuse", "gsrcbillid", planId, "gratio", BigDecimal.ZERO, "billstatus", "C");

        SyncDrawHelper.handleSyncDrawForBond(plan);
        // The repeated call must still leave a single bond bill.
        SyncDrawHelper.handleSyncDrawForBond(plan);

        DynamicObject[] bonds = bills("cfm_loanbill_bond", planId);
        assertEquals(1, bonds.length);
        DynamicObject bond = bonds[0];
        assertEquals("C", bond.getString("billstatus"));
        assertEquals(0, amt("1000").compareTo(bond.getBigDecimal("drawamount")));
        // Both the loan rate and the start rate take the plan's sync start rate of 3.2.
        assertEquals(List.of(amt("3.2"), amt("3.2")), List.of(bond.getBigDecimal("loanrate"), bond.getBigDecimal("startloanrate")));
        assertEquals(0, BigDecimal.ONE.compareTo(bond.getBigDecimal("convertrate")));
        DynamicObject row1 = bond.getDynamicObjectCollection("investor_entry").get(0);
        // The first investor row receives the limit held in the plan's e_creditlimit_inv.
        assertEquals(cl9.getPkValue(), row1.getDynamicObject("e_creditlimit").getPkValue());
        // one new use, limited investor only, on its pre-generated row id
        DynamicObject[] newUses = BusinessDataServiceHelper.load("cfm_credituse", null,
                new QFilter("sourcetype", "=", "cfm_loanbill_bond").toArray());
        assertEquals(1, newUses.length);
        assertEquals(row1.getPkValue(), newUses[0].getLong("sourcebillentryid"));
        // The new credit use is stored at status A.
        assertEquals("A", newUses[0].getString("billstatus"));
        // The plan's own credit use and guarantee use both go back to status A.
        assertEquals("A", status(planUse));
        assertEquals("A", status(planGua));
    }

    @Test
    void d3_rollBackFailedSync() {
        DynamicObject audited = CfmTestData.contract("1000");
        DynamicObject submitted = CfmTestData.contract("1000");
        // Draw bills for the two contracts are saved with status C and status B.
        save("cfm_loanbill", "sourcebillid", audited.getPkValue(), "billstatus", "C");
        save("cfm_loanbill", "sourcebillid", submitted.getPkValue(), "billstatus", "B");

        SyncDrawHelper.unsubmitAndDeleteLoanBill(audited);
        SyncDrawHelper.unsubmitAndDeleteLoanBill(submitted);
        // Both draw bills are removed whatever their status.
        assertFalse(QueryServiceHelper.exists("cfm_loanbill", null));

        // a contract is resubmitted only after a successful unaudit; a bizdeal whatever the unaudit gave
        DynamicObject saved = save("cfm_loancontractbill", "billstatus", "A");
        DynamicObject bizdeal = save("cfm_bizdeal", "billstatus", "A");
        // Unaudit and resubmit should leave the first contract and the bizdeal at B and the saved
        // contract at A; the last call removes the submitted contract.
        SyncDrawHelper.unauditAndSubmitLoanContract(audited);
        SyncDrawHelper.unauditAndSubmitLoanContract(saved);
        SyncDrawHelper.unauditAndSubmitBizdeal(bizdeal);
        SyncDrawHelper.unauditAndDeleteLoanContract(submitted);
        assertEquals("B", status(audited));
        assertEquals("A", status(saved));
        assertEquals("B", status(bizdeal));
        assertNull(BusinessDataServiceHelper.loadSingle(submitted.getPkValue(), "cfm_loancontractbill"));
    }
}
