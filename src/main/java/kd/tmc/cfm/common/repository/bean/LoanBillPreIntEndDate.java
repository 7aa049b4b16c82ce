/*
 * Bundles what is needed to handle a loan bill's expected interest end date: the red write-off and
 * automatic red write-off parameter switches, the date itself, and the related interest bill info.
 * Both switches start off and the date starts null. The info starts as a new LoanBillIntBillInfo,
 * so getIntBillInfo returns an object unless null is stored.
 */
package kd.tmc.cfm.common.repository.bean;

import java.util.Date;

import kd.tmc.cfm.common.bean.LoanBillIntBillInfo;

public class LoanBillPreIntEndDate {
    /**
     * 是否启用参数：自动红冲
     */
    private boolean isAutoRedWriteOffParam = false;
    /**
     * 是否启用参数：红冲
     */
    private boolean isRedWriteOffParam = false;
    /**
     * 预计利息终止日期
     */
    private Date preInstEndDate = null;
    /**
     * 「预计利息终止日期」相关计息单
     */
    private LoanBillIntBillInfo intBillInfo = new LoanBillIntBillInfo();

    public boolean isAutoRedWriteOffParam() {
        return isAutoRedWriteOffParam;
    }

    /**
     * The boolean setters drop the "is" prefix but write the is-prefixed fields.
     */
    public LoanBillPreIntEndDate setAutoRedWriteOffParam(boolean autoRedWriteOffParam) {
        isAutoRedWriteOffParam = autoRedWriteOffParam;
        return this;
    }

    public boolean isRedWriteOffParam() {
        return isRedWriteOffParam;
    }

    public LoanBillPreIntEndDate setRedWriteOffParam(boolean redWriteOffParam) {
        isRedWriteOffParam = redWriteOffParam;
        return this;
    }

    public Date getPreInstEndDate() {
        return preInstEndDate;
    }

    public LoanBillPreIntEndDate setPreInstEndDate(Date preInstEndDate) {
        this.preInstEndDate = preInstEndDate;
        return this;
    }

    public LoanBillIntBillInfo getIntBillInfo() {
        return intBillInfo;
    }

    /**
     * Replaces the default info object; passing null makes getIntBillInfo return null.
     */
    public LoanBillPreIntEndDate setIntBillInfo(LoanBillIntBillInfo intBillInfo) {
        this.intBillInfo = intBillInfo;
        return this;
    }
}
