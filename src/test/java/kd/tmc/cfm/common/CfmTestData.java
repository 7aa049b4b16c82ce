package kd.tmc.cfm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the in-memory store with the master data most jobs start from: an org, a currency, a loan
 * contract and a loan bill of that contract, audited and confirmed, all through the platform's calls.
 */
public final class CfmTestData {

    private CfmTestData() {
    }

    public static Date date(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (ParseException e) {
            throw new IllegalArgumentException(yyyyMMdd, e);
        }
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Sets the given key/value pairs on the object and returns it. */
    public static DynamicObject set(DynamicObject obj, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /** Saves a new object of the entity holding the given key/value pairs. */
    public static DynamicObject save(String entity, Object... keyValues) {
        return save(set(new DynamicObject(entity), keyValues));
    }

    /** Amounts compare by value, whatever their scale. */
    public static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> "expected " + expected + " but was " + actual);
    }

    public static DynamicObject org() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", "org");
        return save(org);
    }

    public static DynamicObject currency(int precision) {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("number", "CNY");
        currency.set("amtprecision", precision);
        return save(currency);
    }

    /** An audited, confirmed loan contract of the given amount, in a currency of precision 2. */
    public static DynamicObject contract(String amount) {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("cfm_loancontractbill");
        contract.set("billno", "HT-1");
        contract.set("org", org());
        contract.set("currency", currency(2));
        contract.set("amount", new BigDecimal(amount));
        contract.set("datasource", "cfm");
        contract.set("billstatus", "C");
        contract.set("confirmstatus", "yetconfirm");
        contract.set("contractstatus", "C");
        return save(contract);
    }

    /**
     * An audited, confirmed loan bill of the contract: draw amount, fixed annual rate (percent),
     * start-interest date (also the biz date), expiry date and repayment way code.
     */
    public static DynamicObject loanBill(DynamicObject contract, String drawAmount, String rate,
                                         String start, String expire, String repaymentWay) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cfm_loanbill");
        bill.set("billno", "FK-1");
        bill.set("org", contract.get("org"));
        bill.set("currency", contract.get("currency"));
        bill.set("loancontractbill", contract);
        bill.set("datasource", "cfm");
        bill.set("drawamount", new BigDecimal(drawAmount));
        bill.set("convertdrawamt", new BigDecimal(drawAmount));
        bill.set("notrepayamount", new BigDecimal(drawAmount));
        bill.set("convertrate", BigDecimal.ONE);
        bill.set("startloanrate", new BigDecimal(rate));
        bill.set("loanrate", new BigDecimal(rate));
        bill.set("basis", "365");
        bill.set("bizdate", date(start));
        bill.set("startintdate", date(start));
        bill.set("expiredate", date(expire));
        bill.set("repaymentway", repaymentWay);
        bill.set("drawtype", "drawed");
        bill.set("billstatus", "C");
        bill.set("confirmstatus", "yetconfirm");
        return save(bill);
    }
}
