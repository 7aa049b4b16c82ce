/*
 * Reads loan contracts from "cfm_loancontractbill" and builds per-contract amount summaries from
 * the related loan bills. The main path loads each contract's amount and cycle-loan flag, then
 * reads draw, repay, not-repaid and interest sums grouped by contract from
 * LoanBillRepository.queryLoanBillAmountSumByContractIds. From these it derives the undrawn
 * amount, and the getContractBillAmountSum overload that takes a Map closes that grouped DataSet
 * when done. Contracts with no matching bills still get a summary.
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.repository.bean.ContractBillAmountSumDTO;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 贷款合同数据库操作
 */
public class LoanContractBillRepository {

    public static Map<Long, DynamicObject> getContractBillByIds(List<Long> contractIds, String selectFields){
        // Adds id when no exact comma-split token equals "id", since the result map is keyed on
        // it. Duplicate ids would make toMap throw.
        if(Arrays.stream(selectFields.split(",")).noneMatch(s -> s.equals("id"))){
            selectFields = "id,"+selectFields;
        }
        DynamicObjectCollection contractBills = QueryServiceHelper.query("cfm_loancontractbill",
                selectFields,
                new QFilter("id", "in", contractIds).toArray());
        return contractBills.stream().collect(Collectors.toMap(c -> c.getLong("id"), c -> c));
    }

    public static DynamicObjectCollection queryByFilter(QFilter qFilter, String selectFields){
        return QueryServiceHelper.query("cfm_loancontractbill",
                selectFields,
                qFilter.toArray());
    }

    public static Map<Long, DynamicObject> loadContractBillByIds(Collection<Long> contractIds, String selectFields){
        // The helper returns the loaded objects keyed by id.
        return TmcDataServiceHelper.loadDataAndMapById("cfm_loancontractbill", selectFields, contractIds);
    }

    public static Map<Long, ContractBillAmountSumDTO> getContractBillAmountSum(Map<Long, DynamicObject> contractBillMap, QFilter filter){
        Map<Long, ContractBillAmountSumDTO> map = new HashMap<>(contractBillMap.size());
        // A non-null filter replaces the default audited-and-confirmed bill condition.
        DataSet dsAmount = LoanBillRepository.queryLoanBillAmountSumByContractIds(contractBillMap.keySet(), filter);
        try{
            for (Row row : dsAmount) {
                Long contractId = row.getLong("loancontractbill");
                ContractBillAmountSumDTO dto = new ContractBillAmountSumDTO(contractId);
                BigDecimal drawAmount = row.getBigDecimal("drawamount");
                BigDecimal repayAmount = row.getBigDecimal("repayamount");
                // The grouped rows are limited to this map's keys, so the lookup finds a contract
                // for every row.
                DynamicObject contractBill = contractBillMap.get(contractId);
                BigDecimal contractAmount = contractBill.getBigDecimal("amount");
                // 合同金额-已提款金额，循环贷款再加已还款金额
                BigDecimal unDrawAmount = contractAmount.subtract(drawAmount);
                // Cycle loans free up repaid principal again. With amount 1000, drawn 800 and
                // repaid 300, undrawn is 200, or 500 for a cycle loan.
                if(contractBill.getBoolean("iscycleloan")){
                    unDrawAmount = unDrawAmount.add(repayAmount);
                }
                BigDecimal calculateRateAmount = row.getBigDecimal("calculaterateamount");
                BigDecimal notRepayAmount = row.getBigDecimal("notrepayamount");
                dto.setDrawedAmt(drawAmount)
                        .setUnDrawAmt(unDrawAmount)
                        .setCalIntAmt(calculateRateAmount)
                        .setRepayedAmt(repayAmount)
                        .setNotRepayAmt(notRepayAmount);

                map.put(contractId, dto);
            }

            // A contract with no matching bills counts as undrawn and not repaid for its full
            // amount, and its other fields stay at the DTO defaults.
            contractBillMap.forEach((key, value) -> map.putIfAbsent(key, new ContractBillAmountSumDTO(key)
                    .setUnDrawAmt(value.getBigDecimal("amount"))
                    .setNotRepayAmt(value.getBigDecimal("amount"))));
            return map;
        } finally {
            IOUtils.closeQuietly(dsAmount);
        }
    }

    public static Map<Long, ContractBillAmountSumDTO> getContractBillDrawAmountSum(List<Long> contractIds){
        // Counts submitted as well as audited bills, with no confirm-status condition.
        QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.SUBMIT.getValue()));
        return getContractBillAmountSum(contractIds, qFilter);
    }

    public static Map<Long, ContractBillAmountSumDTO> getContractBillAmountSum(List<Long> contractIds, QFilter qFilter){
        // Loads only the fields the summary reads: the id key, the amount and the cycle-loan flag.
        return getContractBillAmountSum(getContractBillByIds(contractIds, "id,amount,iscycleloan"), qFilter);
    }


}
