/*
 * Replaces a bill's rate reset entry with one zero-rate row from startintdate. It uses
 * CfmRateAdjustHelper.addRateRow, so seq numbering and day truncation match the floating-rate
 * rows.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 协议利率(支付0)利率重置列表
 */
public class RateAdjustHelper {

    /**
     * 重建支付0借款单的利率重置列表：自起息日起一行0利率
     *
     * @param loanBill 借款单
     */
    public static void updateRateAdjustList(DynamicObject loanBill) {
        DynamicObjectCollection rateRows = loanBill.getDynamicObjectCollection("rateadjust_entry");
        // Cleared first so earlier rows, floating ones included, never survive beside the zero
        // row.
        rateRows.clear();
        CfmRateAdjustHelper.addRateRow(rateRows, loanBill.getDate("startintdate"), BigDecimal.ZERO, BigDecimal.ZERO);
    }
}
