/*
 * Sets each loan bill's draw state from its repaid and outstanding amounts, then closes or reopens
 * its contract. Contract ids are taken from the bills' source bill ids. The open loan bills of
 * each of those contracts are loaded once for the batch. For each bill the state is drawn, part
 * paid, all repaid or closed out. A contract closes only when this bill is closed out, no other
 * open bill remains, the contract is fully repaid and it is not a cycle loan. A closed contract
 * that fails that test goes back to executing.
 */
package kd.tmc.cfm.common.service.writeback;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 借款单状态保存、审核、结息，放款，还款反写服务
 **/
public class LoanBillStatusWriteService extends AbstractLoanBillWriteService {

    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        // Contract ids come from sourcebillid, while the contract object itself comes from
        // getContractBill.
        List<Long> contractIds = getBillIds(loanBills, "sourcebillid");
        // 合同下未结清借款单
        Map<Long, Set<Long>> contractMap = LoanBillRepository
                .queryNotCloseLoanBillIds(new HashSet<>(contractIds));

        for (DynamicObject loanBill : loanBills) {
            this.updateContract(loanBill, contractMap);
        }
    }

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        this.doWrite(Collections.singletonList(loanBill), param);
    }

    private void updateContract(DynamicObject loanBill, Map<Long, Set<Long>> contractMap) {
        DynamicObject contractBill = this.getContractBill(loanBill);
        BigDecimal repayAmount = loanBill.getBigDecimal("repayamount");
        BigDecimal notRepayAmount = loanBill.getBigDecimal("notrepayamount");

        //提款单提款状态
        DrawTypeEnum drawType = DrawTypeEnum.PARTPAYMENT;

        // A free-rate bill has no final interest to wait for, so clearing it closes it out with
        // today's date.
        if(this.isFreeRate(loanBill) && notRepayAmount.compareTo(BigDecimal.ZERO) == 0){
            //当提款单的计结息方式为“支付0”,还清提款单时,提款状态直接为全部结清
            drawType = DrawTypeEnum.CLOSEOUT;
            loanBill.set("closeoffdate", DateUtils.getCurrentDate());
        }else{
            Date lastRepayDate = loanBill.getDate("lastrepaydate");
            Date lastPayInstDate =loanBill.getDate("lastpayinstdate");

            // 最后一笔还款日，是否支付了最后一次利息
            boolean isPayLastInst = false;
            // 结息日
            Date endInstDate = loanBill.getDate("endinstdate");
            // The last interest counts as paid when the day after endinstdate is on or after the
            // last repayment. Example: endinstdate one day before the repayment gives a next day
            // equal to it, which is true; LoanBillRepayBillWriteService sets exactly that date.
            if (EmptyUtil.isNoEmpty(lastRepayDate) && EmptyUtil.isNoEmpty(endInstDate)
                    && DateUtils.getNextDay(endInstDate, 1).compareTo(lastRepayDate) >= 0) {
                isPayLastInst = true;
            }

            loanBill.set("closeoffdate", null); //未结清时关闭日期置空
            // With nothing repaid the bill is only drawn; a partly repaid bill keeps the default
            // PARTPAYMENT.
            if(repayAmount.compareTo(BigDecimal.ZERO) == 0){
                drawType = DrawTypeEnum.DRAWED;   //已放款
            }else if (!isPayLastInst && notRepayAmount.compareTo(BigDecimal.ZERO) == 0) {
                drawType = DrawTypeEnum.ALLPAYMENT;   //全部还清, 未还最后一次利息
            }else if (isPayLastInst && notRepayAmount.compareTo(BigDecimal.ZERO) == 0) {
                drawType = DrawTypeEnum.CLOSEOUT;    //全部结清, 已全部还款且已还最后一次利息
                // The close-off date is the last interest payment date, not the repayment date.
                loanBill.set("closeoffdate", lastPayInstDate);
                // 还清后删除利息计划中未结息的计划
                this.updateIntPlans(loanBill);
            }
        }

        logger.info("loanBillId: {}, drawType: {}", loanBill.getPkValue(), drawType.getValue());
        loanBill.set("drawtype", drawType.getValue());

        // 借款单提款状态变更，更新借款合同状态
        // 借款合同含未结清借款单,合同不关闭
        BigDecimal contractRepayAmount = contractBill.getBigDecimal("repayamount");
        BigDecimal contractLoanAmt  = contractBill.getBigDecimal("amount");
        Set<Long> loanBillIds = contractMap.get(contractBill.getLong("id"));
        // The contract counts as having no open bills when the query found none or found only this
        // bill, whose state is being set right now.
        boolean isAllCloseLoanBill = EmptyUtil.isEmpty(loanBillIds) ||
                loanBillIds.stream().allMatch(l -> l.equals(loanBill.getLong("id")) );
        // All four conditions must hold; a cycle loan contract is never closed here.
        if (isAllCloseLoanBill && contractRepayAmount.compareTo(contractLoanAmt) == 0
                && DrawTypeEnum.CLOSEOUT.getValue().equals(drawType.getValue())
                && !contractBill.getBoolean("iscycleloan")) {
            contractBill.set("contractstatus", LoanContractStatusEnum.CLOSED.getValue());
            contractBill.set("closeoffdate",loanBill.get("closeoffdate"));
        } else if (LoanContractStatusEnum.CLOSED.getValue().equals(contractBill.getString("contractstatus"))) {
            // 若，借款合同存在未结清借款单，提款状态改变所属借款合同状态从关闭->执行中,支持借款合同重启
            contractBill.set("contractstatus", LoanContractStatusEnum.EXECUTING.getValue());
            contractBill.set("closeoffdate", null);
        }
    }

    /**
     * 删除未结息数据
     */
    private void updateIntPlans(DynamicObject loanBill){
        DynamicObjectCollection intPlans = loanBill.getDynamicObjectCollection("interest_entry");
        // Removing from the end keeps the indices still to be visited unchanged; rows with
        // intstate 0 are dropped.
        for (int i = intPlans.size() - 1; i >= 0; i--) {
            DynamicObject intPlan = intPlans.get(i);
            if(intPlan.getInt("intstate") == 0){
                intPlans.remove(i);
            }
        }
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        // Runs on a re-save or for write-backs that touch repayment or interest amounts.
        return param.isReSaveLoan() || LoanWBTypeEnum.isWriteRepayAndIntAmt(param.getLoanWBType()) ;
    }
}
