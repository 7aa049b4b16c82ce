/*
 * Carries a loan write-back request: either a list of ids or a single id, optionally already
 * loaded bills, the write-back type, and flags for bonds, re-saving and the call's source. Each
 * build overload fills only one of the two id fields. All flags start false, and each setter
 * returns this. The loaded bills are transient and left out of toString.
 */
package kd.tmc.cfm.common.bean;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;

/**
 * 借款单反写参数
 */
public class LoanWriteParam implements Serializable {
    /**
     * 借款单id集合
     */
    private List<Long> loanBillIds;
    /**
     * 借款单id
     */
    private Long loanBillId;
    /**
     * 已加载的借款单（优先于id使用）
     */
    private transient List<DynamicObject> loanBills;
    /**
     * 是否债券发行借款单
     */
    private boolean bond = false;
    /**
     * 反写类型
     */
    private LoanWBTypeEnum loanWBType;
    /**
     * 是否重新保存借款单
     */
    private boolean reSaveLoan = false;
    /**
     * 是否来自集成
     */
    private boolean fromIsc = false;
    /**
     * 是否来自调度任务
     */
    private boolean fromSch = false;

    /**
     * Keeps the id list and the write type; loanBillId stays null.
     */
    public static LoanWriteParam build(List<Long> loanBillIds, LoanWBTypeEnum loanWBType) {
        LoanWriteParam param = new LoanWriteParam();
        param.loanBillIds = loanBillIds;
        param.loanWBType = loanWBType;
        return param;
    }

    /**
     * Keeps the single id and the write type; loanBillIds stays null.
     */
    public static LoanWriteParam build(Long loanBillId, LoanWBTypeEnum loanWBType) {
        LoanWriteParam param = new LoanWriteParam();
        param.loanBillId = loanBillId;
        param.loanWBType = loanWBType;
        return param;
    }

    /**
     * Null until setLoanBills is called. build never fills it.
     */
    public List<DynamicObject> getLoanBills() {
        return loanBills;
    }

    public LoanWriteParam setLoanBills(List<DynamicObject> loanBills) {
        this.loanBills = loanBills;
        return this;
    }

    public List<Long> getLoanBillIds() {
        return loanBillIds;
    }

    public Long getLoanBillId() {
        return loanBillId;
    }

    public boolean isBond() {
        return bond;
    }

    public LoanWriteParam setBond(boolean bond) {
        this.bond = bond;
        return this;
    }

    public LoanWBTypeEnum getLoanWBType() {
        return loanWBType;
    }

    public boolean isReSaveLoan() {
        return reSaveLoan;
    }

    /**
     * Returns this, so the flag can be chained after build.
     */
    public LoanWriteParam setReSaveLoan(boolean reSaveLoan) {
        this.reSaveLoan = reSaveLoan;
        return this;
    }

    public LoanWriteParam setFromIsc(boolean fromIsc) {
        this.fromIsc = fromIsc;
        return this;
    }

    public boolean isFromSch() {
        return fromSch;
    }

    public LoanWriteParam setFromSch(boolean fromSch) {
        this.fromSch = fromSch;
        return this;
    }

    @Override
    public String toString() {
        // Prints both id fields, one of which is null when the object comes from build. The loaded
        // bills are not printed.
        return "LoanWriteParam{loanBillIds=" + loanBillIds + ", loanBillId=" + loanBillId
                + ", bond=" + bond + ", loanWBType=" + loanWBType + ", reSaveLoan=" + reSaveLoan
                + ", fromIsc=" + fromIsc + ", fromSch=" + fromSch + '}';
    }
}
