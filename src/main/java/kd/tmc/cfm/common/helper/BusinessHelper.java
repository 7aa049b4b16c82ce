/*
 * Static helpers for three jobs: stamping or clearing business-confirmation fields, deciding
 * whether a bill confirms automatically, and building error text when a bill already has
 * downstream bills. The confirmation methods only change the in-memory DynamicObjects and then
 * create or delete the opposite-side BOTP relation through DealBotpRelationHelper, so the caller
 * still has to save the bills. The checkTargetBills family looks up BOTP targets for the bill's
 * own entity and for the other-side entity given by CfmEntityEnum. It turns the bill numbers it
 * finds into localized messages, and an empty message means nothing blocks the operation. The
 * remaining methods load related loan application bills and pull ids out of bills or entries.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cfm.common.constant.CfmEntityConst;
import kd.tmc.cfm.common.enums.AutoConfirmParamEnum;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BusinessHelper {

    public static final String OP_CONFIRM = "businessconfirm";

    /**
    * @Description: 删除下游收款单、付款单
     * @param: dynamicObject
    */
    public static void delPushRecPayBill(DynamicObject dynamicObject) {
        // The lookup is keyed by this bill's own entity type name and one id, and it returns a map
        // from target entity name to the set of target bill ids.
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(dynamicObject.getDynamicObjectType().getName(), new Long[]{dynamicObject.getLong("id")});
        botpMap.forEach((k,v) -> {
            // Only cas_recbill and cas_paybill targets are deleted; downstream bills of any other
            // entity type are left as they are.
            if ("cas_recbill".equals(k) || "cas_paybill".equals(k)) {
                // Each delete runs inside a new transaction from TX.requiresNew, separate from any
                // transaction the caller holds; the handle closes when the try block ends.
                try(TXHandle requiresNew = TX.requiresNew()){
                    OperateOption operateOption = OperateOption.create();
                    // The variable isdelbypaysche = "1" is passed to the delete operation, and
                    // that operation's own handlers decide what it changes.
                    operateOption.setVariableValue("isdelbypaysche", "1");
                    TmcOperateServiceHelper.execOperate("delete", k , v.toArray(), operateOption);
                }
            }
        }
        );
    }

    /**
     * 填充业务确认信息
     *
     * @param list 单据
     */
    public static void fillConfirmInfo(List<DynamicObject> list) {
        // The fields are set on every object first, and then the opposite BOTP relation is created
        // once for the whole list; nothing is saved here.
        for (DynamicObject obj : list) {
            obj.set("confirmstatus", ConfirmStatusEnum.YETCONFIRM.getValue());
            // The confirmer is stored as the current user's id taken from the request context.
            obj.set("confirmer", RequestContext.get().getCurrUserId());
            obj.set("confirmtime", DateUtils.getCurrentTime());
        }
        //创建对方botp
        DealBotpRelationHelper.creatOppositeBotpRelation(list);
    }

    /**
     * 填充业务确认信息
     *
     * @param object 单据
     */
    public static void fillConfirmInfo(DynamicObject object) {
        // Wraps the bill in a one-element immutable list, so the behaviour matches the list
        // version exactly.
        fillConfirmInfo(Collections.singletonList(object));
    }

    /**
     * 清理业务确认信息
     *
     * @param list 单据
     */
    public static void clearConfirmInfo(List<DynamicObject> list) {
        // A plain clear resets the status to WAITCONFIRM. The other public clear methods differ
        // only in the status they set: REGISTRYING for unaudit and YETRETURN for return.
        clearConfirmInfo(list, ConfirmStatusEnum.WAITCONFIRM);
    }

    /**
     * The shared path resets each object's fields and then deletes the opposite BOTP relation once
     * for the whole list. An empty list skips the loop but still passes the list to
     * deleteOppositeBotpRelation.
     */
    private static void clearConfirmInfo(List<DynamicObject> list, ConfirmStatusEnum statusEnum) {
        for (DynamicObject obj : list) {
            clearConfirmData(obj, statusEnum);
        }
        //删除对方Botp
        DealBotpRelationHelper.deleteOppositeBotpRelation(list);
    }

    /**
     * This is the reverse of fillConfirmInfo: the status takes the given enum value, and the
     * confirmer and confirm time become null.
     */
    private static void clearConfirmData(DynamicObject obj, ConfirmStatusEnum statusEnum) {
        obj.set("confirmstatus", statusEnum.getValue());
        obj.set("confirmer", null);
        obj.set("confirmtime", null);
    }

    /**
     * 清理业务确认信息
     *
     * @param object 单据
     */
    public static void clearConfirmInfo(DynamicObject object) {
        clearConfirmInfo(Collections.singletonList(object));
    }

    /**
     * 反审核 清理业务确认信息
     *
     * @param list 单据
     */
    public static void clearConfirmInfoForUnAudit(List<DynamicObject> list) {
        clearConfirmInfo(list, ConfirmStatusEnum.REGISTRYING);
    }

    /**
     * 反审核 清理业务确认信息
     *
     * @param obj 单据
     */
    public static void clearConfirmInfoForUnAudit(DynamicObject obj) {
        clearConfirmInfoForUnAudit(Collections.singletonList(obj));
    }

    /**
     * 退回 清理业务确认信息
     *
     * @param list 单据
     */
    public static void clearConfirmInfoForBack(List<DynamicObject> list) {
        clearConfirmInfo(list, ConfirmStatusEnum.YETRETURN);
    }

    /**
     * 退回 清理业务确认信息
     *
     * @param obj 单据
     */
    public static void clearConfirmInfoForBack(DynamicObject obj) {
        clearConfirmInfoForBack(Collections.singletonList(obj));
    }

    /**
     * Only returnreason is cleared; the confirmation status and other fields are untouched.
     */
    public static void clearReturnreason(DynamicObject obj) {
        obj.set("returnreason", null);
    }

    /**
     * 获取借款合同的源借款申请单
     * @param loanContractBill 借款合同
     * @return 借款申请单
     */
    @Deprecated
    public static DynamicObject getLoanApplyBill(DynamicObject loanContractBill) {
        // This version follows the BOTP source link from cfm_loancontractbill to cfm_loan_apply,
        // while the two-argument overload reads the contract's loanapply field instead.
        return TmcBotpHelper.getSourceBill("cfm_loancontractbill", loanContractBill.getPkValue(), "cfm_loan_apply");
    }

    /**
     * Each input bill carries a loancontractbill reference. The result maps each input bill's id
     * to its loan application, and bills whose contract has no loanapply are left out of the map.
     */
    public static Map<Long, DynamicObject> getLoanApplyBill(List<DynamicObject> loans) {

        Map<Long, DynamicObject> map = new HashMap<>(loans.size());

        // 按借款合同分组
        Map<Long, List<DynamicObject>> loanBillMap = loans.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("loancontractbill.id")));
        // One query covers all referenced contracts and reads only id and loanapply.
        DynamicObjectCollection loanContractColl = QueryServiceHelper.query("cfm_loancontractbill", "id,loanapply", new QFilter("id", "in", loanBillMap.keySet()).toArray());
        // Inverts the result to loanapply id -> contract ids and drops contracts with an empty
        // loanapply. Several contracts can share one application: contracts 11 and 12 both
        // pointing to application 5 give {5:[11,12]}.
        Map<Long, List<Long>> loanContractMap = loanContractColl.stream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("loanapply"))).collect(Collectors.groupingBy(d -> d.getLong("loanapply"),
                Collectors.mapping(d -> d.getLong("id"), Collectors.toList())));

        // 借款合同均无借款申请单时返回空
        if(loanContractMap.isEmpty()){
            return map;
        }

        // Applications are loaded with only id, billno and creditlimit, so callers can read
        // nothing beyond those fields.
        DynamicObject[] loanApplys = TmcDataServiceHelper.load("cfm_loan_apply", "id,billno,creditlimit", new QFilter("id", "in", loanContractMap.keySet()).toArray());

        for (DynamicObject loanApply : loanApplys) {
            // Every loaded id comes from the keys of loanContractMap through the filter, so this
            // lookup finds a list.
            List<Long> loanContractIds = loanContractMap.get(loanApply.getLong("id"));
            for (Long loanContractId : loanContractIds) {
                // Each contract id came from a query limited to the keys of loanBillMap, so the
                // list exists.
                List<DynamicObject> loanBillList = loanBillMap.get(loanContractId);
                // Every bill under the contract maps to the same application object. With bills
                // 101 and 102 on contract 11 and application 5, both ids map to application 5.
                loanBillList.forEach(d-> map.put(d.getLong("id"), loanApply));
            }
        }
        return map;
    }



    /**
     * 获取借款合同关联的借款申请单
     * @param loanContractBill 借款合同
     * @return 借款申请单
     */
    public static DynamicObject getLoanApplyBill(DynamicObject loanContractBill,String loanEntityName) {
        // An empty or null contract returns null without any query.
        if (EmptyUtil.isEmpty(loanContractBill)) {
            return null;
        }
        // The contract is reloaded by primary key with only loanapply, so the object passed in
        // doesn't need that field loaded.
        DynamicObject contractBill = TmcDataServiceHelper.loadSingle("cfm_loancontractbill", "loanapply", new QFilter[]{new QFilter("id", "=", loanContractBill.getPkValue())});
        if(EmptyUtil.isEmpty(contractBill) || EmptyUtil.isEmpty(contractBill.getDynamicObject("loanapply"))){
            return null;
        }
        DynamicObject applyF7 = contractBill.getDynamicObject("loanapply");
        // The application is loaded with id, billno and creditlimit, the same fields as the batch
        // version.
        return TmcDataServiceHelper.loadSingle("cfm_loan_apply", "id,billno,creditlimit", new QFilter[]{new QFilter("id", "=", applyF7.getPkValue())});
    }


    /**
     * 能否自动确认
     *
     * @param dataObj 单据数据对象
     * @return true or false
     */
    public static boolean isAutoConfirm(DynamicObject dataObj) {
        // Out-of-group bills, as decided by isOutGroup, return true before any check on the entity
        // type.
        boolean isAuto = isOutGroup(dataObj);
        if (isAuto) {
            return true;
        }

        // For the remaining bills the entity type decides first: contract and invest contract
        // never auto-confirm, while lease contracts, fl_receiptbill and fl_rentpaybill always do.
        String entityName = dataObj.getDataEntityType().getName();
        // 合同单据不自动确认
        if (CfmEntityEnum.CONTRACTBILL.getValue().equals(entityName)
                || CfmEntityEnum.INVEST_CONTRACT.getValue().equals(entityName)) {
            return false;
        }
        // 租赁合同及 fl_receiptbill、fl_rentpaybill 自动确认
        if (CfmEntityConst.isLeaseContractBill(entityName)
                || "fl_receiptbill".equals(entityName)
                || "fl_rentpaybill".equals(entityName)) {
            return true;
        }

        // The datasource picks both the fund-org field and the parameter to read: INVEST reads
        // cfm001 for that org, and any other source reads cim001.
        String dataSource = dataObj.getString("datasource");
        String orgFieldName = CfmBillCommonHelper.getFundOrgFieldName(dataSource, false);
        DynamicObject org = dataObj.getDynamicObject(orgFieldName);

        // autoOps holds the auto-confirm options the org has enabled in that combo parameter.
        Set<String> autoOps = new HashSet<>(5);
        if (DataSourceEnum.INVEST.getValue().equals(dataSource)) {
            autoOps.addAll(CfmSysParamHelper.getParameterComboxs(org.getLong("id"), "cfm001"));
        } else {
            autoOps.addAll(CfmSysParamHelper.getParameterComboxs(org.getLong("id"), "cim001"));
        }

        // Each branch pairs the invest and non-invest form of one bill type with one option. For
        // example, an EXTENDBILL bill whose org has EXTEND enabled returns true, and an entity
        // that matches no branch stays false.
        if ((CfmEntityEnum.INVEST_EXTENDBILL.getValue().equals(entityName) || CfmEntityEnum.EXTENDBILL.getValue().equals(entityName)) && autoOps.contains(AutoConfirmParamEnum.EXTEND.getValue())) {  //展期通知单
            isAuto = true;
        } else if ((CfmEntityEnum.INVEST_LOANBILL.getValue().equals(entityName) || CfmEntityEnum.LOANBILL.getValue().equals(entityName)) && autoOps.contains(AutoConfirmParamEnum.LOAN.getValue())) {   //提款申请
            isAuto = true;
        } else if ((CfmEntityEnum.INVEST_INTERESTBILL.getValue().equals(entityName) || CfmEntityEnum.INTERESTBILL.getValue().equals(entityName)) && autoOps.contains(AutoConfirmParamEnum.INTEREST.getValue())) { //结息通知单
            isAuto = true;
        } else if ((CfmEntityEnum.INVEST_REPAYBILL.getValue().equals(entityName) || CfmEntityEnum.REPAYMENTBILL.getValue().equals(entityName)) && autoOps.contains(AutoConfirmParamEnum.REPAY.getValue())) {     //还本通知单
            isAuto = true;
        } else if ((CfmEntityEnum.PREINTERESTBILL.getValue().equals(entityName) || CfmEntityEnum.CIM_PREINTERESTBILL.getValue().equals(entityName)) && autoOps.contains(AutoConfirmParamEnum.PREINTEREST.getValue())) { //预提计息单
            isAuto = true;
        }
        return isAuto;
    }

    /**
     * 判断单据来源是否一致
     *
     * @param entityName 实体
     * @param dataSource 来源
     * @return 是否一致
     */
    public static boolean isSameSource(String entityName, String dataSource) {
        // True only for an INVEST source with one of the five invest entities, or a CFM source
        // with one of the five CFM entities. A mismatched pair such as INVEST_LOANBILL with the
        // CFM source gives false.
        boolean isSame = false;
        if (DataSourceEnum.INVEST.getValue().equals(dataSource)
                && (CfmEntityEnum.INVEST_CONTRACT.getValue().equals(entityName) || CfmEntityEnum.INVEST_EXTENDBILL.getValue().equals(entityName)
                || CfmEntityEnum.INVEST_LOANBILL.getValue().equals(entityName) || CfmEntityEnum.INVEST_INTERESTBILL.getValue().equals(entityName)
                || CfmEntityEnum.INVEST_REPAYBILL.getValue().equals(entityName))
                || (DataSourceEnum.CFM.getValue().equals(dataSource) && (CfmEntityEnum.CONTRACTBILL.getValue().equals(entityName) || CfmEntityEnum.EXTENDBILL.getValue().equals(
                entityName) || CfmEntityEnum.LOANBILL.getValue().equals(entityName) || CfmEntityEnum.INTERESTBILL.getValue().equals(entityName) || CfmEntityEnum.REPAYMENTBILL.getValue().equals(
                entityName)))) {
            isSame = true;
        }
        return isSame;
    }

    public static String checkTargetBills(String entityName, Long billId) {
        // Checks a single bill with no extra filters.
        return checkTargetBills(entityName, billId, null);
    }

    /**
     * 批量校验拥有下游单据（包括同方向和对方方向）的单据
     * @param entityNames 实体
     * @param billIds 单据id
     * @param filterMap 过滤器条件
     * @return 单据id对应的错误信息
     */
    public static Map<Long, String> checkTargetBills(List<String> entityNames, List<Long> billIds, Set<String> excludeEntityNames, Map<String, QFilter> filterMap){
        // When no target at all is found, the map comes back empty. Otherwise every input id gets
        // an entry, with "" for bills that have no downstream bills.
        Map<Long, String> msgMap = new HashMap<>(billIds.size());
        Map<Long, Map<String, List<String>>> targetBillNoMap = new HashMap<>(billIds.size());
        for (String entityName: entityNames) {
            // For ifm_interestbill, ifm_transhandlebill and ifm_rectransbill are added to the
            // exclusions. The caller's set is changed when one was passed, and the additions also
            // apply to later entity names in the loop.
            if (StringUtils.equals(entityName, "ifm_interestbill")) {
                if (excludeEntityNames == null) {
                    excludeEntityNames = new HashSet<>(1);
                }
                excludeEntityNames.add("ifm_transhandlebill");
                excludeEntityNames.add("ifm_rectransbill");
            }
            // Returns, per bill id, a map from target entity name to the target bill numbers.
            Map<Long, Map<String, List<String>>> billNoMap = TmcBotpHelper.getTargetBillNoMap(entityName, billIds, excludeEntityNames, null, filterMap);
            for (Map.Entry<Long, Map<String, List<String>>> entry : billNoMap.entrySet()) {
                Long billId = entry.getKey();
                // Results for all entity names are merged per bill. Because putAll is used, a
                // later entity's list for the same target entity replaces the earlier one.
                Map<String, List<String>> listMap = targetBillNoMap.computeIfAbsent(billId, d -> new HashMap<>(2));
                listMap.putAll(entry.getValue());
            }
        }

        if(EmptyUtil.isEmpty(targetBillNoMap)){
            return msgMap;
        }
        // 拼接下游单据错误信息
        for (Long billId : billIds) {
            StringBuilder msgBuilder = new StringBuilder();
            Map<String, List<String>> billnoMap = targetBillNoMap.get(billId);
            if(EmptyUtil.isEmpty(billnoMap)){
                continue;
            }
            for(Map.Entry<String, List<String>> entry: billnoMap.entrySet()){
                String entityDisplayName = EntityMetadataCache.getDataEntityType(entry.getKey()).getDisplayName().getLocaleValue();
                String billNos = entry.getValue().stream().collect(Collectors.joining(","));
                // Each target entity adds one segment with its bill numbers joined by commas, so
                // two pay bills P1 and P2 appear as "P1,P2"; the general failure header is put in
                // front afterwards.
                String msg = String.format(ResManager.loadKDString("%1$s单据[%2$s]。", "AbstractBizResource_101", "tmc-cfm-common"), entityDisplayName, billNos);
                msgBuilder.append(msg);
            }
            msgBuilder.insert(0, ResManager.loadKDString("操作失败，已存在下游单据。", "AbstractBizResource_100", "tmc-cfm-common"));
            msgMap.put(billId, msgBuilder.toString());
        }
        billIds.forEach(d-> msgMap.putIfAbsent(d, ""));
        return msgMap;
    }

    /**
     * The other-side entity name from CfmEntityEnum is added when one exists, so downstream bills
     * in both directions block the operation.
     */
    public static Map<Long, String> checkTargetBills(String entityName, List<Long> billIds, Set<String> excludeEntityNames, Map<String, QFilter> filterMap){
        List<String> entityNames = new ArrayList<>(2);
        entityNames.add(entityName);
        // 还需要检查相反方向的单据
        String oppoEntityName = CfmEntityEnum.getOtherSideEntityName(entityName);
        if(EmptyUtil.isNoEmpty(oppoEntityName)){
            entityNames.add(oppoEntityName);
        }
        return checkTargetBills(entityNames, billIds, excludeEntityNames, filterMap);
    }

    /**
     * 校验拥有下游/对方单据的单据
     * @param entityName 实体
     * @param billId 单据id
     * @param filterMap 过滤器条件
     * @return 错误信息
     */
    public static String checkTargetBills(String entityName, Long billId, Map<String, QFilter> filterMap) {
        // The resource is taken for an empty datasource key and is used only for the message
        // header.
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource("");

        StringBuilder msg = new StringBuilder();
        // The first pass covers direct targets of this bill's own entity.
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billId});
        if (botpMap != null && botpMap.size() > 0) {
            for (Map.Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
                String key = entry.getKey();
                // For ifm_interestbill, targets in ifm_transhandlebill are ignored.
                HashSet<Long> targetBillIds = entry.getValue();

                // 利息通知单需要排除交易处理单
                if (StringUtils.equals(entityName, "ifm_interestbill") && StringUtils.equals(key, "ifm_transhandlebill")) {
                    continue;
                }
                // checkForYkx may remove prepaid-interest ids from targetBillIds, which is the set
                // held in botpMap, and the entry is skipped when no ids are left.
                if (checkForYkx(filterMap, key, targetBillIds)) {
                    continue;
                }

                // Settlement-type targets are skipped when the source bill's creditortype is
                // settlecenter.
                if (checkForSettle(key, entityName, billId)) {
                    continue;
                }
                // A filter keyed by the target entity name narrows which target bills count.
                QFilter filter = null == filterMap ? null : filterMap.get(key);
                String existBillsMsg = findExistBillsMsg(key, targetBillIds, filter);
                msg.append(existBillsMsg);
            }
        }

        // The second pass looks up the other-side entity under the same billId. It counts only
        // cas_paybill and cas_recbill targets and applies neither the ykx skip nor the settle
        // skip.
        String otherSideEntityName = getOtherSideEntityName(entityName);

        if(!StringUtils.isBlank(otherSideEntityName)) {
            botpMap = BFTrackerServiceHelper.findTargetBills(otherSideEntityName, new Long[]{billId});
            if (botpMap != null && botpMap.size() > 0) {
                HashSet<Long> payBillIds = botpMap.get(CfmEntityEnum.CAS_PAYBILL.getValue());
                QFilter filter = null == filterMap ? null : filterMap.get(CfmEntityEnum.CAS_PAYBILL.getValue());
                if (payBillIds != null && payBillIds.size() > 0) {
                    String existBillsMsg = findExistBillsMsg(CfmEntityEnum.CAS_PAYBILL.getValue(), payBillIds, filter);
                    msg.append(existBillsMsg);
                }

                HashSet<Long> recBillIds = botpMap.get(CfmEntityEnum.CAS_RECBILL.getValue());
                filter = null == filterMap ? null : filterMap.get(CfmEntityEnum.CAS_RECBILL.getValue());
                if (recBillIds != null && recBillIds.size() > 0) {
                    String existBillsMsg = findExistBillsMsg(CfmEntityEnum.CAS_RECBILL.getValue(), recBillIds, filter);
                    msg.append(existBillsMsg);
                }
            }
        }

        // The header is added only when a segment exists, so an empty string means no blocking
        // downstream bill.
        if(msg.length()>0){
            msg.insert(0, bizResource.getExistTargetBillError());
        }
        return msg.toString();
    }

    /**
     * Targets removed by the optional filter add nothing, and "" is returned when none remain. The
     * display name falls back to the entity key when it is blank.
     */
    public static String findExistBillsMsg(String targetEntityName, HashSet<Long> targetBillIds, QFilter filter){
        QFilter qfilter = new QFilter("id", "in", targetBillIds);
        if(EmptyUtil.isNoEmpty(filter)){
            qfilter.and(filter);
        }
        DynamicObjectCollection query = QueryServiceHelper.query(targetEntityName, "billno", new QFilter[]{ qfilter});
        if(query!= null && query.size() > 0){
            List<String> billnos = query.stream().map(v -> v.getString("billno")).collect(Collectors.toList());
            String targetBillName = EntityMetadataCache.getDataEntityType(targetEntityName).getDisplayName().getLocaleValue();
            return String.format(new BizResourceFactory().getBizResource("").getExistTargetBillDetail(), StringUtils.isBlank(targetBillName) ? targetEntityName : targetBillName, String.join(",", billnos));
        }
        return "";
    }

    private static String getOtherSideEntityName(String entityName){
        return CfmEntityEnum.getOtherSideEntityName(entityName);
    }
    //双语
    public static String getLocalValue(DynamicObject obj,String prop) {
        if (EmptyUtil.isEmpty(obj) || EmptyUtil.isEmpty(prop))
            return "";
        String localeValue = obj.getLocaleString(prop).getLocaleValue();
        if (EmptyUtil.isEmpty(localeValue)){
            String value = obj.getString(prop);
            return EmptyUtil.isEmpty(value) ? "" : value;
        }else {
            return localeValue;
        }
    }

    /**
     * All bills are taken to share the entity type of the first one. ifm_rectransbill and
     * ifm_transhandlebill targets are excluded, and the other-side entity is still checked.
     */
    public static Map<Long, String> checkTargetBillForInnerLoan(List<DynamicObject> bills, Map<String, QFilter> extFilterMap) {
        if(EmptyUtil.isEmpty(bills)){
            return Collections.emptyMap();
        }
        List<Long> billIds = bills.stream().map(d->d.getLong("id")).collect(Collectors.toList());
        Set<String> excludeTargetEntitys = new HashSet<>(10);
        excludeTargetEntitys.add("ifm_rectransbill");
        excludeTargetEntitys.add("ifm_transhandlebill");
        return BusinessHelper.checkTargetBills(bills.get(0).getDataEntityType().getName(), billIds, excludeTargetEntitys, extFilterMap);
    }

    /**
     * The entity type is again taken from the first bill, and the other-side entity is checked as
     * well.
     */
    public static Map<Long, String> checkTargetBillForNotInnerLoan(List<DynamicObject> bills, Map<String, QFilter> extFilterMap) {
        if(EmptyUtil.isEmpty(bills)){
            return Collections.emptyMap();
        }
        String entityName = bills.get(0).getDataEntityType().getName();
        List<Long> billIds = bills.stream().map(d->d.getLong("id")).collect(Collectors.toList());

        Map<String,QFilter> filterMap = new HashMap<>(16);
        // Pay bills whose billstatus is G or F don't count as downstream bills. A cas_paybill
        // entry in extFilterMap replaces this filter, because putAll runs afterwards.
        filterMap.put(CfmEntityEnum.CAS_PAYBILL.getValue(), new QFilter("billstatus", "not in", Arrays.asList("G", "F")));

        if(EmptyUtil.isNoEmpty(extFilterMap)){
            filterMap.putAll(extFilterMap);
        }
        return BusinessHelper.checkTargetBills(entityName, billIds, null, filterMap);
    }


    public static String checkTargetBillForInnerLoan(String entityName, Long billId, AbstractBizResource bizResource) {
        // Delegates with no filters.
        return checkTargetBillForInnerLoan(entityName, billId, bizResource, null);
    }

    /**
     * Only direct targets are checked, with no other-side pass. findExistBillsMsg gets a null
     * filter, so filterMap matters only for the ykx check.
     */
    public static String checkTargetBillForInnerLoan(String entityName, Long billId, AbstractBizResource bizResource, Map<String, QFilter> filterMap) {
        StringBuilder msg = new StringBuilder();
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(entityName, new Long[]{billId});
        if (botpMap != null && botpMap.size() > 0) {
            for (Map.Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
                String billName = entry.getKey();
                String key = entry.getKey();
                HashSet<Long> targetBillIds = entry.getValue();

                //排除 ifm_rectransbill 和 ifm_transhandlebill 下游单据
                if ("ifm_rectransbill".equals(billName) || "ifm_transhandlebill".equals(billName)) {
                    continue;
                }

                if (checkForYkx(filterMap, key, targetBillIds)) {
                    continue;
                }

                String existBillsMsg = findExistBillsMsg(key, targetBillIds, null);
                msg.append(existBillsMsg);
            }
        }
        if(msg.length()>0){
            msg.insert(0, bizResource.getExistTargetBillError());
        }
        return msg.toString();
    }

    /**
     * Acts only when filterMap has the key ykx, whose value is never read, and the target is an
     * interest bill. It removes ids whose instbillctg is PREPAYINT from the caller's set. For
     * targets {1,2} where bill 1 is PREPAYINT, the set becomes {2} and the result is false.
     */
    private static boolean checkForYkx(Map<String, QFilter> filterMap, String entityName, HashSet<Long> targetBillIds) {
        if (filterMap == null || !filterMap.containsKey("ykx")) {
            return false;
        }
        if (!CfmEntityEnum.isInterestBill(entityName)) {
            return false;
        }
        QFilter qFilter = new QFilter("id", "in", targetBillIds).and("instbillctg", "=", InterestbillctgEnum.PREPAYINT.getValue());
        DynamicObjectCollection interestBills = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(interestBills)) {
            for (DynamicObject interestBill : interestBills) {
                targetBillIds.remove(interestBill.getLong("id"));
            }
        }
        return targetBillIds.isEmpty();
    }

    /**
     * Applies only to the five listed target types. It runs one query for the source bill's
     * creditortype each time a listed target entry is met.
     */
    private static boolean checkForSettle(String key, String entityName, Long billId) {
        List<String> checkBills = Arrays.asList("cas_recbill", "cas_paybill", "ifm_transhandlebill",
                "ifm_rectransbill", "cas_bankjournal");
        if (!checkBills.contains(key)) {
            return false;
        }
        DynamicObject bill = QueryServiceHelper.queryOne(entityName, "creditortype", new QFilter[]{ new QFilter("id", "=", billId) });
        return null != bill && StringUtils.equals(bill.getString("creditortype"), "settlecenter");
    }


    /**
     * Invest-source bills are judged by debtortype and other bills by creditortype. A settlecenter
     * creditor counts as inside the group.
     */
    public static boolean isOutGroup(DynamicObject dataObj) {
        boolean isOutGroup;
        if (DataSourceEnum.isInvest(dataObj.getString("datasource"))) {
            isOutGroup = !CreditorTypeEnum.isInnerUnit(dataObj.getString("debtortype"));
        } else {
            String creditorType = dataObj.getString("creditortype");
            isOutGroup = !CreditorTypeEnum.isInnerUnit(creditorType) && !CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType);
        }
        return isOutGroup;
    }

    /**
     * 获取单据体里的对应 f7 字段集合
     * @param enties 单据体
     * @param key f7 字段
     * @return f7 字段的id集合
     */
    public static Set<Long> getEntryBillIds(DynamicObjectCollection enties, String key) {
        // Empty inputs give a new mutable empty set. Rows with an empty f7 value are skipped, and
        // duplicate ids collapse into one.
        Set<Long> col = new HashSet<>();
        if (EmptyUtil.isEmpty(enties) || EmptyUtil.isEmpty(key)) {
            return col;
        }
        col = enties.stream().filter(o->EmptyUtil.isNoEmpty(o.getDynamicObject(key))).map(o -> o.getDynamicObject(key).getLong("id")).collect(Collectors.toSet());
        return col;
    }

    /**
     * Empty input gives an immutable empty list; otherwise ids keep the input order.
     */
    public static List<Long> getBillIds(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return Collections.emptyList();
        }
        return dataEntities.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
    }

    public static List<Long> getBizBillIds(List<DynamicObject> bills) {
        if (EmptyUtil.isEmpty(bills)) {
            return Collections.emptyList();
        }
        return bills.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }

    public static Long getBillId(ExtendedDataEntity dataEntity) {
        return dataEntity.getDataEntity().getLong("id");
    }

    /**
     * Returns the wrapped data entities in input order, or an immutable empty list for empty
     * input.
     */
    public static List<DynamicObject> getBills(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return Collections.emptyList();
        }
        return dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
    }

    public static int getCurrencyPresion(DynamicObject currency) {
        // Falls back to a precision of 2 when the currency is empty.
        return EmptyUtil.isNoEmpty(currency) ? currency.getInt("amtprecision"): 2;
    }

    public static AbstractBizResource getBizResource(DynamicObject bill) {
        // The resource is chosen by the bill's datasource, unlike checkTargetBills, which always
        // uses the empty key.
        return new BizResourceFactory().getBizResource(bill.getString("datasource"));
    }
}
