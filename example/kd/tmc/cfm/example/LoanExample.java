/*
 * Runs one loan from drawing to partial repayment and prints it twice, before and after the
 * repayment. It saves an organisation, a currency and a contract, then a loan bill that references
 * them, and generates the loan's repayment plan. The loan goes through save, submit and audit,
 * followed by the contract-update and interest-plan write-backs. Interest on the repaid amount is
 * computed up to the repayment date and put into a repayment bill with one loan row, which also
 * goes through save, submit and audit before the repayment write-back. check stops the run at the
 * first operation that fails.
 */
package kd.tmc.cfm.example;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanBillRepayPlanHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.cfm.common.operate.LoanBillOperate;
import kd.tmc.cfm.common.operate.RepaymentBillOperate;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.service.calcint.LoanBillCalcIntService;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;

/**
 * Plays a plug-in of the module on the stand-ins in stubs/: draws a loan, plans it, repays part of
 * it and prints the loan before and after the repayment.
 * Usage: LoanExample [drawAmount=1000] [repayAmount=400]
 */
public class LoanExample {

    public static void main(String[] args) throws ParseException {
        // Both amounts are parsed as BigDecimal, so a non-numeric argument throws
        // NumberFormatException before anything is saved.
        BigDecimal drawAmount = new BigDecimal(args.length > 0 ? args[0] : "1000");
        BigDecimal repayAmount = new BigDecimal(args.length > 1 ? args[1] : "400");
        // The repayment date lies between the loan's interest start date and its expiry date,
        // which are set below.
        Date repayDate = date("2024-03-15");

        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", "org");
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("number", "CNY");
        currency.set("amtprecision", 2);
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("cfm_loancontractbill");
        contract.set("billno", "HT-1");
        contract.set("org", org);
        contract.set("currency", currency);
        // The contract amount is twice the draw, so the default draw of 1000 gives a contract of
        // 2000.
        contract.set("amount", drawAmount.multiply(BigDecimal.valueOf(2)));
        contract.set("datasource", "cfm");
        contract.set("billstatus", "C");
        contract.set("confirmstatus", "yetconfirm");
        contract.set("contractstatus", "C");
        // The organisation and currency are saved in the same call as the contract that references
        // them, before the loan refers to all three.
        SaveServiceHelper.save(new DynamicObject[]{org, currency, contract});

        DynamicObject loan = BusinessDataServiceHelper.newDynamicObject("cfm_loanbill");
        loan.set("billno", "FK-1");
        loan.set("org", org);
        loan.set("currency", currency);
        loan.set("loancontractbill", contract);
        loan.set("datasource", "cfm");
        loan.set("drawamount", drawAmount);
        // The conversion rate is one, so the converted amount equals the draw. The unrepaid amount
        // starts at the full draw because nothing has been repaid yet.
        loan.set("convertdrawamt", drawAmount);
        loan.set("notrepayamount", drawAmount);
        loan.set("convertrate", BigDecimal.ONE);
        loan.set("startloanrate", new BigDecimal("4.35"));
        loan.set("loanrate", new BigDecimal("4.35"));
        loan.set("basis", "365");
        loan.set("bizdate", date("2024-01-01"));
        loan.set("startintdate", date("2024-01-01"));
        loan.set("expiredate", date("2024-07-01"));
        loan.set("repaymentway", "debj");
        loan.set("settleintmode", "lsbq");
        loan.set("drawtype", "drawed");
        loan.set("billstatus", "A");
        loan.set("confirmstatus", "yetconfirm");
        SaveServiceHelper.save(new DynamicObject[]{loan});
        // The id is read after the save. Audit, the write-backs, the interest call and print all
        // use this id rather than the in-memory object.
        Long loanId = loan.getLong("id");

        // The plan is generated on the in-memory bill before the operation save, so that save sees
        // the bill with its plan entries.
        LoanBillRepayPlanHelper.autoGenRepayPlan(loan);
        check(LoanBillOperate.save(new DynamicObject[]{loan}, null));
        check(LoanBillOperate.submit(new DynamicObject[]{loan}, null));
        // Unlike save and submit, the loan audit is given ids rather than objects.
        check(LoanBillOperate.audit(new Object[]{loanId}, null));
        // The write-backs come after the audit. The contract update runs first, then the interest
        // plan.
        LoanWriteBackHelper.writeBack(loanId, LoanWBTypeEnum.UPDATECONTRACT);
        LoanWriteBackHelper.writeBack(loanId, LoanWBTypeEnum.INSTPLAN);
        print("Before the repayment", loanId);

        IntBillExtInfo interest = new LoanBillCalcIntService().callInt(loanId, repayDate, repayAmount);
        // callInt may return null. In that case zero is used, so the repayment row and the
        // printout still get an amount.
        BigDecimal intAmount = interest == null ? BigDecimal.ZERO : interest.getAmount();
        System.out.printf("%nInterest on the repaid %s up to %s: %s%n", repayAmount, fmt(repayDate), intAmount);

        DynamicObject repay = BusinessDataServiceHelper.newDynamicObject("cfm_repaymentbill");
        repay.set("billno", "HK-1");
        repay.set("org", org);
        repay.set("currency", currency);
        repay.set("loancontractbill", contract);
        repay.set("datasource", "cfm");
        repay.set("bizdate", repayDate);
        repay.set("amount", repayAmount);
        repay.set("billstatus", "A");
        repay.set("confirmstatus", "yetconfirm");
        // One row in the loans entry ties the repayment to the loan by id. With the default
        // arguments, it repays 400 of the 1000 drawn. The converted amount equals the repaid
        // amount because the conversion rate is one. The calculated interest comes from callInt,
        // and the actual interest is left at zero.
        DynamicObject row = repay.getDynamicObjectCollection("loans").addNew();
        row.set("e_loanbill", loanId);
        row.set("e_repayamount", repayAmount);
        row.set("e_convertrepayamt", repayAmount);
        row.set("e_calintamt", intAmount);
        row.set("e_actintamt", BigDecimal.ZERO);
        row.set("e_convertactintamt", BigDecimal.ZERO);
        row.set("e_ispayinst", false);
        // The same array is passed to save, submit and audit, so each step works on the bill as
        // the previous step left it.
        DynamicObject[] repays = {repay};
        check(RepaymentBillOperate.save(repays, null));
        check(RepaymentBillOperate.submit(repays, null));
        check(RepaymentBillOperate.audit(repays, null));
        // The repayment write-back runs after the audit and before the second print, so the
        // printout reflects it.
        LoanWriteBackHelper.writeBack(loanId, LoanWBTypeEnum.REPAYMENT);
        print("After the repayment of " + repayAmount + " on " + fmt(repayDate), loanId);
    }

    /**
     * Reloads the loan by id instead of using the in-memory object, so the output shows what was
     * stored after the write-backs. It prints the loan header, each repayment-plan row, each
     * interest-plan row and the referenced contract.
     */
    private static void print(String title, Long loanId) {
        DynamicObject loan = LoanBillRepository.loadSingle(loanId);
        System.out.printf("%n== %s ==%n", title);
        System.out.printf("Loan %s: drawn %s, repaid %s, unrepaid %s, draw state %s, interest to pay %s%n",
                loan.getString("billno"), loan.getBigDecimal("drawamount"), loan.getBigDecimal("repayamount"),
                loan.getBigDecimal("notrepayamount"), loan.getString("drawtype"), loan.getBigDecimal("calculaterateamount"));
        System.out.println("Repayment plan (date, principal, repaid, unrepaid, state):");
        for (DynamicObject r : loan.getDynamicObjectCollection("repayplan_entry")) {
            System.out.printf("  %d  %s  %10s  %10s  %10s  %s%n", r.getInt("seq"), fmt(r.getDate("exrepaymentdate")),
                    r.getBigDecimal("exdrawamount"), r.getBigDecimal("erepayamount"),
                    r.getBigDecimal("enotrepayamount"), r.getString("repaystate"));
        }
        System.out.println("Interest plan (date, from, to, interest, state):");
        for (DynamicObject r : loan.getDynamicObjectCollection("interest_entry")) {
            System.out.printf("  %d  %s  %s  %s  %10s  %s%n", r.getInt("seq"), fmt(r.getDate("interesdate")),
                    fmt(r.getDate("intstartdate")), fmt(r.getDate("intenddate")),
                    r.getBigDecimal("interestcalamount"), r.getString("intstate"));
        }
        // The contract is reached through the loan's reference, not through the local contract
        // variable in main.
        DynamicObject c = loan.getDynamicObject("loancontractbill");
        System.out.printf("Contract %s: amount %s, drawn %s, undrawn %s, repaid %s, unrepaid %s, interest unpaid %s, status %s%n",
                c.getString("billno"), c.getBigDecimal("amount"), c.getBigDecimal("drawamount"),
                c.getBigDecimal("notdrawamount"), c.getBigDecimal("repayamount"), c.getBigDecimal("notrepayamount"),
                c.getBigDecimal("notpayinterestamount"), c.getString("contractstatus"));
    }

    /**
     * Turns a null or unsuccessful result into an IllegalStateException carrying the result's
     * message, or "no result" when there is none. This aborts main at that step.
     */
    private static void check(OperationResult result) {
        if (result == null || !result.isSuccess()) {
            throw new IllegalStateException(result == null ? "no result" : result.getMessage());
        }
    }

    /**
     * A new formatter is created on each call because SimpleDateFormat is not thread-safe. It
     * parses in the default time zone, giving midnight, and throws ParseException for text that
     * does not start with a yyyy-MM-dd date.
     */
    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * A null date prints as "-", so plan rows with empty dates still print.
     */
    private static String fmt(Date date) {
        return date == null ? "-" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
