/*
 * Sets each loan bill's last accrual end date from the accrual bills that exist now, after one is
 * saved or deleted. The latest accrual end date per bill is loaded once for the batch, and each
 * bill is updated in turn. Outside red write-off, the field takes that date, or the bill's initial
 * accrual end date when none exists. In the red write-off case, the inherited setEndPreInstDate
 * decides the value.
 */
package kd.tmc.cfm.common.service.writeback;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanBillIntBillInfo;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.repository.bean.LoanBillPreIntEndDate;

/**
 * @Description 借款单更新上一预提日写单服务
 **/
public class LoanBillPreIntBillWriteService extends AbstractLoanBillWriteService{
    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        logger.info("利息预提单保存和删除反写提款单上一预提结息日, param:{}", param);
        // One lookup covers the whole batch; the result is keyed by loan bill id.
        Map<Long, LoanBillPreIntEndDate> preInstEndDateMap = this.getLoanBillLastPreInstEndDate(loanBills);
        for (DynamicObject loanBill : loanBills) {
            LoanBillPreIntEndDate preIntEndDate = preInstEndDateMap.get(loanBill.getLong("id"));
            this.setLastPreEndDate(loanBill, preIntEndDate);
        }
    }

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        this.doWrite(Collections.singletonList(loanBill), param);
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        // Runs on a re-save of the loan bill or when the write-back comes from an accrual bill.
        return param.isReSaveLoan() || LoanWBTypeEnum.PREINTEREST == param.getLoanWBType();
    }

    /**
     * Outside red write-off, a null accrual end date means no accrual remains, so the bill falls
     * back to its initial value. Under red write-off, the accrual end date and the interest bill's
     * end interest date go to setEndPreInstDate; that second date is null when no interest bill is
     * attached.
     */
    protected void setLastPreEndDate(DynamicObject loanBill, LoanBillPreIntEndDate preIntBean){
        Date preInstEndDate = preIntBean.getPreInstEndDate();
        Date initEndPreInstDate = loanBill.getDate("initendpreinstdate");
        if(!preIntBean.isRedWriteOffParam()){
            Date lastPreIntDate = Optional.ofNullable(preInstEndDate).orElse(initEndPreInstDate);
            loanBill.set("endpreinstdate",lastPreIntDate);
            return;
        }

        LoanBillIntBillInfo intBillInfo = preIntBean.getIntBillInfo();
        Date instEndDate  = intBillInfo != null ? intBillInfo.getEndIntDate() : null;
        setEndPreInstDate(loanBill, preInstEndDate, instEndDate);
    }

}
