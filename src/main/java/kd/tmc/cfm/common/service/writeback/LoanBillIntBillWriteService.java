/*
 * Writes interest results back to loan bills and their contracts. For each loan bill, values from
 * its latest interest bill are copied onto the bill: paid interest, the interest end date and the
 * last payment date. When red write-off is enabled for the bill's org, endpreinstdate is also
 * recomputed. Each contract's payinterestamount is set to the converted amount paid across that
 * contract, or zero when the repository returns nothing for it. All lookups are done in batches
 * before the per-bill loop.
 */
package kd.tmc.cfm.common.service.writeback;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.bean.LoanBillIntBillInfo;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.repository.bean.BillAmountDTO;
import kd.tmc.cfm.common.repository.bean.LoanBillPreIntEndDate;

/**
 * 计息、付息、合同结息日
 */
public class LoanBillIntBillWriteService extends AbstractLoanBillWriteService {

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        logger.info("付息单确认、取消确认, param:{}", param);
        doWrite(Collections.singletonList(loanBill), param);
    }

    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        Map<Long, LoanBillPreIntEndDate> loanBillPreInstEndDateMap = getLoanBillLastPreInstEndDate(loanBills);
        Map<Long, BillAmountDTO> payedIntAmtMap = getContactPayedIntAmtMap(loanBills);
        for (DynamicObject loanBill : loanBills) {
            interestBillDo(loanBill, loanBillPreInstEndDateMap.get(loanBill.getLong("id")));
            DynamicObject contractBill = getContractBill(loanBill);
            // 合同已付利息
            BillAmountDTO payedIntAmt = payedIntAmtMap.get(contractBill.getLong("id"));
            // Bills that share a contract each write the same per-contract total, so the repeated
            // sets agree.
            contractBill.set("payinterestamount", payedIntAmt != null ? payedIntAmt.getConvertAmount() : BigDecimal.ZERO);
        }
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        // Runs whenever the loan is re-saved, or when the write-back type is one that writes
        // interest amounts.
        return param.isReSaveLoan() || LoanWBTypeEnum.isWriteIntAmt(param.getLoanWBType());
    }


    /**
     * 按合同获取已付息金额
     */
    private Map<Long, BillAmountDTO> getContactPayedIntAmtMap(List<DynamicObject> loanBills) {
        List<Long> contractIds = getBillIds(loanBills, "loancontractbill.id");
        return InterestBillRepository.getInterestAmountByContractIds(contractIds);
    }

    /**
     * preIntEndDate is never null here, because getLoanBillLastPreInstEndDate creates a holder for
     * every bill. Without interest bill info the bill's interest fields are left unchanged, and
     * endIntDate stays null.
     */
    private void interestBillDo(DynamicObject loanBill, LoanBillPreIntEndDate preIntEndDate) {
        LoanBillIntBillInfo intBillInfo = preIntEndDate.getIntBillInfo();
        Date endIntDate = null;
        if (intBillInfo != null) {
            loanBill.set("payinterestamount", intBillInfo.getPayedIntAmount());
            endIntDate = intBillInfo.getEndIntDate();
            loanBill.set("endinstdate", endIntDate);
            loanBill.set("lastpayinstdate", intBillInfo.getLastPayIntDate());
        }
        if (preIntEndDate.isRedWriteOffParam()) {
            // With endIntDate null, setEndPreInstDate uses the pre-interest date alone, or falls
            // back to initendpreinstdate when that is null too.
            setEndPreInstDate(loanBill, preIntEndDate.getPreInstEndDate(), endIntDate);
        }
    }
}
