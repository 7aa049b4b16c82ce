/*
 * Rebuilds the rate adjustment list of free-rate loan bills through RateAdjustHelper, one bill at
 * a time.
 */
package kd.tmc.cfm.common.service.writeback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.RateAdjustHelper;

/**
 * @Description 借款单按支付0更新利率调整
 **/
public class LoanBillRateAdjustFreeRateWriteService extends AbstractLoanBillWriteService {
    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        logger.info("协议利率支持0利率调整, param: {}", param);
        RateAdjustHelper.updateRateAdjustList(loanBill);
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        // Contract updates are excluded, so only write-backs from other sources reach free-rate
        // bills.
        return LoanWBTypeEnum.UPDATECONTRACT != param.getLoanWBType() && this.isFreeRate(loanBill);
    }
}
