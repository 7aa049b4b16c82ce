/*
 * Exercises the repayment bill helpers. Covered are splitting a repayment over syndicate banks,
 * releasing and restoring guarantee-use amounts, picking instalment interest, and summing
 * repayment and payment amounts. Tests build bills as dynamic objects and save the ones the
 * helpers query into the in-memory store. They then check either the fields a helper set on the
 * bill passed in, or values reloaded from the store.
 */
package kd.tmc.cfm.common.helper;

import static kd.tmc.cfm.common.CfmTestData.assertAmount;
import static kd.tmc.cfm.common.CfmTestData.set;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.cfm.common.CfmTestData;
import kd.tmc.fbp.common.enums.InterTypeEnum;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;

class RepaymentbillHelperTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    /**
     * Appends a row to the named entry collection and fills it from alternating key and value
     * arguments, returning the row so it can hold sub-entries.
     */
    private static DynamicObject row(DynamicObject bill, String entry, Object... kv) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), kv);
    }

    private static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }

    @Test
    void b7_splitOverSyndicateBanks() {
        DynamicObject loan = CfmTestData.save(new DynamicObject("cfm_loanbill"));
        // bank 201: confirmed 20 (both amounts), submitted 30 (repayable only), saved 999 (none)
        for (String[] s : new String[][]{{"C", "yetconfirm", "20"}, {"B", "waitconfirm", "30"}, {"A", "", "999"}}) {
            // Each earlier repayment carries one syndicate row for bank 201 on the same loan, so
            // only bank 201's figures are reduced.
            DynamicObject bill = set(new DynamicObject("cfm_repaymentbill"), "billstatus", s[0], "confirmstatus", s[1]);
            row(bill, "slentryentity", "s_loanbillno", loan, "s_bank", 201L, "s_repayamount", amt(s[2]));
            CfmTestData.save(bill);
        }
        DynamicObject repay = set(new DynamicObject("cfm_repaymentbill"), "loantype", "sl");
        row(repay, "loans", "e_loanbill", loan, "e_repayamount", amt("100"));
        // Bank id, bank role and loan amount for the three syndicate rows on the new repayment.
        String[][] banks = {{"201", "pb", "150"}, {"202", "pb", "100"}, {"203", "mb", "100"}};
        for (String[] b : banks) {
            row(repay, "slentryentity", "s_loanbillno", loan, "s_bank", Long.valueOf(b[0]), "s_bankrole", b[1], "s_loanamount", amt(b[2]));
        }
        List<DynamicObject> rows = repay.getDynamicObjectCollection("slentryentity");

        RepaymentbillHelper.setSlBankRepayDefaultEntrys(repay, "e_repayamount", "s_repayamount");

        // Not repaid is 150 minus the confirmed 20, giving 130; repayable is 150 minus both the
        // confirmed 20 and the submitted 30, giving 100.
        assertAmount("130", rows.get(0).getBigDecimal("s_notrepayamount"));
        assertAmount("100", rows.get(0).getBigDecimal("s_canrepayamount"));
        // rounding rest to the lead bank
        assertEquals(List.of(amt("33.33"), amt("33.33"), amt("33.34")),
                rows.stream().map(r -> r.getBigDecimal("s_repayamount")).collect(Collectors.toList()));
        // For a loan type other than sl, the helper leaves the syndicate rows untouched, so the
        // cleared amount stays null.
        repay.set("loantype", "loan");
        rows.get(0).set("s_repayamount", null);
        RepaymentbillHelper.setSlBankRepayDefaultEntrys(repay, "e_repayamount", "s_repayamount");
        assertNull(rows.get(0).get("s_repayamount"));
    }

    /**
     * Saves a guarantee use of the given amount at a 100 percent ratio, tied to a source bill and
     * a creditor.
     */
    private static DynamicObject use(Object srcId, String creditorType, long creditor, String amount) {
        return CfmTestData.save(set(new DynamicObject("gm_guaranteeuse"), "gsrcbillid", srcId, "gcreditortype", creditorType,
                "gcreditor", creditor, "gamount", amt(amount), "gratio", amt("100")));
    }

    private static BigDecimal returned(DynamicObject use) {
        // Reloads from the store so the assertion sees the persisted returned amount rather than
        // the test's own copy.
        return BusinessDataServiceHelper.loadSingle(use.getPkValue(), "gm_guaranteeuse").getBigDecimal("greturnamount");
    }

    @Test
    void b8_releaseGuaranteeUse() {
        DynamicObject contract = CfmTestData.contract("1000");
        DynamicObject bond = set(new DynamicObject("cfm_loanbill_bond"), "sourcebillid", contract.getPkValue(),
                "creditortype", "bank", "creditor", 42L, "drawamount", amt("1000"), "currency", CfmTestData.currency(2));
        // Two investors hold 600 and 400 of the 1000 draw.
        row(bond, "investor_entry", "e_investortype", "inv", "e_investorid", 7L, "e_avalinvestamt", amt("600"));
        row(bond, "investor_entry", "e_investortype", "inv", "e_investorid", 8L, "e_avalinvestamt", amt("400"));
        CfmTestData.save(bond);
        // There are uses on the bond and on its contract for creditor bank 42, plus one use per
        // investor.
        DynamicObject[] uses = {use(bond.getPkValue(), "bank", 42L, "1000"), use(contract.getPkValue(), "bank", 42L, "1000"),
                use(bond.getPkValue(), "inv", 7L, "600"), use(bond.getPkValue(), "inv", 8L, "400")};
        DynamicObject repay = set(new DynamicObject("cfm_repaymentbill"), "datasource", "bond", "billstatus", "A");
        row(repay, "loans", "e_loanbill", bond, "e_repayamount", amt("300"));
        CfmTestData.save(repay);

        RepaymentbillHelper.returnGuaranteeUse(new DynamicObject[]{repay});
        // Repaying 300 of the 1000 draw returns 300 to both bank-42 uses and splits by investor
        // share: 300 × 600/1000 = 180 and 300 × 400/1000 = 120.
        String[] expected = {"300", "300", "180", "120"};
        for (int i = 0; i < uses.length; i++) {
            assertAmount(expected[i], returned(uses[i]));
        }

        // Cancelling brings every returned amount back to zero.
        RepaymentbillHelper.cancelReturnGuaranteeUse(new DynamicObject[]{repay});
        for (DynamicObject use : uses) {
            assertAmount("0", returned(use));
        }
    }

    @Test
    void releaseOnOrdinaryLoanContract() {
        DynamicObject contract = CfmTestData.contract("1000");
        DynamicObject loan = CfmTestData.save(set(new DynamicObject("cfm_loanbill"), "sourcebillid", contract.getPkValue(),
                "creditortype", "bank", "creditor", 42L));
        DynamicObject[] uses = {use(loan.getPkValue(), "bank", 42L, "1000"), use(loan.getPkValue(), "bank", 43L, "500"),
                use(contract.getPkValue(), "bank", 42L, "1000")};
        DynamicObject repay = set(new DynamicObject("cfm_repaymentbill"), "datasource", "cfm", "billstatus", "C");
        row(repay, "loans", "e_loanbill", loan, "e_repayamount", amt("300"));

        // the loan is read through cfm_loanbill_bond, the same table
        RepaymentbillHelper.returnGuaranteeUse(new DynamicObject[]{CfmTestData.save(repay)});
        // Only uses for the loan's creditor, bank 42, are released; the use for bank 43 stays at
        // 0.
        String[] expected = {"300", "0", "300"};
        for (int i = 0; i < uses.length; i++) {
            assertAmount(expected[i], returned(uses[i]));
        }
    }

    @Test
    void b9_instalmentInterest() {
        Date due = CfmTestData.date("2024-06-30");
        DynamicObject loan = new DynamicObject("cfm_loanbill");
        // Plan rows are added out of seq order, and only seq 2, due on the repayment date, still
        // has 500 unpaid.
        row(loan, "repayplan_entry", "seq", 1, "exrepaymentdate", CfmTestData.date("2024-05-31"), "enotrepayamount", amt("0"));
        row(loan, "repayplan_entry", "seq", 3, "exrepaymentdate", CfmTestData.date("2024-07-31"), "enotrepayamount", amt("500"));
        row(loan, "repayplan_entry", "seq", 2, "exrepaymentdate", due, "enotrepayamount", amt("500"));
        // Interest entry 2 falls due on the same date and has one normal-interest detail; entry 3
        // has neither a date nor a detail.
        DynamicObject interest = row(loan, "interest_entry", "interestseq", "2", "interestcalamount", amt("18.75"),
                "interesdate", due);
        row(interest, "interest_subentry", "interestamount", amt("18.75"), "interestway", "normal");
        row(loan, "interest_entry", "interestseq", "3", "interestcalamount", amt("18.75"));
        CfmTestData.save(loan);
        DynamicObject repay = set(new DynamicObject("cfm_repaymentbill"), "repaymentway", "debx");

        // Repayment way debx, with 500 repaid on the due date.
        IntBillExtInfo info = RepaymentbillHelper.getIntBillInfo(repay, loan, due, amt("500"));

        assertAmount("18.75", info.getAmount());
        assertEquals(due, info.getBizDate());
        assertEquals(InterTypeEnum.normal, info.getDetails().get(0).getIntType());
        // Entry 3 gives no interest info, and seq 9, which has no entry, gives null as well.
        assertNull(RepaymentbillHelper.getLoanRepayIntBillInfo(loan, "3"));
        assertNull(RepaymentbillHelper.getLoanRepayIntBillInfo(loan, "9"));
        assertTrue(RepaymentbillHelper.checkRepayWay("debj"));
        // Once no plan row has an unpaid amount, the same call returns null.
        loan.getDynamicObjectCollection("repayplan_entry").forEach(r -> r.set("enotrepayamount", amt("0")));
        CfmTestData.save(loan);
        assertNull(RepaymentbillHelper.getIntBillInfo(repay, loan, due, amt("500")));
    }

    @Test
    void b10_repaymentTotals() {
        DynamicObject loan1 = CfmTestData.save(new DynamicObject("cfm_loanbill"));
        DynamicObject loan2 = CfmTestData.save(new DynamicObject("cfm_loanbill"));
        DynamicObject first = new DynamicObject("cfm_repaymentbill");
        row(first, "loans", "e_loanbill", loan1, "e_repayamount", amt("300"), "e_ispayinst", true, "e_actintamt", amt("12"));
        row(first, "loans", "e_loanbill", loan2, "e_repayamount", amt("200"), "e_ispayinst", false, "e_actintamt", amt("5"));
        DynamicObject second = new DynamicObject("cfm_repaymentbill");
        row(second, "loans", "e_loanbill", loan2);
        row(second, "loans", "e_repayamount", amt("1"));
        // 512 is the 300 and 200 of principal plus the first row's 12 of interest; the 5 on the
        // row with e_ispayinst false is left out.
        assertAmount("512", RepaymentbillHelper.getTotalAmt(first));
        // The second bill repeats loan2 and has a row with no loan, so the set holds just the two
        // loan ids.
        assertEquals(Set.of(loan1.getLong("id"), loan2.getLong("id")), RepaymentbillHelper.getLoanBillIds(List.of(first, second)));

        DynamicObject[] pays = new DynamicObject[2];
        // Status and actual amount for two pay bills sourced from loan1.
        String[][] data = {{"C", "100"}, {"G", "70"}};
        for (int i = 0; i < data.length; i++) {
            pays[i] = set(new DynamicObject("cas_paybill"), "billstatus", data[i][0]);
            row(pays[i], "entry", "e_sourcebillid", loan1.getPkValue(), "e_actamt", amt(data[i][1]));
            CfmTestData.save(pays[i]);
        }
        // Only the bill with status C counts, giving 100; excluding that bill's id leaves 0.
        assertAmount("100", RepaymentbillHelper.getAllPayBillAmt(loan1, null));
        assertAmount("0", RepaymentbillHelper.getAllPayBillAmt(loan1, pays[0].getLong("id")));
    }
}
