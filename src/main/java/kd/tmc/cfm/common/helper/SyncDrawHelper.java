/*
 * Turns an approved loan, investment or lease contract, or a bond issue plan, into its downstream
 * "sync draw" bill and carries the contract's credit-limit and guarantee usage over to it.
 * handleSyncDraw and handleSyncDrawForBond first reload the source and return early if a target
 * bill already exists. Otherwise they push a new bill and copy the sync fields onto it. They then
 * re-point the credit-use and guarantee-use data and run save, then submit, then audit, stopping
 * at the step named by the source's syncbillstatus. The other public methods undo a failed draw by
 * unauditing or unsubmitting and then deleting the drawn bill, the contract or the business deal.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.cfm.common.constant.CfmEntityConst;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Every member is static and no instance state is kept, so calls share nothing except the logger
 * and the two constants.
 */
public class SyncDrawHelper {

    private static final Log logger = LogFactory.getLog(SyncDrawHelper.class);
    /**
     * Comma-joined to select fields when reading gm_guaranteeuse records. The dotted entries read
     * the amount and currency of the referenced guarantee contract, which addGuaranteeUseObject
     * copies onto the bill's guarantee rows.
     */
    private static final String[] GUARANTEE_USE_PROPS = new String[] {"id", "gcomment", "gcontract", "gamount", "gcontract.amount",
            "gcontract.currency", "gratio", "gexchrate", "billstatus", "gsrcbilltype", "gsrcbillid", "gcreditortype", "gcreditor", "gcreditortext"};

    /**
     * Option variable set to the string "true" on every save, submit and audit of a sync-drawn
     * bill, so operation handlers can tell these runs apart from manual ones.
     */
    public static final String ISSYNCDRAW = "issyncdraw";

    /**
     * Non-confirm mode, so getEntityNames maps the contract to the bill type of its own family.
     */
    public static void handleSyncDraw(DynamicObject loanContract) {
        handleSyncDraw(loanContract, false);
    }

    /**
     * 处理同步放款
     *
     * @param loanContract 执行计划或者确认计划
     */
    public static void handleSyncDraw(DynamicObject loanContract, boolean isConfirm) {

        // Read before the reload below, so the lease-init check further down tests the caller's
        // entity type, while conEntityName is taken from the reloaded object.
        String contractEntityName = loanContract.getDataEntityType().getName();
        String[] entityNames = getEntityNames(contractEntityName, isConfirm);
        String originEntityName = entityNames[0];
        String mappedEntityName = entityNames[1];
        // In confirm mode getEntityNames swaps the investment and loan contract types, so this id
        // is reloaded as the opposite entity, which the draw is pushed from.
        loanContract = TmcDataServiceHelper.loadSingle(loanContract.getLong("id"), originEntityName);

        // 判断是否生成过同步提款单，生成过不再重复生成。
        DynamicObject loanBill = TmcBotpHelper.getTargetBill(originEntityName, loanContract.getLong("id"), mappedEntityName);
        // Makes the call idempotent: a second call for the same contract finds the earlier bill
        // through the push link and creates nothing.
        if (EmptyUtil.isNoEmpty(loanBill)) {
            return;
        }

        // 生成目标单据，并设置同步提款字段
        DynamicObject[] loanBills = TmcBotpHelper.push(loanContract, mappedEntityName);
        // Only the first pushed bill is used; every later step, including the save, works on this
        // one bill.
        loanBill = loanBills[0];
        // 初始化单据置入标识
        if ("fl_leasecontractbill_init".equals(contractEntityName)) {
            // Compared with contractEntityName, captured before the reload, because the reloaded
            // object carries the mapped origin type rather than the init type.
            loanBill.set("isinit", "1");
        }
        setLoanBillSyncDrawField(loanContract, loanBill);
        // The credit-use source type must equal the sourcetype stored on the contract's own
        // credit-use records, or getCreditUseBill finds nothing. Precedence is invest data source,
        // then ifm data source or ifm entity, then lease, else cfm_loancontractbill.
        String dataSource = loanContract.getString("datasource");
        String conEntityName = loanContract.getDataEntityType().getName();
        String creditUseSourceType = "cfm_loancontractbill";
        if (DataSourceEnum.isInvest(dataSource)) {
            creditUseSourceType = "cim_invest_contract";
        } else if (DataSourceEnum.isIfm(dataSource) || "ifm_loancontractbill".equals(conEntityName)) {
            creditUseSourceType = "ifm_loancontractbill";
        } else if (DataSourceEnum.isFl(dataSource)) {
            creditUseSourceType = "fl_leasecontractbill";
        }

        // loanCreditUseId holds the credit-use clones saved for the bill, so the catch block can
        // remove them. loanBillCreditUseId only serves as a non-empty flag before the guarantee
        // cleanup that follows a successful audit.
        Set<Long> loanBillCreditUseId = null;
        Object[] loanCreditUseId = null;
        Set<DynamicObject> banksLoanSet;

        // Collects every credit limit whose usage must move from the contract to the bill, from
        // either the sync limit or the syndicate rows.
        Set<Long> limitIds = new HashSet<>();
        // 非银团放款且设置了同步额度时，使用该额度
        DynamicObject syncLimit = loanContract.getDynamicObject("synccreditlimit");
        // Only a non-syndicate contract takes the single sync limit; the same limit is also
        // stamped on the bill header.
        if (!LoanTypeEnum.isBanksLoan(loanContract.getString("loantype")) && EmptyUtil.isNoEmpty(syncLimit)) {
            loanBill.set("creditlimit", syncLimit);
            limitIds.add(syncLimit.getLong("id"));
        }

        // 银团需要使用借款明细中额度
        DynamicObject productFact = loanContract.getDynamicObject("productfactory");
        // In syndicate-limit mode, each syndicate row that has a limit contributes its real limit.
        // A row whose real limit is empty adds 0L, which the removeIf below drops again.
        boolean isBanksLoanLimit = CreditLimitHelper.isBanksLoanLimit(productFact, loanContract.getString("loantype"));
        if (isBanksLoanLimit) {
            DynamicObjectCollection bankCateEntrys = loanContract.getDynamicObjectCollection("banksyndicate_entry");

            banksLoanSet = bankCateEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_creditlimit"))).collect(Collectors.toSet());
            for (DynamicObject entry : banksLoanSet) {
                syncLimit =  CreditLimitHelper.getRealCreditLimit(entry.getDynamicObject("e_creditlimit"));
                limitIds.add(EmptyUtil.isNoEmpty(syncLimit) ? syncLimit.getLong("id") : 0L);
            }
        }
        // Removes empty ids, such as the 0L placeholders, so that the "in" filter uses only real
        // limit ids.
        limitIds.removeIf(o -> EmptyUtil.isEmpty(o));

        if (EmptyUtil.isNoEmpty(limitIds)) {
            // Returns null rather than an empty array when nothing matches, hence the null check
            // on the next line.
            DynamicObject[] loanContractCreditUse = getCreditUseBill(loanContract.getLong("id"), creditUseSourceType, limitIds);
            if (loanContractCreditUse != null && loanContractCreditUse.length > 0) {
                // Saves clones of the contract's credit uses re-pointed at the bill. The
                // contract's originals are left as they are.
                loanCreditUseId = saveCreditUse(loanContract, loanBill, loanContractCreditUse);
                loanBillCreditUseId = Arrays.stream(loanContractCreditUse).map(o -> o.getLong("id")).collect(Collectors.toSet());
            }
        }

        // 设置担保信息
        setLoanBillGuaranteeUse(loanContract, loanBill);

        // 为操作设置同步提款标识
        OperateOption option = OperateOption.create();
        option.setVariableValue(ISSYNCDRAW, Boolean.TRUE.toString());

        if ("cfm_loanbill".equals(loanBill.getDataEntityType().getName()) && (LoanTypeEnum.isBankLoan(loanContract.getString("loantype")) || LoanTypeEnum.isBanksLoan(loanContract.getString("loantype")))) {
            // For bank and syndicate loans on cfm_loanbill, the operation runs under this form id
            // instead of the bill's default one.
            option.setVariableValue("formId", "cfm_loanbill_b_l");
        }
        String entityName = loanBills[0].getDataEntityType().getName();
        String syncBillStatus = loanContract.getString("syncbillstatus");
        // An empty target status defaults to audit, so the bill is carried through all three
        // operations.
        syncBillStatus = EmptyUtil.isEmpty(syncBillStatus) ? BillStatusEnum.AUDIT.getValue() : syncBillStatus;
        if (BillStatusEnum.isAudit(syncBillStatus)) {
            // The WF flag is added only when the bill is to be audited, so bills that stop at save
            // or submit are run without it.
            option.setVariableValue("WF", "TRUE");
        }
        try {
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", entityName, loanBills, option);
            // No successful primary key means the save failed. The first message of the first
            // validation error becomes the exception text, and the catch block then cleans up.
            if (EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                throw new KDBizException(
                        String.join(";", operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }
            if (BillStatusEnum.isSave(syncBillStatus)) {
                logger.info("SyncDrawHelper handleSyncDraw create loanBill status is save...");
                return;
            }
            // Exactly one bill was saved, so the first success key is its id; submit and audit
            // work by id, not by object.
            Object loanBillId = operationResult.getSuccessPkIds().toArray()[0];
            operationResult = TmcOperateServiceHelper.execOperate("submit", entityName, new Object[]{loanBillId}, option);
            if (EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                throw new KDBizException(
                        String.join(";", operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }
            if (BillStatusEnum.isSubmit(syncBillStatus)) {
                logger.info("SyncDrawHelper handleSyncDraw create loanBill status is submit...");
                logger.info("提款单提交成功后的提款单号：{}", loanBills[0].getString("billno"));
                return;
            }
            logger.info("SyncDrawHelper handleSyncDraw create loanBill status is audit...");

            // Taken from the submit result, which for this single bill holds the same id.
            loanBillId = operationResult.getSuccessPkIds().toArray()[0];
            operationResult = TmcOperateServiceHelper.execOperate("audit", entityName, new Object[]{loanBillId}, option);
            if (EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                throw new KDBizException(
                        String.join(";", operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }

            // Runs only after a successful audit and only when the contract had credit uses for
            // the collected limits. It removes the contract's guarantee uses that duplicate those
            // of the limits.
            if (EmptyUtil.isNoEmpty(loanBillCreditUseId)) {
                // The cast assumes the primary key is a Long.
                deleteContractGuaUse(loanContract, (Long) loanBillId);
            }
        } catch (Exception e) {
            // Only the credit-use clones are removed here, and only those still in save status.
            // With null, when nothing was cloned, this is a no-op. The exception is rethrown to
            // the caller.
            deleteCreditUse(loanCreditUseId);
            logger.error("同步提款出现异常：", e);
            throw e;
        }
    }

    /**
     * Acts only on DynamicObject elements, the form that saveCreditUse's save result takes.
     * Audited records are excluded by the status filter.
     */
    private static void deleteCreditUse(Object[] creditUseId) {
        if (creditUseId != null && creditUseId.length > 0 && creditUseId[0] instanceof DynamicObject) {
            Set<Long> ids = Arrays.stream(creditUseId).map(o -> ((DynamicObject) o).getLong("id")).collect(Collectors.toSet());
            DeleteServiceHelper.delete("cfm_credituse", new QFilter[]{new QFilter("id", "in", ids).and("billstatus", "=",
                    BillStatusEnum.SAVE.getValue())});
        }
    }

    /**
     * Returns {source entity to reload, bill entity to push}. Lease contracts map the same way in
     * both modes. Confirm mode swaps the investment and loan pairs: cim_invest_contract gives
     * {cfm_loancontractbill, cfm_loanbill}, and cfm_loancontractbill gives {cim_invest_contract,
     * cim_invest_loanbill}. Any other name keeps the cfm default pair.
     */
    private static String[] getEntityNames(String contractEntityName, boolean isConfirm) {

        String originEntityName = "cfm_loancontractbill";
        String mappedEntityName = "cfm_loanbill";

        if (CfmEntityConst.isLeaseContractBill(contractEntityName)) {
            originEntityName = "fl_leasecontractbill";
            mappedEntityName = "fl_receiptbill";
            return new String[]{originEntityName, mappedEntityName};
        }

        if (!isConfirm) {
            if ("ifm_loancontractbill".equals(contractEntityName)) {
                originEntityName = "ifm_loancontractbill";
                mappedEntityName = "ifm_loanbill";
            } else if ("cim_invest_contract".equals(contractEntityName)) {
                originEntityName = "cim_invest_contract";
                mappedEntityName = "cim_invest_loanbill";
            }
        } else {
            if ("cim_invest_contract".equals(contractEntityName)) {
                originEntityName = "cfm_loancontractbill";
                mappedEntityName = "cfm_loanbill";
            } else if ("cfm_loancontractbill".equals(contractEntityName)) {
                originEntityName = "cim_invest_contract";
                mappedEntityName = "cim_invest_loanbill";
            }
        }

        return new String[]{originEntityName, mappedEntityName};
    }

    /**
     * Bond counterpart of handleSyncDraw. The plan is always reloaded as cfm_loancontract_bo and
     * pushed to cfm_loanbill_bond. Credit use is handled per investor row, and the catch block
     * only logs and rethrows.
     */
    public static void handleSyncDrawForBond(DynamicObject bondPlan) {
        bondPlan = TmcDataServiceHelper.loadSingle(bondPlan.getLong("id"), "cfm_loancontract_bo");

        // 判断是否生成过同步提款单，生成过不再重复生成。
        DynamicObject bondBill = TmcBotpHelper.getTargetBill(bondPlan.getDataEntityType().getName(), bondPlan.getLong("id"), "cfm_loanbill_bond");
        if (EmptyUtil.isNoEmpty(bondBill)) {
            return;
        }

        // 生成目标单据，并设置同步提款字段
        DynamicObject[] bondBills = TmcBotpHelper.push(bondPlan, "cfm_loanbill_bond");
        bondBill = bondBills[0];
        setBondSyncDrawField(bondPlan, bondBill);
        DynamicObjectCollection bondPlanInvEntrys = bondPlan.getDynamicObjectCollection("investor_entry");
        // Without investor rows no credit use is moved, but guarantee rows are still copied.
        if (EmptyUtil.isNoEmpty(bondPlanInvEntrys)) {
            saveBondCreditUse(bondPlan, bondBill, bondPlanInvEntrys);
        }

        // 设置担保信息
        setLoanBillGuaranteeUse(bondPlan, bondBill);

        // 为操作设置同步提款标识
        OperateOption option = OperateOption.create();
        option.setVariableValue(ISSYNCDRAW, Boolean.TRUE.toString());

        String entityName = bondBills[0].getDataEntityType().getName();
        String syncBillStatus = bondPlan.getString("syncbillstatus");
        syncBillStatus = EmptyUtil.isEmpty(syncBillStatus) ? BillStatusEnum.AUDIT.getValue() : syncBillStatus;
        if (BillStatusEnum.isAudit(syncBillStatus)) {
            option.setVariableValue("WF", "TRUE");
        }
        try {
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", entityName, bondBills, option);
            if (EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                throw new KDBizException(
                        String.join(";", operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }
            if (BillStatusEnum.isSave(syncBillStatus)) {
                logger.info("SyncDrawHelper handleSyncDraw create loanBill status is save...");
                return;
            }
            Object loanBillId = operationResult.getSuccessPkIds().toArray()[0];
            // Unlike the loan path, submit and audit here pass an extra false argument to
            // execOperate.
            operationResult = TmcOperateServiceHelper.execOperate("submit", entityName, new Object[]{loanBillId}, option, false);
            if (EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                throw new KDBizException(
                        String.join(";", operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }
            if (BillStatusEnum.isSubmit(syncBillStatus)) {
                logger.info("SyncDrawHelper handleSyncDraw create loanBill status is submit...");
                logger.info("债券发行单提交成功后的发行单号：{}", bondBills[0].getString("billno"));
                return;
            }
            logger.info("SyncDrawHelper handleSyncDraw create loanBill status is audit...");
            loanBillId = operationResult.getSuccessPkIds().toArray()[0];
            operationResult = TmcOperateServiceHelper.execOperate("audit", entityName, new Object[]{loanBillId}, option, false);
            if (EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                throw new KDBizException(
                        String.join(";", operationResult.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage()));
            }

            // After a successful audit, the plan's guarantee-use records are returned to save
            // status.
            unauditBondBillPlanGuaUse(bondPlan);

        } catch (Exception e) {
            logger.error("同步发行出现异常：", e);
            throw e;
        }
    }

    /**
     * Loads every gm_guaranteeuse whose source is the bond plan and saves each with status save.
     * When there are none, nothing is written.
     */
    private static void unauditBondBillPlanGuaUse(DynamicObject bondPlan) {
        QFilter idFilter = new QFilter("gsrcbillid", "=", bondPlan.getPkValue());
        DynamicObject[] gcBills = TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS), new QFilter[] {idFilter});
        if (EmptyUtil.isEmpty(gcBills)) {
            return;
        }
        for (DynamicObject gcBill : gcBills) {
            gcBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        }
        TmcDataServiceHelper.save(gcBills);
    }

    /**
     * Maps each investor id to the limit on the plan's investor rows. If an investor appears
     * twice, the later row wins. Each bill investor row then takes that limit and is indexed by
     * investor id, again with the later row winning.
     */
    private static void saveBondCreditUse(DynamicObject bondPlan, DynamicObject bondbill, DynamicObjectCollection bondPlanInvEntrys) {

        Map<Long, DynamicObject> bondPlanVestLimitMap = bondPlanInvEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_creditlimit_inv")))
                .collect(Collectors.toMap(o -> o.getLong("e_investorid"), o -> o.getDynamicObject("e_creditlimit_inv")
                        , (v1, v2) -> v2));

        DynamicObjectCollection bondBillInvEntrys = bondbill.getDynamicObjectCollection("investor_entry");
        Map<Long, DynamicObject> bondBillInvMap = new HashMap<>(bondBillInvEntrys.size());
        for (DynamicObject bondBillInvEntry : bondBillInvEntrys) {
            long investorId = bondBillInvEntry.getLong("e_investorid");
            // Rows without an investor id get no limit and cannot be matched by investor later.
            if (EmptyUtil.isEmpty(investorId)) {
                continue;
            }
            if (bondPlanVestLimitMap.containsKey(investorId)) {
                bondBillInvEntry.set("e_creditlimit", bondPlanVestLimitMap.get(investorId));
            }
            bondBillInvMap.put(investorId, bondBillInvEntry);
        }

        // 放款暂时独占额度返还
        boolean isBondPlanLimit = QueryServiceHelper.exists("cfm_credituse", new QFilter[] {new QFilter("sourcebillid", "=", bondPlan.getLong("id"))
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
        // If the plan has any audited credit use, that usage is cancelled first, so the plan and
        // the bond bill do not both hold the limit.
        if (isBondPlanLimit) {
            CreditLimitServiceHelper.cancelCreditLimit(bondPlan, null, true);
        }

        // One new id per plan row is reserved, but the counter advances only for rows that have a
        // limit, so it never runs past the array. The fresh id lets the new credit-use record
        // reference the bill row through sourcebillentryid.
        long[] entryIds = DB.genLongIds("cfm_loanbill_bond.investor_entry", bondPlanInvEntrys.size());
        int entryCnt = 0;
        DynamicObject[] loanContractCreditUses = getBondCreditUseBill(bondPlan.getLong("id"), "cfm_loancontract_bo");
        // Plan credit uses are keyed by the plan row they came from; duplicates keep the last one.
        Map<Long, DynamicObject> creditUseMap = Arrays.stream(loanContractCreditUses)
                .collect(Collectors.toMap(o -> o.getLong("sourcebillentryid"), Function.identity(), (v1, v2) -> v2));
        for (DynamicObject bondPlanInvEntry : bondPlanInvEntrys) {
            // 不独占额度不产生使用单和释放
            if (EmptyUtil.isNoEmpty(bondPlanInvEntry.get("e_creditlimit_inv"))) {
                DynamicObject bondBillInvEntry = bondBillInvMap.get(bondPlanInvEntry.getLong("e_investorid"));
                bondBillInvEntry.set("id", entryIds[entryCnt++]);
                // A limited row with no credit-use record keeps its new id but gets no new
                // credit-use record.
                DynamicObject loanContractCreditUse = creditUseMap.get(bondPlanInvEntry.getLong("id"));
                if (EmptyUtil.isEmpty(loanContractCreditUse)) {
                    continue;
                }
                saveBondCreditUse(bondbill, loanContractCreditUse, bondBillInvEntry);
            }
        }
    }

    /**
     * Queries only ids, then loads full objects so they can be cloned. Returns null when no record
     * matches the contract, source type and limits.
     */
    private static DynamicObject[] getCreditUseBill(Long sourcebillId, String billType, Set<Long> limitIds) {
        QFilter qFilters = new QFilter("sourcebillid", "=", sourcebillId).and("sourcetype", "=", billType).and("creditlimit", "in", limitIds);

        DynamicObjectCollection creditColls = QueryServiceHelper.query("cfm_credituse", "id", new QFilter[] {qFilters});

        if (EmptyUtil.isEmpty(creditColls)) {
            return null;
        }

        DynamicObject[] creditUses = TmcDataServiceHelper.load(creditColls.stream().map(o -> o.getLong("id")).toArray(), EntityMetadataCache
                .getDataEntityType("cfm_credituse"));

        return creditUses;
    }

    /**
     * Matches by source bill and source type only, with no status or limit filter.
     */
    private static DynamicObject[] getBondCreditUseBill(Long sourcebillId, String billType) {
        DynamicObject[] creditUse = TmcDataServiceHelper.loadByFilter("cfm_credituse", new QFilter[] {new QFilter("sourcebillid", "=", sourcebillId)
                , new QFilter("sourcetype", "=", billType)});
        return creditUse;
    }

    /**
     * Each clone keeps the original's amounts and limit but points at the bill. The source row is
     * remapped through the bank: contract row id to bank id to bill row id. For example, row 11
     * with bank 500 maps to the bill's bank-500 row 21. A record with no bank mapping, such as one
     * whose source row is the contract id, finds null and falls back to the bill id.
     */
    private static Object[] saveCreditUse(DynamicObject loancontract, DynamicObject loanbill, DynamicObject[] contractCreditUses) {
        Map<Long, Long> conBankCateEntryMap = getBankCateEntryMap(loancontract, false);
        Map<Long, Long> loanBankCateEntryMap = getBankCateEntryMap(loanbill, true);

        List<DynamicObject> loanCreditUses = new ArrayList<>(contractCreditUses.length);
        String dataSource = loancontract.getString("datasource");
        String conEntityName = loancontract.getDataEntityType().getName();
        for (DynamicObject contractCreditUse : contractCreditUses) {
            DynamicObject loanCreditUse = TmcDataServiceHelper.clone(contractCreditUse);
            // Precedence here is ifm data source or ifm entity, then invest, then lease, else
            // cfm_loanbill. The lease case stores fl_leasecontractbill.
            String sourceType = "cfm_loanbill";
            if (DataSourceEnum.isIfm(dataSource) || "ifm_loancontractbill".equals(conEntityName)) {
                sourceType = "ifm_loanbill";
            } else if (DataSourceEnum.isInvest(dataSource)) {
                sourceType = "cim_invest_loanbill";
            } else if (DataSourceEnum.isFl(dataSource)) {
                sourceType = "fl_leasecontractbill";
            }
            loanCreditUse.set("sourcetype", sourceType);
            loanCreditUse.set("sourcename", CfmEntityEnum.getName(sourceType));
            loanCreditUse.set("sourcebillid", loanbill.getLong("id"));
            loanCreditUse.set("sourcebillno", loanbill.getString("billno"));

            // 放款明细
            Long bankId = conBankCateEntryMap.get(loanCreditUse.getLong("sourcebillentryid"));
            // A HashMap lookup with a null bank id returns null, which sends the value to the
            // bill-id fallback.
            Long loanEntryId = loanBankCateEntryMap.get(bankId);
            loanCreditUse.set("sourcebillentryid", EmptyUtil.isNoEmpty(loanEntryId) ? loanEntryId : loanbill.getLong("id"));

            loanCreditUses.add(loanCreditUse);

        }
        // The saved objects are returned so that handleSyncDraw can delete them if a later step
        // fails.
        return TmcDataServiceHelper.save(loanCreditUses.toArray(new DynamicObject[0]));
    }

    // isBank为true时key为银行id、值为明细id，否则key为明细id、值为银行id
    private static Map<Long, Long> getBankCateEntryMap(DynamicObject bill, boolean isBank) {
        Map<Long, Long> entryIdTobank = new HashMap<>();
        DynamicObjectCollection bankCateEntrys = bill.getDynamicObjectCollection("banksyndicate_entry");
        // Rows without a bank are skipped. In bank-keyed mode, two rows for the same bank keep the
        // later row id.
        for (DynamicObject bankCateEntry : bankCateEntrys) {
            DynamicObject bank = bankCateEntry.getDynamicObject("e_bank");
            if (EmptyUtil.isNoEmpty(bank)) {
                if (isBank) {
                    // key为bank，值为entryid
                    entryIdTobank.put(bank.getLong("id"), bankCateEntry.getLong("id"));
                } else {
                    // key为entryid，值为bank
                    entryIdTobank.put(bankCateEntry.getLong("id"), bank.getLong("id"));
                }
            }
        }

        return entryIdTobank;
    }

    /**
     * Builds a fresh credit-use record instead of cloning, because its dates come from the bond
     * bill and its source row is the bill's investor row. Amounts, ratio, rate and limit are
     * copied from the plan's record.
     */
    private static void saveBondCreditUse(DynamicObject bondBill, DynamicObject contractCreditUse, DynamicObject bondBillEntry) {
        DynamicObject creditUseBill = BusinessDataServiceHelper.newDynamicObject("cfm_credituse");
        creditUseBill.set("sourcetype", "cfm_loanbill_bond");
        creditUseBill.set("sourcename", CfmEntityEnum.getName(CfmEntityEnum.LOANBILL_BOND.getValue()));
        creditUseBill.set("sourcebillid", bondBill.getLong("id"));
        // 使用单产生默认时保存状态
        creditUseBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        creditUseBill.set("sourcebillno", bondBill.getString("billno"));
        creditUseBill.set("currency", contractCreditUse.getDynamicObject("currency"));
        creditUseBill.set("org", bondBill.getDynamicObject("org").getLong("id"));
        creditUseBill.set("creditlimit", contractCreditUse.getDynamicObject("creditlimit").getLong("id"));
        // 来源明细取交易对手明细id
        creditUseBill.set("sourcebillentryid", bondBillEntry.getLong("id"));

        // 额度种类
        creditUseBill.set("creditvariety", contractCreditUse.getString("creditvariety"));
        // 额度起始日期
        creditUseBill.set("startdate", bondBill.getDate("startintdate"));
        // 额度截止日期
        creditUseBill.set("enddate", bondBill.getDate("expiredate"));
        // 占用额度金额
        creditUseBill.set("amount", contractCreditUse.getBigDecimal("amount"));
        // 使用额度金额
        creditUseBill.set("realamt", contractCreditUse.getBigDecimal("realamt"));
        // 预占用额度金额
        creditUseBill.set("preamount", contractCreditUse.getBigDecimal("preamount"));
        // 返还额度金额
        creditUseBill.set("returnamt", BigDecimal.ZERO);
        // 控制方式
        creditUseBill.set("ctrltype", contractCreditUse.getString("ctrltype"));

        creditUseBill.set("bizcurrency", bondBill.getDynamicObject("currency"));

        // 业务币种占用额度
        creditUseBill.set("bizcreditamount", contractCreditUse.getBigDecimal("bizcreditamount"));
        // 额度占比
        creditUseBill.set("creditratio", contractCreditUse.getBigDecimal("creditratio"));
        // 汇率
        creditUseBill.set("creditrate", contractCreditUse.getBigDecimal("creditrate"));
        // 创建时间
        creditUseBill.set("createtime", new Date());
        // 创建人
        creditUseBill.set("creator", bondBill.getDynamicObject("creator").getLong("id"));
        // 额度金额
        creditUseBill.set("totalamt", contractCreditUse.getBigDecimal("totalamt"));
        // 可用额度金额
        creditUseBill.set("avaramt", contractCreditUse.getBigDecimal("avaramt"));
        // 额度类型
        DynamicObject creditTypeDO = contractCreditUse.getDynamicObject("credittype");
        if (EmptyUtil.isNoEmpty(creditTypeDO)) {
            creditUseBill.set("credittype", creditTypeDO.getLong("id"));
        }
        // 使用单置为保存状态
        contractCreditUse.set("billstatus", BillStatusEnum.SAVE.getValue());

        TmcDataServiceHelper.save(new DynamicObject[] {creditUseBill, contractCreditUse});
    }

    /**
     * Copies the contract's guarantee uses onto the bill's guarantee rows. Zero-ratio rows are
     * skipped, and the rest are grouped by creditor. Each row's amount is the group's business
     * amount times its ratio divided by 100, rounded half-up to the currency's precision. When a
     * group's ratios total exactly 100, the last row takes the remainder. For example, 1000 split
     * 33.33/33.33/33.34 gives 333.30, 333.30 and 1000 − 666.60 = 333.40.
     */
    private static void setLoanBillGuaranteeUse(DynamicObject loanContract, DynamicObject loanBill) {
        QFilter idFilter = new QFilter("gsrcbillid", "=", loanContract.getPkValue());
        DynamicObjectCollection gcs = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS), new QFilter[] {idFilter},
                "id");
        if (EmptyUtil.isEmpty(gcs)) {
            return;
        }

        // Maps each referenced guarantee contract to whether its guarantee is a credit guarantee.
        Map<Long, Boolean> creditMap = getCreditGuarantee(gcs.stream().map(a -> a.getLong("gcontract")).collect(Collectors.toSet()));

        // A TreeMap, so groups are appended to the bill in sorted key order rather than query
        // order.
        Map<String, List<DynamicObject>> sumGcMap = new TreeMap<>();

        for (DynamicObject gc : gcs) {
            // 非零比例的才设置担保
            if (BigDecimal.ZERO.compareTo(gc.getBigDecimal("gratio")) == 0) {
                continue;
            }

            String creditorType = gc.getString("gcreditortype");
            Long creditor = gc.getLong("gcreditor");
            // The key concatenates creditor type and creditor id, for example type "A" with
            // creditor 7 gives "A7". The same form is used to look up getBankSyncMap.
            List<DynamicObject> gcTemp = sumGcMap.get(creditorType + creditor);

            if (gcTemp == null) {
                gcTemp = new ArrayList<>(gcs.size());
            }
            gcTemp.add(gc);

            sumGcMap.put(creditorType + creditor, gcTemp);
        }

        // 担保占用规则取借款
        DynamicObject productFactory = loanContract.getDynamicObject("productfactory");
        // Contract occupation applies only when a product factory is set and flagged isloancommit.
        boolean isContractOccupy = EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isloancommit");
        // 同步提款且非合同占用时，信用担保取原担保金额
        boolean isLoanAmount = loanContract.getBoolean("issyncdraw") && !isContractOccupy;

        Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(loanBill.getDataEntityType().getName(), loanBill);

        BigDecimal bizAmount = loanBill.getBigDecimal("drawamount");
        DynamicObject currency = loanBill.getDynamicObject("currency");
        DynamicObjectCollection guaUseCollection = loanBill.getDynamicObjectCollection("entry_gcontract");
        for (Map.Entry<String, List<DynamicObject>> entry : sumGcMap.entrySet()) {
            List<DynamicObject> gcsList = entry.getValue();
            if (EmptyUtil.isEmpty(gcsList)) {
                continue;
            }

            // 获取业务金额
            bizAmount = bizAmountMap.containsKey(entry.getKey()) ? bizAmountMap.get(entry.getKey()) : loanBill.getBigDecimal("drawamount");

            // 获取比例总和，当总和为100时，最后一行直接用总金额减去，过滤掉零比例的。
            BigDecimal sumRatio = gcsList.stream().map(g -> g.getBigDecimal("gratio")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sumAmount = BigDecimal.ZERO;
            for (int i = 0; i < gcsList.size(); i++) {
                DynamicObject gcBill = gcsList.get(i);

                BigDecimal gAmount;
                // The remainder row ignores the credit-guarantee rule and is not added to
                // sumAmount, because it is the last row of its group.
                if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == gcsList.size() - 1) {
                    gAmount = bizAmount.subtract(sumAmount);
                } else {
                    BigDecimal gRatio = gcBill.getBigDecimal("gratio");
                    // During a sync draw without contract occupation, credit-guarantee rows keep
                    // their original amount; all other rows are computed from the ratio.
                    gAmount =
                            isLoanAmount && creditMap.get(gcBill.getLong("gcontract")) ? gcBill.getBigDecimal("gamount")
                                    : bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                    sumAmount = sumAmount.add(gAmount);
                }

                DynamicObject guaUseObject = guaUseCollection.addNew();
                addGuaranteeUseObject(gcBill, gAmount, guaUseObject, loanBill.getDataEntityType().getName());
            }
        }
        // Sets back the same collection the rows were added to.
        loanBill.set("entry_gcontract", guaUseCollection);
    }

    private static Map<Long, Boolean> getCreditGuarantee(Set<Long> gContractIdSet) {
        DynamicObject[] guaranteeVarArr = BusinessDataServiceHelper.load("gm_guaranteecontract", "id,guarantee,guarantee.creditguarantee", new QFilter[] {
                new QFilter("id", "in", gContractIdSet)
        });

        // One entry per loaded guarantee contract; the boolean unboxing above expects each
        // referenced contract to appear here.
        return Arrays.stream(guaranteeVarArr).collect(Collectors.toMap(k -> k.getLong("id"), e -> e.getBoolean("guarantee.creditguarantee")));
    }

    /**
     * Resolves the guarantee contract through the cached F7 entity and copies the amount, ratio,
     * contract amount, currency, rate and comment. Lease receipt bills do not get the creditor
     * fields.
     */
    private static void addGuaranteeUseObject(DynamicObject guaranteeUseBill, BigDecimal gAmount, DynamicObject guaUseDynamicObject, String entityName) {
        DynamicObject guaRaContract = TmcDataServiceHelper.loadSingleFromCache("gm_guaranteecontract_f7", new QFilter[] {
                new QFilter("id", "=", guaranteeUseBill.getLong("gcontract"))
        });
        guaUseDynamicObject.set("gcontract", guaRaContract);
        guaUseDynamicObject.set("gamount", gAmount);
        guaUseDynamicObject.set("gratio", guaranteeUseBill.getBigDecimal("gratio"));
        guaUseDynamicObject.set("gcontractamount", guaranteeUseBill.getBigDecimal("gcontract.amount"));
        guaUseDynamicObject.set("gcontractcurrency", guaranteeUseBill.get("gcontract.currency"));
        guaUseDynamicObject.set("gexchrate", guaranteeUseBill.getBigDecimal("gexchrate"));
        guaUseDynamicObject.set("gcomment", guaranteeUseBill.getString("gcomment"));
        if (!"fl_receiptbill".equals(entityName)) {
            guaUseDynamicObject.set("gcreditortype", guaranteeUseBill.getString("gcreditortype"));
            guaUseDynamicObject.set("gcreditor", guaranteeUseBill.getLong("gcreditor"));
            guaUseDynamicObject.set("gcreditortext", guaranteeUseBill.getString("gcreditortext"));
        }
    }

    /**
     * Copies the contract's sync-draw values onto the pushed bill. Term is copied only when the
     * contract has a non-empty syncterm. The undrawn amount starts at the full contract amount,
     * and the conversion fields assume no currency conversion, with rate 1 and converted amount
     * equal to the draw amount.
     */
    private static void setLoanBillSyncDrawField(DynamicObject loanContract, DynamicObject loanBill) {

        loanBill.set("drawamount", loanContract.get("syncdrawamount"));
        loanBill.set("bizdate", loanContract.get("syncdrawdate"));
        loanBill.set("startintdate", loanContract.get("startintdate"));
        loanBill.set("expiredate", loanContract.get("expiredate"));
        loanBill.set("datasource", loanContract.get("datasource"));
        if (loanContract.containsProperty("syncterm") && EmptyUtil.isNoEmpty(loanContract.get("syncterm"))) {
            loanBill.set("term", loanContract.get("syncterm"));
        }
        loanBill.set("issofrrate", loanContract.getBoolean("issofrrate"));
        loanBill.set("iscallcompint", loanContract.getBoolean("iscallcompint"));
        loanBill.set("intcalmethod", loanContract.getString("intcalmethod"));
        loanBill.set("rateresetadjustrule", loanContract.getString("rateresetadjustrule"));
        DynamicObjectCollection workCalendar = loanContract.getDynamicObjectCollection("workcalendar");
        // Takes the referenced base data of each calendar row and rebuilds it as the bill's own
        // multi-select collection.
        DynamicObject[] srcColArr = workCalendar.stream().map(o -> o.getDynamicObject("fbasedataid")).toArray(DynamicObject[]::new);
        DynamicObjectCollection targetCol = TmcDataServiceHelper.generateMultiPropValue(loanBill, "workcalendar", srcColArr);
        loanBill.set("workcalendar", targetCol);
        loanBill.set("notdrawamount", loanContract.get("amount"));
        // irr
        loanBill.set("irr", loanContract.get("irr"));
        loanBill.set("fixedRepayAmount", loanContract.get("fixedrepayamount"));
        // 浮动利率时按参考利率计算起始利率
        setContractInterestRate(loanBill);

        // 合同币种 换算提款金额 换算汇率
        if (loanBill.containsProperty("contractcny")) {
            loanBill.set("contractcny", loanContract.get("currency"));
        }
        if (loanBill.containsProperty("convertdrawamt")) {
            loanBill.set("convertdrawamt", loanContract.get("syncdrawamount"));
        }
        if (loanBill.containsProperty("convertrate")) {
            loanBill.set("convertrate", "1");
        }
        // Runs last, after the header fields are in place.
        setLoanBillBanksEntryAmount(loanContract, loanBill);

    }

    /**
     * Copies the plan's sync values onto the bond bill. The current rate and the starting rate
     * both come from syncstartloanrate, and conversion is fixed at rate 1.
     */
    private static void setBondSyncDrawField(DynamicObject bondPlan, DynamicObject bondBill) {
        if (bondBill.containsProperty("contractcny")) {
            bondBill.set("contractcny", bondPlan.get("currency"));
        }
        bondBill.set("notdrawamount", bondPlan.getBigDecimal("amount"));
        bondBill.set("drawamount", bondPlan.get("syncdrawamount"));
        bondBill.set("term", bondPlan.getString("syncterm"));
        bondBill.set("bizdate", bondPlan.getDate("syncbizdate"));
        bondBill.set("expiredate", bondPlan.getDate("expiredate"));
        bondBill.set("interesttype", bondPlan.getString("interesttype"));
        bondBill.set("loanrate", bondPlan.getBigDecimal("syncstartloanrate"));
        bondBill.set("startloanrate", bondPlan.getBigDecimal("syncstartloanrate"));
        bondBill.set("ratesign", bondPlan.getString("ratesign"));
        bondBill.set("ratefloatpoint", bondPlan.getBigDecimal("ratefloatpoint"));
        bondBill.set("rateadjuststyle", bondPlan.getString("rateadjuststyle"));
        bondBill.set("rateadjustdate", bondPlan.getDate("rateadjustdate"));
        bondBill.set("rateadjustcycletype", bondPlan.getString("rateadjustcycletype"));
        bondBill.set("rateadjustcycle", bondPlan.getInt("rateadjustcycle"));
        bondBill.set("basis", bondPlan.getString("basis"));
        bondBill.set("repaymentway", bondPlan.getString("repaymentway"));
        bondBill.set("stageplan", bondPlan.getDynamicObject("stageplan"));
        bondBill.set("settleintmode", bondPlan.getString("settleintmode"));
        bondBill.set("interestsettledplan", bondPlan.getDynamicObject("interestsettledplan"));
        bondBill.set("accountbank", bondPlan.getDynamicObject("accountbank"));
        bondBill.set("occupybondlimit", bondPlan.getDynamicObject("syncoccupybondlimit"));
        bondBill.set("selfsubscribeamt", bondPlan.getBigDecimal("syncselfsubscribeamt"));
        if (bondBill.containsProperty("convertdrawamt")) {
            bondBill.set("convertdrawamt", bondPlan.get("syncdrawamount"));
        }
        if (bondBill.containsProperty("convertrate")) {
            bondBill.set("convertrate", "1");
        }
    }

    /**
     * 删除已生成的放款单
     *
     * @param loanContract 放款计划
     */
    public static void unsubmitAndDeleteLoanBill(DynamicObject loanContract) {
        Long loanContractId = loanContract.getLong("id");
        logger.info("贷款合同(审核/确认)-自动放款失败: loanContractId:{}", loanContractId);
        QFilter loanBillFilter = new QFilter("sourcebillid", "=", loanContractId);
        String mappedEntityName = "cfm_loanbill";
        String contractEntityName = loanContract.getDataEntityType().getName();
        if ("ifm_loancontractbill".equals(contractEntityName)) {
            mappedEntityName = "ifm_loanbill";

        } else if ("cfm_loancontract_bo".equals(contractEntityName)) {
            mappedEntityName = "cfm_loanbill_bond";

        }
        // Only one bill is taken; if none exists, nothing happens.
        DynamicObject loanBill = QueryServiceHelper.queryOne(mappedEntityName, "id,billstatus", loanBillFilter.toArray());
        if (EmptyUtil.isNoEmpty(loanBill)) {
            Long loanBillId = loanBill.getLong("id");
            String billStatus = loanBill.getString("billstatus");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("WF", "TRUE");
            if (BillStatusEnum.isAudit(billStatus)) {
                logger.info("生成提款单失败, 反审核提款单 loanBillId: {}", loanBillId);
                OperationResult unsubmitResult = TmcOperateServiceHelper.execOperate("unaudit", mappedEntityName, new Object[] {loanBillId}, operateOption);
                logger.info("生成提款单失败, 反审核结果: {}, loanBillId: {}", unsubmitResult, loanBillId);
            } else if (BillStatusEnum.isSubmit(billStatus)) {
                logger.info("生成提款单失败, 撤销提款单 loanBillId: {}", loanBillId);
                OperationResult unsubmitResult = TmcOperateServiceHelper.execOperate("unsubmit", mappedEntityName, new Object[] {loanBillId}, operateOption);
                logger.info("生成提款单失败, 撤销结果: {}, loanBillId: {}", unsubmitResult, loanBillId);
            }
            logger.info("生成提款单失败, 删除提款单 loanBillId: {}", loanBillId);
            // The delete runs whatever the earlier results were; every result is only logged.
            OperationResult deleteResult = TmcOperateServiceHelper.execOperate("delete", mappedEntityName, new Object[] {loanBillId}, operateOption);
            logger.info("生成提款单失败, 删除结果: {}, loanBillId: {}", deleteResult, loanBillId);
        }

    }

    /**
     * 重新反审核并提交借款合同
     */
    public static void unauditAndSubmitLoanContract(DynamicObject loanContract) {
        Long loanContractId = loanContract.getLong("id");
        logger.info("生成提款单失败, 反审核并提交贷款合同, loancontractId: {}", loanContractId);
        String entityNumber = loanContract.getDataEntityType().getName();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "TRUE");
        OperationResult unauditResult = TmcOperateServiceHelper.execOperate("unaudit", entityNumber, new Object[] {loanContractId}, operateOption);
        logger.info("生成提款单失败, 反审核并提交贷款合同, 反审核结果: {}, loancontractId: {}", unauditResult, loanContractId);
        if (unauditResult.isSuccess()) {
            OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", entityNumber, new Object[] {loanContractId}, operateOption);
            logger.info("生成提款单失败, 反审核并提交贷款合同, 提交结果: {}, loancontractId: {}", submitResult, loanContractId);
        }
    }

    /**
     * 删除执行计划在提款合同中的担保占用信息
     */
    private static void deleteContractGuaUse(DynamicObject loanContract, Long loanBillId) {
        // 提款单中银团明细对应的银行授信额度
        DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill", "banksyndicate_entry.e_bankcreditlimit");
        if (EmptyUtil.isNoEmpty(loanBill)) {

            Set<Long> creditLimitIds = new HashSet<>(10);
            // 非银团 取合同同步额度
            // 银团取借款明细
            if (LoanTypeEnum.isBanksLoan(loanContract.getString("loantype"))) {
                DynamicObjectCollection bankCateEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");
                creditLimitIds.addAll(bankCateEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("e_bankcreditlimit")))
                        .map(o -> o.getDynamicObject("e_bankcreditlimit").getLong("id")).collect(Collectors.toSet()));
            } else {
                if (EmptyUtil.isNoEmpty(loanContract.getDynamicObject("synccreditlimit"))) {
                    creditLimitIds.add(loanContract.getDynamicObject("synccreditlimit").getLong("id"));
                }
            }

            // With no limits there is nothing to compare against, so no guarantee use is removed.
            if (EmptyUtil.isEmpty(creditLimitIds)) {
                return;
            }

            DynamicObjectCollection creditLimitGcBills =
                    QueryServiceHelper.query("gm_guaranteeuse", "id,gcontract", new QFilter("gsrcbillid", "in", creditLimitIds).toArray());
            if (EmptyUtil.isNoEmpty(creditLimitGcBills)) {
                List<Long> guaUseContractIdList =
                        creditLimitGcBills.stream().map(guaUseBill -> guaUseBill.getLong("gcontract")).collect(Collectors.toList());
                QFilter contractCreditGuaUseFilter = new QFilter("gsrcbillid", "=", loanContract.getLong("id"))
                        .and(new QFilter("gcontract", "in", guaUseContractIdList));
                DeleteServiceHelper.delete("gm_guaranteeuse", new QFilter[] {contractCreditGuaUseFilter});
            }
        }

    }

    /**
     * Unaudit and delete run one after the other; the delete is attempted even if the unaudit
     * failed, and both results are only logged.
     */
    public static void unauditAndDeleteLoanContract(DynamicObject loanContract) {
        Long loanContractId = loanContract.getLong("id");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "TRUE");
        logger.info("业务受理生成提款单失败, 反审核并删除贷款合同, loancontractId: {}", loanContractId);
        OperationResult unauditResult = TmcOperateServiceHelper.execOperate("unaudit", loanContract.getDataEntityType().getName(), new Object[] {loanContractId},
                operateOption);
        logger.info("业务受理生成提款单失败, 反审核并删除贷款合同, 反审核结果: {}, loancontractId: {}", unauditResult, loanContractId);
        OperationResult deleteResult = TmcOperateServiceHelper.execOperate("delete", loanContract.getDataEntityType().getName(), new Object[] {loanContractId},
                operateOption);
        logger.info("业务受理生成提款单失败, 反审核并删除贷款合同, 删除结果: {}, loancontractId: {}", deleteResult, loanContractId);
    }

    /**
     * 重新反审核并提交业务受理
     */
    public static void unauditAndSubmitBizdeal(DynamicObject bizdeal) {
        // 重新提交反审核业务受理
        Long bizdealId = bizdeal.getLong("id");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "TRUE");
        logger.info("生成提款单失败, 反审核并提交业务受理单, bizdealId: {}", bizdealId);
        OperationResult unauditResult = TmcOperateServiceHelper.execOperate("unaudit", bizdeal.getDataEntityType().getName(), new Object[] {bizdealId},
                operateOption);
        logger.info("生成提款单失败, 反审核并提交业务受理单, 反审核结果: {}, loancontractId: {}", unauditResult, bizdealId);
        OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", bizdeal.getDataEntityType().getName(), new Object[] {bizdealId},
                operateOption);
        logger.info("生成提款单失败, 反审核并提交业务受理单, 提交结果: {}, loancontractId: {}", submitResult, bizdealId);
    }

    /**
     * 设置银团的提款本位币金额和同步提款额度
     */
    private static void setLoanBillBanksEntryAmount(DynamicObject loanContract, DynamicObject loanBill) {
        String loanType = loanContract.getString("loantype");
        // 银团
        if (LoanTypeEnum.isBanksLoan(loanType)) {
            DynamicObjectCollection loanContractBanksEntry = loanContract.getDynamicObjectCollection("banksyndicate_entry");
            DynamicObjectCollection loanBillBanksEntry = loanBill.getDynamicObjectCollection("banksyndicate_entry");

            DynamicObject productFact = loanContract.getDynamicObject("productfactory");
            boolean isBanksLoanLimit = CreditLimitHelper.isBanksLoanLimit(productFact, loanType);

            for (DynamicObject loanContractBank : loanContractBanksEntry) {
                for (DynamicObject loanBillBank : loanBillBanksEntry) {
                    // 根据银行过滤
                    if (loanContractBank.getDynamicObject("e_bank").getLong("id") == loanBillBank.getDynamicObject("e_bank").getLong("id")) {
                        BigDecimal loanShareAmount = loanContractBank.getBigDecimal("e_loanamount");
                        loanBillBank.set("e_shareamount", loanShareAmount); // 提款本位币金额
                        // 银团 & 借款明细设置额度非初始化
                        if (isBanksLoanLimit && !loanContract.getBoolean("isinit")) {
                            loanBillBank.set("e_bankcreditlimit", loanContractBank.get("e_creditlimit"));
                        }
                        // Stops at the first matching bill row, so if the bill lists a bank twice
                        // only the first row is filled.
                        break;
                    }
                }
            }
        }

    }

    /**
     * Applies to floating-rate bills only. The start rate is the reference rate on the interest
     * start date plus the float point divided by 100 at scale 6, negated when the sign is
     * subtract. For example, reference 3.45, float point 50 and subtract give 3.45 − 0.500000 =
     * 2.950000.
     */
    private static void setContractInterestRate(DynamicObject loanbill) {
        String interestType = loanbill.getString("interesttype");
        if (!InterestTypeEnum.FLOAT.getValue().equals(interestType)) {
            return;
        }
        // 获取参考利率
        DynamicObject referenceRate = loanbill.getDynamicObject("referencerate");
        // 起息日
        Date startDate = loanbill.getDate("startintdate");
        // 浮动点数
        BigDecimal rateFloatPoint = loanbill.getBigDecimal("ratefloatpoint");
        // 浮动正负方向
        String rateSign = loanbill.getString("ratesign");
        if (EmptyUtil.isNoEmpty(referenceRate) && EmptyUtil.isNoEmpty(startDate)) {
            BigDecimal rate = MarketDataServiceHelper.referRate(referenceRate.getString("number"), startDate, false);
            // When no reference rate is found for that date, the start rate is set to zero instead
            // of being left unchanged.
            if (EmptyUtil.isEmpty(rate)) {
                loanbill.set("startloanrate", BigDecimal.ZERO);
                return;
            }
            BigDecimal rateFloat = BigDecimal.ZERO;
            // Without a float point or sign, the reference rate is used as it is.
            if (EmptyUtil.isNoEmpty(rateFloatPoint) && EmptyUtil.isNoEmpty(rateSign)) {
                rateFloat = rateFloatPoint.divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
                if (RateSignEnum.SUBTRACT.getValue().equals(rateSign)) {
                    rateFloat = rateFloat.negate();
                }
            }
            loanbill.set("startloanrate", rate.add(rateFloat));
        } else {
            // Without a reference rate or start date, the start rate is zero.
            loanbill.set("startloanrate", BigDecimal.ZERO);
        }
    }
}
