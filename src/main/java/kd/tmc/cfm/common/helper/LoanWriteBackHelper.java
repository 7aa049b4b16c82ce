/*
 * Writes changes back onto financing loan bills and their loan contracts. The writeBack overloads
 * turn their arguments into a LoanWriteParam and load the loan bills by id, from the bond or the
 * ordinary entity depending on isBond, or take bills passed in. They then attach each bill's fully
 * loaded contract, run a fixed chain of write services over the bills, and save the bills followed
 * by their distinct contracts. Two thinner entry points call a single write service on one bill
 * and do not save.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.service.writeback.LoanBillContractWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillExtendWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillIntBillWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillIntPlanWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillNoFixedTermWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillPreIntBillWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillRateAdjustFreeRateWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillRateAdjustWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillRepayBillWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillRepayPlanWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillStatusWriteService;
import kd.tmc.cfm.common.service.writeback.LoanBillWriteServiceChain;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 融资合同反写
 */
public class LoanWriteBackHelper {

    private static final Log logger = LogFactory.getLog(LoanWriteBackHelper.class);

    /**
     * 回写具体的单条合同融资单
     *
     * @param loanBillId
     * @param loanWBTypeEnum
     */
    public static void writeBack(Long loanBillId, LoanWBTypeEnum loanWBTypeEnum) {
        // All three flags default to false.
        writeBack(loanBillId, loanWBTypeEnum, false, false, false);
    }

    public static void writeBack(List<Long> loanBillIds, LoanWBTypeEnum loanWBTypeEnum) {
        writeBack(LoanWriteParam.build(loanBillIds, loanWBTypeEnum));
    }

    public static void writeBack(LoanWriteParam param) {
        // The whole parameter is logged as JSON before any loading.
        logger.info("反写参数: {}", SerializationUtils.toJsonString(param));
        List<DynamicObject> loanBills = param.getLoanBills();
        // Preloaded bills take priority over ids, and a list of ids takes priority over the single
        // id; with neither, the method returns without doing anything.
        if (EmptyUtil.isEmpty(loanBills)) {
            List<Long> loanBillIds = param.getLoanBillIds();
            if (EmptyUtil.isEmpty(loanBillIds) && EmptyUtil.isEmpty(param.getLoanBillId())) {
                return;
            }
            if (EmptyUtil.isNoEmpty(loanBillIds)) {
                loanBills = getLoanBills(loanBillIds, param.isBond());
            } else {
                loanBills = getLoanBills(Collections.singletonList(param.getLoanBillId()), param.isBond());
            }
        } else {
            // Bills passed in are not reloaded; only their contracts are fetched and attached.
            loanBills = getLoanBills(loanBills);
        }
        // Skips the chain when loading found no bills, for example when the ids match no stored
        // record.
        if (EmptyUtil.isNoEmpty(loanBills)) {
            doWriteBack(loanBills, param);
        }
    }

    private static void doWriteBack(List<DynamicObject> loanBills, LoanWriteParam param) {
        // A new chain is built for every call, and all eleven handlers are registered in this
        // order.
        LoanBillWriteServiceChain chain = new LoanBillWriteServiceChain();
        chain.addHandler(
                // 无固定期限
                new LoanBillNoFixedTermWriteService(),
                // 展期
                new LoanBillExtendWriteService(),
                // 还款申请
                new LoanBillRepayBillWriteService(),
                // 计息申请
                new LoanBillIntBillWriteService(),
                // 预计利息
                new LoanBillPreIntBillWriteService(),
                // 付息状态
                new LoanBillStatusWriteService(),
                // 利率调整(浮动利率)
                new LoanBillRateAdjustFreeRateWriteService(),
                // 利率调整
                new LoanBillRateAdjustWriteService(),
                // 还款计划
                new LoanBillRepayPlanWriteService(),
                // 计息明细
                new LoanBillIntPlanWriteService(),
                // 合同
                new LoanBillContractWriteService()
        );

        chain.doWrite(loanBills, param);

        // Bills are saved before their contracts.
        SaveServiceHelper.save(loanBills.toArray(new DynamicObject[0]));
        // Bills of one contract hold the same instance from contractMap, so distinct() saves each
        // shared contract once.
        SaveServiceHelper.save(loanBills.stream().map(l -> l.getDynamicObject("loancontractbill"))
                .distinct().toArray(DynamicObject[]::new));
        logger.info("loanBill,contractBill --save end");
    }


    /**
     * Bypasses the parameter's own bill lookup and writes back the given bill once its contract is
     * attached.
     */
    public static void writeBack(LoanWriteParam param, DynamicObject scrLoanBill) {
        List<DynamicObject> loanBills = getLoanBills(Collections.singletonList(scrLoanBill));
        doWriteBack(loanBills, param);
    }

    /**
     * 融资合同反写业务
     *
     * @param loanBillId
     * @param loanWBTypeEnum
     */
    public static void writeBack(
            long loanBillId,
            LoanWBTypeEnum loanWBTypeEnum,
            boolean isReSaveLoan,
            boolean isFromIsc,
            boolean isFromSch) {
        // Builds a parameter for one id and sets the three flags through its chained setters.
        writeBack(LoanWriteParam.build(loanBillId, loanWBTypeEnum)
                .setReSaveLoan(isReSaveLoan)
                .setFromIsc(isFromIsc)
                .setFromSch(isFromSch)
        );
    }

    private static List<DynamicObject> getLoanBills(List<Long> loanBillIds, boolean isBond) {
        // isBond selects the bond loan entity; both kinds then get the same contract attachment.
        String entityName = isBond ? "cfm_loanbill_bond" : "cfm_loanbill";
        DynamicObject[] loanBills = TmcDataServiceHelper.load(loanBillIds.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        return getLoanBills(Arrays.stream(loanBills).collect(Collectors.toList()));
    }

    private static List<DynamicObject> getLoanBills(List<DynamicObject> loanBills) {
        // Contract ids are collected into a set so that each contract loads only once, however
        // many bills share it.
        Set<Long> contractIds = loanBills.stream().map(d -> d.getLong("loancontractbill.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> contractMap = TmcDataServiceHelper.loadDataAndMapById("cfm_loancontractbill", contractIds);
        for (DynamicObject loanBill : loanBills) {
            // Replaces the bill's contract reference with the loaded contract, which the write
            // chain and the contract save then work on; an id missing from the map sets null.
            loanBill.set("loancontractbill", contractMap.get(loanBill.getLong("loancontractbill.id")));
        }
        return loanBills;
    }

    public static void loanBillWriteBack(Pair<BigDecimal, List<IntBillExtInfo>> interestCals, DynamicObject loanBill) {
        // isUpdateCalInstAmt defaults to true.
        loanBillWriteBack(interestCals, loanBill, true);
    }

    public static void loanBillWriteBack(Pair<BigDecimal, List<IntBillExtInfo>> interestCals,
                                         DynamicObject loanBill, boolean isUpdateCalInstAmt) {
        // A new interest-plan write service updates this one bill; nothing is saved here.
        new LoanBillIntPlanWriteService().loanBillWriteBack(interestCals, loanBill, isUpdateCalInstAmt);
    }

    /**
     * 回写融资合同预计利息相关字段
     *
     * @param loanBill
     */
    public static void preInterestBillDo(DynamicObject loanBill) {
        // Passes null as the write parameter and does not save the bill.
        new LoanBillPreIntBillWriteService().doWrite(loanBill, null);
    }
}
