/*
 * Extends the expiry of no-fixed-term loan bills to one year after the latest of their interest
 * start date, last repayment date and last interest payment date. The last repayment and interest
 * dates for the whole batch are loaded in two queries before the loop. For each bill, the term is
 * recomputed from the original interest start date to that new expiry. Some bills still have
 * unpaid repayment plan rows. If only one such row is left, or the repayment way matches one of
 * two specific ways, the last of those rows gets the new expiry as its expected repayment date.
 */
package kd.tmc.cfm.common.service.writeback;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.RepayStateEnum;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 借款单无固定期限反写服务
 **/
public class LoanBillNoFixedTermWriteService extends AbstractLoanBillWriteService {


    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        // Both date maps are keyed by loan bill id and loaded once for the batch; a bill missing
        // from a map just keeps the earlier date.
        List<Long> loanBillIds = getBillIds(loanBills);
        Map<Long,Date> lastPayinstDateMap = InterestBillRepository.queryLastPayinstDate(loanBillIds);
        Map<Long,Date> lastRepayDateMap = RepaymentBillRepository.queryLastRepayDate(loanBillIds);

        for(DynamicObject loanBill : loanBills){
            long loanBillId = loanBill.getLong("id");

            Date compareStartIntDate = loanBill.getDate("startintdate");
            // Each step keeps the later date, so the base becomes the latest of the start, last
            // repayment and last interest payment dates.
            compareStartIntDate = this.getMaxDate(compareStartIntDate, lastRepayDateMap.get(loanBillId));
            compareStartIntDate = this.getMaxDate(compareStartIntDate, lastPayinstDateMap.get(loanBillId));

            Date newEndDate = DateUtils.getNextYear(compareStartIntDate,1);
            // The term is measured from the unchanged interest start date, not from the base date,
            // so it grows by the gap between them plus one year.
            String termYmd = TermHelper.getTerm_ymd(loanBill.getDate("startintdate"),newEndDate);

            loanBill.set("expiredate", newEndDate);
            loanBill.set("term", termYmd);

            String repaymentWay = loanBill.getString("repaymentway");
            DynamicObjectCollection repayPlanEntryDC = loanBill.getDynamicObjectCollection("repayplan_entry");
            List<DynamicObject> repayPlans = repayPlanEntryDC.stream()
                    .filter(d->RepayStateEnum.isUnpay(d.getString("repaystate")))
                    .collect(Collectors.toList());
            // Bills with no unpaid plan rows keep their repayment plan as it is; only expiry and
            // term change.
            if(!EmptyUtil.isNoEmpty(repayPlans)) continue;
            if(repayPlans.size() == 1 || RepaymentWayEnum.isBqhbdqhx(repaymentWay) || RepaymentWayEnum.isBqhblsbq(repaymentWay)){
                Date repayPlanLastDate = loanBill.getDate("expiredate");
                // Only the last unpaid row is moved; earlier unpaid rows keep their dates.
                repayPlans.get(repayPlans.size()-1).set("exrepaymentdate", repayPlanLastDate);
            }

        }
    }

    /**
     * Returns lastDate only when it is non-null and strictly later; a null lastDate or an equal
     * date keeps bizDate.
     */
    private Date getMaxDate(Date bizDate, Date lastDate) {
        return null != lastDate && lastDate.after(bizDate) ? lastDate : bizDate;
    }

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        doWrite(Collections.singletonList(loanBill), param);
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        // Only no-fixed-term bills apply: on a re-save always, otherwise only for repayment or
        // interest write types.
        if(param.isReSaveLoan()){
            return loanBill.getBoolean("isnofixedterm");
        }else{
            return LoanWBTypeEnum.isWriteRepayAndIntAmt(param.getLoanWBType()) && loanBill.getBoolean("isnofixedterm");
        }
    }
}
