/*
 * Writes loan bill results back to their loan contracts in two phases. First, the contract amount
 * totals and status are recomputed once per contract. Then each loan bill marks a matching
 * drawdown plan row, or the plan is rebuilt from the contract's loan bills. The contract objects
 * are changed in memory only; nothing here saves them. doFiter limits this service to the
 * UPDATECONTRACT and UPDATEAMOUNT write-back types.
 */
package kd.tmc.cfm.common.service.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.repository.LoanContractBillRepository;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 贷款单反写合同金额、提款计划
 */
public class LoanBillContractWriteService extends AbstractLoanBillWriteService {

    /**
     * @param loanBills 贷款单
     * @param param       业务参数
     */
    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        // 先更新合同金额
        Map<Long, List<DynamicObject>> loanBillMap = loanBills.stream().collect(Collectors.groupingBy(d -> d.getLong("loancontractbill.id")));
        List<DynamicObject> contractBills = new ArrayList<>(loanBillMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : loanBillMap.entrySet()) {
            contractBills.add(entry.getValue().get(0).getDynamicObject("loancontractbill"));
        }
        batchWriteBackContractBill(contractBills);
        // 再更新提款计划
        Map<Long, DynamicObject> contractBillMap = contractBills.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        for (Map.Entry<Long, List<DynamicObject>> entry : loanBillMap.entrySet()) {
            DynamicObject contractBill = contractBillMap.get(entry.getKey());
            for (DynamicObject loanBill : entry.getValue()) {
                writerContractDrawPlan(contractBill, loanBill);
            }
        }
    }

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        logger.info("反写合同金额和还款计划, param:{}", param);
        doWrite(Collections.singletonList(loanBill), param);
    }


    /**
     * 批量更新贷款合同的已提款金额、未提款金额、未付息金额、未还本金金额及合同状态
     */
    private void batchWriteBackContractBill(Collection<DynamicObject> contractBills) {
        // The totals come from the repository and are keyed by contract id. A contract is set to
        // EXECUTING when its drawn amount is above zero, and to REGISTERED otherwise. For example,
        // a drawn total of 0 gives REGISTERED.
        if (EmptyUtil.isEmpty(contractBills)) return;

        Map<Long, DynamicObject> contractBillMap = contractBills.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        Map<Long, ContractBillAmountSumDTO> contractMap = LoanContractBillRepository.getContractBillAmountSum(contractBillMap, null);
        for (DynamicObject contractBill : contractBills) {
            long contractId = contractBill.getLong("id");
            ContractBillAmountSumDTO sumDTO = contractMap.get(contractId);
            contractBill.set("drawamount", sumDTO.getDrawedAmt());
            contractBill.set("notdrawamount", sumDTO.getUnDrawAmt());
            contractBill.set("notpayinterestamount", sumDTO.getCalIntAmt());
            contractBill.set("notrepayamount", sumDTO.getNotRepayAmt());
            if (sumDTO.getDrawedAmt().compareTo(BigDecimal.ZERO) > 0) {
                contractBill.set("contractstatus", LoanContractStatusEnum.EXECUTING.getValue());
            } else {
                contractBill.set("contractstatus", LoanContractStatusEnum.REGISTERED.getValue());
            }
        }

    }

    private void writerContractDrawPlan(DynamicObject contractBill, DynamicObject loanBill) {
        // 有提款计划才更新
        DynamicObjectCollection drawPlanEntry = contractBill.getDynamicObjectCollection("drawdownplan_entry");
        if (drawPlanEntry.isEmpty()) {
            return;
        }
        // 提款状态：1 已执行，0 未执行
        String drawState = ConfirmStatusEnum.isYetconfirm(loanBill.getString("confirmstatus")) ? "1" : "0";
        Date bizDate = loanBill.getDate("bizdate");
        BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
        boolean isUpdate = false;
        for (DynamicObject drawPlan : drawPlanEntry) {
            // 提款日和提款金额，与提款计划表条件匹配，则更新提款状态
            if ((bizDate.compareTo(drawPlan.getDate("e_plandrawdate")) == 0)
                    && (drawAmount.compareTo(drawPlan.getBigDecimal("e_plandrawamt")) == 0)) {
                drawPlan.set("e_drawstate", drawState);
                drawPlan.set("e_drawacctbank", DataSourceEnum.isInvest(loanBill.getString("datasource")) ? loanBill.get("loaneracctbank") : loanBill.get("accountbank"));
                isUpdate = true;
                break;
            }
        }
        // 匹配不到对应的提款计划，生成现提款计划
        if (!isUpdate) {
            generateDrawPlan(contractBill);
        }
    }

    /**
     * Rebuilds the plan: it keeps only the unexecuted ("0") rows, appends an executed row for each
     * loan bill the repository returns for the contract, then sorts by planned date and renumbers
     * seq from 1. For example, an unexecuted row on day 20 plus loans on days 5 and 10 gives rows
     * on days 5, 10 and 20 with seq 1, 2 and 3.
     */
    private void generateDrawPlan(DynamicObject contractBill) {
        DynamicObjectCollection drawPlanEntry = contractBill.getDynamicObjectCollection("drawdownplan_entry");
        int seq = 1;
        getUnExecutedPlanEntry(drawPlanEntry, seq);
        seq = drawPlanEntry.size() + 1;
        DynamicObject[] loanBills = LoanBillRepository.getLoanBillByContractId(contractBill.getLong("id"));
        for (DynamicObject loanObj : loanBills) {
            createDrawPlanEntry(drawPlanEntry.addNew(), loanObj, seq++);
        }
        // 按照提款日期重新排序
        drawPlanEntry.sort(Comparator.comparing(o -> o.getDate("e_plandrawdate")));
        for (int i = 0; i <= drawPlanEntry.size() - 1; i++) {
            drawPlanEntry.get(i).set("seq", i + 1);
        }
    }


    /**
     * Filters in place. Matching rows are collected into a fresh collection, the original is
     * cleared and refilled, so the caller's collection object stays the same.
     */
    private DynamicObjectCollection getUnExecutedPlanEntry(DynamicObjectCollection drawPlanEntry, int seq) {
        DynamicObjectCollection newPlanEntry = TmcDataServiceHelper.newDynamicObject("cfm_loancontractbill")
                .getDynamicObjectCollection("drawdownplan_entry");
        for (DynamicObject drawPlan : drawPlanEntry) {
            if ("0".equals(drawPlan.getString("e_drawstate"))) {
                newPlanEntry.add(drawPlan);
                seq += 1;
            }
        }
        drawPlanEntry.clear();
        drawPlanEntry.addAll(newPlanEntry);
        return drawPlanEntry;
    }


    /**
     * Each generated row is marked executed. It is stamped with the current user and time, and
     * with the drawing account bank chosen the same way as when a plan row is matched.
     */
    private static void createDrawPlanEntry(DynamicObject planEntry, DynamicObject loanBill, int seq) {
        planEntry.set("seq", seq);
        planEntry.set("e_plandrawdate", loanBill.getDate("bizdate"));
        planEntry.set("e_plandrawamt", loanBill.getBigDecimal("drawamount"));
        planEntry.set("e_drawstate", "1");
        planEntry.set("e_drawacctbank", DataSourceEnum.isInvest(loanBill.getString("datasource")) ? loanBill.get("loaneracctbank") : loanBill.get("accountbank"));
        planEntry.set("e_drawmodifier", RequestContext.get().getCurrUserId());
        planEntry.set("e_drawmodifytime", DateUtils.getCurrentTime());
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        LoanWBTypeEnum loanWBType = param.getLoanWBType();
        return LoanWBTypeEnum.UPDATECONTRACT == loanWBType || LoanWBTypeEnum.UPDATEAMOUNT == loanWBType;
    }
}
