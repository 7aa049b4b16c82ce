/*
 * Validates interest bills and related documents at the save, submit, confirm, unconfirm and
 * unaudit steps. Failures come back as ValidateBean objects, message strings or flags, keyed by
 * loan bill id, interest bill id or repayment bill id. Batch methods run one repository or
 * QueryServiceHelper query per check and match the results back by sourcebillid. Single-bill
 * overloads wrap the bill in a one-element collection and unpack the resulting map. Checks run in
 * stages, and later stages usually receive only bills that passed earlier ones, so many paths
 * report only the first failing stage for a bill. Message text comes from an AbstractBizResource
 * chosen by the bill's datasource.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.ValidateBean;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.repository.IntBillBatchPreRepository;
import kd.tmc.cfm.common.repository.InterestBillRepository;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 计息单校验
 **/
public class InterestValidateHelper {

    /**
     * 保存时校验是否重复生成
     *
     */
    public static Map<Long, List<ExtendedDataEntity>> valiRepeatSubmit(ExtendedDataEntity[] dataEntities) {
        //保存时校验单据是否重复生成。
        Map<Long, List<ExtendedDataEntity>> repeatMap = new HashMap<>();
        // Empty input returns an empty map, so callers can iterate the result without checking it
        // first.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return repeatMap;
        }
        // exisMap remembers the first entity seen for each sourcebillid, and repeatMap receives
        // only the later ones. Example: sources A, A, B give repeatMap {A: [second A]}, with the
        // first A and B left out. Callers test containsKey, so every entity with source A, the
        // first included, is treated as repeated.
        Map<Long, ExtendedDataEntity> exisMap = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long loanBillId = (Long) dataEntity.getDataEntity().get("sourcebillid");
            ExtendedDataEntity extendedDataEntity = exisMap.get(loanBillId);
            if (extendedDataEntity != null) {
                List<ExtendedDataEntity> values = repeatMap.computeIfAbsent(loanBillId, d -> new ArrayList<>(2));
                values.add(dataEntity);
            } else {
                exisMap.put(loanBillId, dataEntity);
            }
        }
        return repeatMap;
    }


    /**
     * 提交时校验借款单是否存在未审核利息单，存在提交状态的不可以提交，存在保存状态的给出提示
     *
     * @param loanbillIds 借款单Ids
     * @return 校验结果
     */
    private static Map<Long, ValidateBean> validateOnWayInterestBill(Collection<Long> loanbillIds, AbstractBizResource bizResource) {
        // Unaudited interest bills for all loans are fetched in one query and grouped by
        // sourcebillid, so each loan is examined once however many bills it has.
        Map<Long, ValidateBean> validateMap = new HashMap<>(loanbillIds.size());
        DynamicObjectCollection interestBills = InterestBillRepository.getUnAuditIntBillByLoanBillIds(loanbillIds);
        Map<Long, List<DynamicObject>> interestBillMap = interestBills.stream().collect(Collectors.groupingBy(d -> d.getLong("sourcebillid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : interestBillMap.entrySet()) {
            Long loanBillId = entry.getKey();
            List<DynamicObject> interestBillList = entry.getValue();
            // Submitted bills take precedence. If any exist, the loan gets a blocking error
            // listing their billnos joined by commas, and continue skips the saved-bill check.
            // Example: loan L with submitted X and saved Y gets only an error naming X.
            String billnos = interestBillList.stream().filter(d -> BillStatusEnum.isSubmit(d.getString("billstatus"))).map(d -> d.getString("billno")).collect(Collectors.joining(","));
            if (EmptyUtil.isNoEmpty(billnos)) {
                validateMap.put(loanBillId, new ValidateBean(String.format(bizResource.getIbSubmitOnlyoneValidator(), billnos)));
                continue;
            }
            // Reached only when no submitted bill exists. Saved bills give a ValidateBean of type
            // "warn", a prompt rather than a block. Loans whose unaudited bills are in neither
            // status get no entry.
            billnos = interestBillList.stream().filter(d -> BillStatusEnum.isSave(d.getString("billstatus"))).map(d -> d.getString("billno")).collect(Collectors.joining(","));
            if (EmptyUtil.isNoEmpty(billnos)) {
                validateMap.put(loanBillId, new ValidateBean("warn", String.format(bizResource.getIbSubmitHavesaveValidator(), billnos)));
            }
        }
        return validateMap;
    }

    /**
     * 校验存在小于业务日期的在途还款单
     * @param loanBillDateMap : key: 借款单id,value: 单据业务日期
     * @return key: 借款单id,value:校验结果信息
     */
    private static Map<Long, ValidateBean> validateOnSubmitLessBizDateRepayBill(Map<Long, Date> loanBillDateMap, AbstractBizResource bizResource){
        Map<Long, ValidateBean> validateMap = new HashMap<>(loanBillDateMap.size());
        // Repayment bills arrive already grouped by loan id; loans with none produce no entry.
        Map<Long, List<DynamicObject>> repaymentBillMap = RepaymentBillRepository.getOnSubmitRepaymentBillByLoanIds(loanBillDateMap.keySet());
        for (Map.Entry<Long, List<DynamicObject>> entry : repaymentBillMap.entrySet()) {
            Long loanBillId = entry.getKey();
            List<DynamicObject> repaymentBills = entry.getValue();
            // validateOnSubmit removes loans with no date before calling here, so compareTo always
            // has a business date to compare against.
            Date bizDate = loanBillDateMap.get(loanBillId);
            // Only strictly earlier repayment bills count, and one dated the same as the business
            // date passes. Example: business date D with repayment bills on D-1 and D yields a
            // message naming only the D-1 bill.
            String billNos = repaymentBills.stream().filter(d ->d.getDate("bizdate").compareTo(bizDate) < 0).map(d -> d.getString("billno")).collect(Collectors.joining(","));
            if (EmptyUtil.isNoEmpty(billNos)) {
                validateMap.put(loanBillId, new ValidateBean(String.format(bizResource.getIngSubmitRepayValidator(), billNos)));
            }
        }
        return validateMap;
    }


    /**
     * 提交/重新自动计息/倒起息、倒结息时校验在途利息单与在途还款单<br/>
     * 如存在未审核利息单，存在就不可提交；<br/>
     * 利息单提交时校验是否存在日期小于利息单的在途还款单，如存在不可提交；<br/>
     *
     * @param loanBillDateMap 借款单id与利息单业务日期
     * @return key:借款单Id；value：校验结果信息
     */
    public static Map<Long, ValidateBean> validateOnSubmit(Map<Long, Date> loanBillDateMap, AbstractBizResource bizResource) {
        // Holds only loans that passed the first check and have a business date, so the second
        // check queries fewer loans and never compares against null.
        Map<Long, Date> loanBillMap = new HashMap<>(loanBillDateMap.size());

        //校验是否存在未审核利息单
        Map<Long, ValidateBean> validateBeanMap = validateOnWayInterestBill(loanBillDateMap.keySet(),bizResource);

        //筛选未存在未审核利息单的业务日期
        for (Map.Entry<Long, Date> entry : loanBillDateMap.entrySet()) {
            Long loanBillId = entry.getKey();
            // A loan that is already flagged is excluded, so it carries one message. Because the
            // key sets are then disjoint, the putAll below never overwrites an existing entry.
            if (!validateBeanMap.containsKey(loanBillId) && EmptyUtil.isNoEmpty(entry.getValue())) {
                loanBillMap.put(loanBillId, entry.getValue());
            }
        }

        //校验是否存在小于业务日期的在途还款单
        validateBeanMap.putAll(validateOnSubmitLessBizDateRepayBill(loanBillMap, bizResource));
        return validateBeanMap;
    }

    /**
     * 提交时校验开始计息日
     *
     * @param loanBillDateMap : key:借款单id,value:本次开始计息日
     */
    private static Map<Long, ValidateBean> validateForOverseaEntFill(Map<Long, Date> loanBillDateMap, AbstractBizResource bizResource) {
        Map<Long, ValidateBean> validateBeanMap = new HashMap<>(loanBillDateMap.size());
        // Only loan bills with isoverseaentfill false are loaded. Loans that are flagged, or that
        // are not found, are absent from loanBillMap and are skipped in the loop below.
        QFilter qFilter = new QFilter("id", "in", loanBillDateMap.keySet()).and("isoverseaentfill", "=", Boolean.FALSE);
        Map<Long, DynamicObject> loanBillMap = LoanBillRepository.getLoanBillByFilter(qFilter, "endinstdate,startintdate,expiredate,isoverseaentfill");
        // No loan to compare against, so every loan passes.
        if (loanBillMap.isEmpty()) {
            return validateBeanMap;
        }
        for (Map.Entry<Long, Date> entry : loanBillDateMap.entrySet()) {
            Long loanBillId = entry.getKey();

            DynamicObject loanBill = loanBillMap.get(loanBillId);
            if (loanBill == null) {
                continue;
            }

            Date startinstdate = entry.getValue();
            //校验本次开始计息日是否等于借款单结息日或者结息日的后一天
            Date endlastinstdate = loanBill.getDate("endinstdate");
            // A loan with no end interest date has no earlier settlement to line up with, so it
            // passes.
            if (endlastinstdate == null) {
                continue;
            }

            // Dates are compared as yyyyMMdd strings, which drops the time of day so only the
            // calendar day matters.
            String pageStartInstDateStr = DateUtils.formatString(startinstdate, "yyyyMMdd");
            String endinstDateStr = DateUtils.formatString(endlastinstdate, "yyyyMMdd");
            Date newStartInstDate = DateUtils.getNextDay(endlastinstdate, 1);
            String newStartInstDateStr = DateUtils.formatString(newStartInstDate, "yyyyMMdd");
            // Allowed start days are the loan's end interest day itself or the day after it.
            // Example: end interest day D accepts a start on D or D+1, while D+2 or D-1 gets the
            // error.
            List<String> newStartInstDateVals = Arrays.asList(endinstDateStr, newStartInstDateStr);
            if (!newStartInstDateVals.contains(pageStartInstDateStr)) {
                validateBeanMap.put(loanBillId, new ValidateBean(bizResource.getIbSUmbitThisdatedifflastValidator()));
            }
        }
        return validateBeanMap;
    }


    /**
     * 提交时校验，返回错误类型与错误信息<br/>
     *
     * @param startinstdate 本次起息日
     * @param loanbillId    借款单Id
     * @param bizResource   资源容器
     * @return 校验集合
     */
    @Deprecated
    public static List<Pair<String, String>> validateOnSubmit(Date startinstdate, Long loanbillId, AbstractBizResource bizResource) {
        // Passes a null business date, so the in-transit repayment check is skipped and only the
        // unaudited interest bill check and the start-date check can fire. Each bean becomes an
        // (errorType, errorInfo) pair in order.
        List<ValidateBean> validateBeans = validateOnSubmit(startinstdate, loanbillId, bizResource, null);
        List<Pair<String, String>> results = new ArrayList<>(validateBeans.size());
        for (ValidateBean validateBean : validateBeans) {
            results.add(Pair.of(validateBean.getErrorType(), validateBean.getErrorInfo()));
        }
        return results;
    }


    /**
     * 提交<br/>
     *
     * @param startinstdate 本次起息日
     * @param loanbillId    借款单Id
     * @param bizResource   资源容器
     * @return 结果
     */
    public static List<ValidateBean> validateOnSubmit(Date startinstdate, Long loanbillId, AbstractBizResource bizResource, Date bizDate) {
        // singletonMap accepts a null bizDate, and the map-based overload then leaves the loan out
        // of the repayment-bill check.
        Map<Long, Date> loanBillDateMap = Collections.singletonMap(loanbillId, bizDate);
        Map<Long, ValidateBean> validateBeanMap = validateOnSubmit(loanBillDateMap, bizResource);
        // The start-date check runs only after the in-transit checks pass and when a start date is
        // given. Replacing validateBeanMap loses nothing, because the earlier map had no entry for
        // this loan. Every map here is keyed by this loan id alone, so the returned list holds at
        // most one bean.
        if (!validateBeanMap.containsKey(loanbillId) && startinstdate != null) {
            loanBillDateMap = Collections.singletonMap(loanbillId, startinstdate);
            validateBeanMap = validateForOverseaEntFill(loanBillDateMap, bizResource);
        }
        return new ArrayList<>(validateBeanMap.values());
    }

    /**
     * 确认时,校验是否已生成预提利息单未审核或退回
     * @param interestBills 利息单
     * @return 校验集合
     */
    public static Map<Long, ValidateBean> validateOnConfirm(List<DynamicObject> interestBills) {
        // Empty input returns Collections.emptyMap(), which is immutable, so callers must not add
        // to the result.
        if (EmptyUtil.isEmpty(interestBills)) {
           return Collections.emptyMap();
        }
        Map<Long, ValidateBean> validateMap = new HashMap<>(interestBills.size());
        // One query covers all loans: it finds pre-interest bills in save or submit status whose
        // sourcebillid is among the loans of the given interest bills.
        Set<Long> loanBillIds = interestBills.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("sourcebillid", "in", loanBillIds)
                .and("billstatus", "in", Arrays.asList(BillStatusEnum.SAVE.getValue(),BillStatusEnum.SUBMIT.getValue()));
        DynamicObjectCollection preIntBills = QueryServiceHelper.query("cfm_preinterestbill", "sourcebillid", qFilter.toArray());
        Set<Long> sourceBillIds = preIntBills.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        // Results are keyed by interest bill id, not loan id, so two interest bills of the same
        // loan both get the message. Each message comes from that bill's own datasource resource.
        for (DynamicObject interestBill : interestBills) {
            if (sourceBillIds.contains(interestBill.getLong("sourcebillid"))) {
                validateMap.put(interestBill.getLong("id"),
                        new ValidateBean(BusinessHelper.getBizResource(interestBill).getIbExistNotauditPreinterest()));
            }
        }
        return validateMap;
    }

    /**
     * 确认时,校验是否已生成预提利息单未审核或退回
     * @param interestEntity 利息单
     * @return 校验结果
     */
    public static ValidateBean validateOnConfirm(DynamicObject interestEntity,Boolean isRepayment) {
        Map<Long, ValidateBean> validateBeanMap = validateOnConfirm(Collections.singletonList(interestEntity));
        // Returns the bean for this bill, or null when it passed.
        return !validateBeanMap.isEmpty() ? validateBeanMap.get(interestEntity.getLong("id")) : null;
    }

    /**
     * 反审核校验：集团外利息单校验是否已生成目标单据及是否为最后一笔利息单；其他非结算中心利息单校验确认状态。
     * @param interestBills  利息单
     * @return
     */
    public static Map<Long, ValidateBean> validateOnUnAudit(List<DynamicObject> interestBills) {
        // Empty input returns an immutable empty map.
        if (EmptyUtil.isEmpty(interestBills)) {
            return Collections.emptyMap();
        }

        Map<Long, ValidateBean> validateBeanMap = new HashMap<>(10);
        // Only audited bills are checked; bills in any other status get no entry and so pass this
        // validation.
        interestBills = interestBills.stream().filter(d -> BillStatusEnum.isAudit(d.getString("billstatus"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(interestBills)) {
            return validateBeanMap;
        }

        List<DynamicObject> outGroupBills = new ArrayList<>(interestBills.size());
        for (DynamicObject interestBill : interestBills) {
            long billId = interestBill.getLong("id");
            // Out-group bills are collected for the batched, query-based checks below. In-group
            // bills are judged here from their own fields without any query.
            if(BusinessHelper.isOutGroup(interestBill)) {
                outGroupBills.add(interestBill);
                //非结算中心单据校验确认状态
            } else if(!CreditorTypeEnum.SETTLECENTER.getValue().equals(interestBill.getString("creditortype"))) {
                // In-group bills whose creditor is not the settlement center must still be waiting
                // for confirmation, unless their category is prepaid interest. Settlement-center
                // in-group bills get no check at all.
                boolean isPrePayint = InterestbillctgEnum.isPrePayint(interestBill.getString("instbillctg"));
                if(!isPrePayint && !ConfirmStatusEnum.isWaitconfirm(interestBill.getString("confirmstatus"))) {
                    validateBeanMap.put(billId, new ValidateBean(BusinessHelper.getBizResource(interestBill).getUnauditConfirmStatus()));
                }
            }
        }

        if (!outGroupBills.isEmpty()) {
            validateBeanMap.putAll(validateOutGroupInterestBill(outGroupBills));
        }
        return validateBeanMap;
    }

    /**
     * 校验集团外数据
     * @param interestBills 利息单集合
     * @return
     */
    private static Map<Long, ValidateBean> validateOutGroupInterestBill(List<DynamicObject> interestBills) {
        // The target-bill check runs first, and bills it flags are dropped before the
        // last-interest check. This keeps one message per bill and narrows the second query.
        Map<Long, ValidateBean> validateBeanMap = validateHasTargetBill(interestBills);

        //过滤掉通过上述校验的数据，只做下面的校验，可减少下面校验查询的数据量
        List<DynamicObject> interestBillList = interestBills.stream().filter(d -> !validateBeanMap.containsKey(d.getLong("id"))).collect(Collectors.toList());
        validateBeanMap.putAll(verifyIsLastInterest(interestBillList));
        return validateBeanMap;
    }

    /**
     * 校验利息业务单据是否已经被后续单据被使用
     * @param interestBills 利息单
     * @return
     */
    private static Map<Long, ValidateBean> validateHasTargetBill(List<DynamicObject> interestBills) {
        Map<Long, ValidateBean> validateBeanMap = new HashMap<>(10);
        if (EmptyUtil.isEmpty(interestBills)) {
            return validateBeanMap;
        }

        List<Long> billIds = interestBills.stream().map(d->d.getLong("id")).collect(Collectors.toList());
        // Downstream cash pay bills in status G or F are excluded by this filter, so they do not
        // count as target bills.
        Map<String, QFilter> filterMap = Collections.singletonMap(CfmEntityEnum.CAS_PAYBILL.getValue(), new QFilter("billstatus", "not in", Arrays.asList("G", "F")));
        // The first bill's entity name is used for all of them, so the list is expected to hold
        // bills of a single entity type. The guard above ensures the list is not empty here.
        String entityName = interestBills.get(0).getDataEntityType().getName();
        // checkTargetBills returns an error string for each bill id that already has downstream
        // bills; bills with an empty or missing string pass.
        Map<Long,String> checkResultMap = BusinessHelper.checkTargetBills(entityName, billIds, null, filterMap);
        for (DynamicObject interestBill : interestBills) {
            long billId = interestBill.getLong("id");
            String error = checkResultMap.get(billId);
            if (EmptyUtil.isNoEmpty(error)) {
                validateBeanMap.put(billId, new ValidateBean(error));
            }
        }
        return validateBeanMap;
    }

    /**
     * 校验是否为最后一笔利息单数据
     * @param interestBills 利息单集合
     * @return
     */
    private static Map<Long, ValidateBean> verifyIsLastInterest(List<DynamicObject> interestBills) {
        Map<Long, ValidateBean> validateBeanMap = new HashMap<>(10);

        //过滤掉海外代付的利息单，只校验非海外代付的利息单
        interestBills = interestBills.stream().filter(d -> !isOverseaEntfill(d)).collect(Collectors.toList());
        if(interestBills.isEmpty()) {
            return validateBeanMap;
        }

        List<Long> sourceBillIds = interestBills.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("sourcebillid", "in", sourceBillIds);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // All audited interest bills of the same loans are loaded from cfm_interestbill, including
        // the bills being checked. They are grouped by loan so each bill can be compared with its
        // siblings.
        DynamicObjectCollection interestBillColl = QueryServiceHelper.query("cfm_interestbill", "id,sourcebillid,creditortype,datasource,confirmstatus,auditdate", qFilter.toArray());
        Map<Long, List<DynamicObject>> sourceBillMap = interestBillColl.stream().collect(Collectors.groupingBy(d -> d.getLong("sourcebillid")));
        for (DynamicObject interestBill : interestBills) {
            long interestBillId = interestBill.getLong("id");
            long sourceBillId = interestBill.getLong("sourcebillid");
            List<DynamicObject> intBills = sourceBillMap.get(sourceBillId);
            // For creditors other than the settlement center, only confirmed bills take part in
            // the comparison. Settlement-center bills compare against every audited bill of the
            // loan.
            if (!CreditorTypeEnum.SETTLECENTER.getValue().equals(interestBill.getString("creditortype"))) {
                intBills = intBills.stream().filter(d -> ConfirmStatusEnum.isYetconfirm(d.getString("confirmstatus"))).collect(Collectors.toList());
            }
            // Sorting by audit date, newest first, puts the most recently audited bill at index 0.
            // The grouped list is sorted in place.
            intBills.sort(Comparator.comparing(d -> d.getDate("auditdate"), Comparator.reverseOrder()));
            //校验是否为最后一笔利息单
            if (!intBills.isEmpty() && intBills.get(0).getLong("id") != interestBillId) {
                validateBeanMap.put(interestBillId, new ValidateBean(BusinessHelper.getBizResource(interestBill).getIbUnauditChecklast()));
            }
        }
        return validateBeanMap;
    }


    /**
     * 判断是否海外代付
     * @param interestBill
     * @return
     */
    private static boolean isOverseaEntfill(DynamicObject interestBill) {
        // containsProperty guards entity types that lack this field; they are treated as not
        // overseas-filled instead of failing on the read.
        return interestBill.containsProperty("isoverseaentfill") && interestBill.getBoolean("isoverseaentfill");
    }

    /**
     * 反审核时校验，有目标单据等不可反审核
     *
     * @param interestEntity 提交利息单
     * @param option         操作opt
     * @return 校验结果
     */
    public static List<ValidateBean> validateOnUnAudit(DynamicObject interestEntity, OperateOption option) {
        //提前数据校验，入参为利息单集合
        Map<Long, ValidateBean> validateBeanMap = validateOnUnAudit(Collections.singletonList(interestEntity));
        // Every entry in the map is keyed by this bill's id, so the list holds zero or one bean.
        return new ArrayList<>(validateBeanMap.values());
    }

    /**
     * 校验反确认
     * @param interestBills 利息单
     * @return
     * @param isRepayment
     */
    public static Map<Long, ValidateBean> validateOnUnConfirm(List<DynamicObject> interestBills, Boolean isRepayment) {
        Map<Long, ValidateBean> validateBeanMap = new HashMap<>(10);

        List<DynamicObject> interestBillList = new ArrayList<>(interestBills.size());

        for (DynamicObject interestBill : interestBills) {
            long interestBillId = interestBill.getLong("id");
            //校验是否为集团外单据
            if (!CreditorTypeEnum.SETTLECENTER.getValue().equals(interestBill.getString("creditortype"))) {
                if (BusinessHelper.isOutGroup(interestBill)) {
                    validateBeanMap.put(interestBillId, new ValidateBean(getBizResource(interestBill).getUnConfirmOutGroupData()));
                    continue;
                }
                //判断是否为同源单
                String entityName = interestBill.getDataEntityType().getName();
                // Same-source bills are rejected unless the unconfirm comes from a repayment,
                // signalled by isRepayment being true.
                if (BusinessHelper.isSameSource(entityName, interestBill.getString("datasource")) && !isRepayment) {
                    validateBeanMap.put(interestBillId, new ValidateBean(getBizResource(interestBill).getUnConfirmSameSourceData()));
                    continue;
                }
            }
            //校验确认状态
            if (!ConfirmStatusEnum.isYetconfirm(interestBill.getString("confirmstatus"))) {
                validateBeanMap.put(interestBillId, new ValidateBean(getBizResource(interestBill).getConfirmStatusError()));
                continue;
            }
            interestBillList.add(interestBill);
        }
        if (!interestBillList.isEmpty()) {
            //校验是否已生成目标单据
            List<DynamicObject> intBills = interestBillList.stream().filter(InterestValidateHelper::isNotSettleCenter).collect(Collectors.toList());
            validateBeanMap.putAll(validateHasTargetBill(intBills));
        }

        //校验是否为最后一笔数据
        interestBillList = interestBillList.stream().filter(d -> !validateBeanMap.containsKey(d.getLong("id"))).collect(Collectors.toList());
        validateBeanMap.putAll(verifyIsLastInterest(interestBillList));
        return validateBeanMap;
    }

    /**
     * 判断债权人不是结算中心或者数据来源不是资金管理
     * @param interestBill 利息单
     * @return
     */
    private static boolean isNotSettleCenter(DynamicObject interestBill) {
        // Returns false only when the creditor is the settlement center and the datasource is CFM.
        // Example: a settlement-center bill with any other datasource returns true.
        return !CreditorTypeEnum.SETTLECENTER.getValue().equals(interestBill.getString("creditortype")) || !DataSourceEnum.isCfm(interestBill.getString("datasource"));
    }

    /**
     * 校验反确认
     * @param interestEntity 利息单
     * @return
     * @param isRepayment
     */
    public static ValidateBean validateOnUnConfirm(DynamicObject interestEntity, Boolean isRepayment) {
        Map<Long, ValidateBean> validateBeanMap = validateOnUnConfirm(Collections.singletonList(interestEntity), isRepayment);
        // All entries share this bill's id, so the first value is the only one; null means the
        // bill passed.
        return !validateBeanMap.isEmpty() ? validateBeanMap.values().iterator().next() : null;
    }


    /**
     * 批量调用保存状态单据校验<br/>
     * 保存校验；<br/>
     * 重复生成；<br/>
     * 存在提交状态的未审核利息单不能提交，如存在保存状态的利息单,只做提示；<br/>
     * 存在业务日期小于利息单的在途还款单,不能提交;<br/>
     * 本次起息日需等于借款单结息日或其后一天；
     *
     * @param dataEntities 利息单
     * @return 校验结果 key:利息单主键，value:校验结果集合
     */
    public static Map<Long, List<ValidateBean>> batchValidateOnSaveBill(ExtendedDataEntity[] dataEntities) {
        // Only bills in save status are validated, and other bills get no entry in the result.
        List<ExtendedDataEntity> dataEntitys = Arrays.stream(dataEntities)
                .filter(d -> BillStatusEnum.isSave(d.getDataEntity().getString("billstatus"))).collect(Collectors.toList());
        Map<Long, List<ValidateBean>> validateMap = new HashMap<>(dataEntitys.size());
        if (!dataEntitys.isEmpty()) {
            //校验利息单是否重复生成
            Map<Long, List<ExtendedDataEntity>> repeatLoanMap = valiRepeatSubmit(dataEntitys.toArray(new ExtendedDataEntity[]{}));
            Set<Long> loanBillIds = dataEntitys.stream().map(d -> d.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());
            // Loan bills for the whole batch are loaded in one query, with the fields needed by
            // the save checks below.
            Map<Long, DynamicObject> loanBillMap = LoanBillRepository.getLoanBillByIds(loanBillIds, "id,lastpayinstdate,settleintmode,endinstdate,startintdate,expiredate,isoverseaentfill");
            for (ExtendedDataEntity dataEntity : dataEntitys) {
                DynamicObject loanBill = loanBillMap.get(dataEntity.getDataEntity().getLong("sourcebillid"));
                List<ValidateBean> validateBeans = validateOnSaveBill(repeatLoanMap, dataEntity.getDataEntity(), loanBill);
                // Results are keyed by interest bill id, and a bill that passes every check maps
                // to an empty list.
                validateMap.put(dataEntity.getDataEntity().getLong("id"), validateBeans);
            }
        }
        return validateMap;
    }

    /**
     * 保存时<br/>
     * 保存校验，判断单据是否重复生成，再做提交校验<br/>
     *
     * @param repeatLoanMap  重复的借款单列表
     * @param interestEntity 计息单
     * @param loanBill
     */
    private static List<ValidateBean> validateOnSaveBill(Map<Long, List<ExtendedDataEntity>> repeatLoanMap, DynamicObject interestEntity, DynamicObject loanBill) {
        List<ValidateBean> validateResults = new ArrayList<>(4);
        Date startinstdate = interestEntity.getDate("startinstdate");
        Long loanBillId = interestEntity.getLong("sourcebillid");
        // Field checks come first and end the method when they report anything, so the duplicate
        // and submit checks never run on a bill with basic field errors.
        validateResults.addAll(validateOnSave(interestEntity, loanBill));
        if (!validateResults.isEmpty()) {
            return validateResults;
        }

        // A duplicate loan blocks the submit checks. Because repeatLoanMap is keyed by loan id,
        // every bill of that loan in the batch, the first included, gets this error.
        if (repeatLoanMap.containsKey(loanBillId)) {
            validateResults.add(new ValidateBean(getBizResource(interestEntity).getPbRepeatloanbillSumbit()));
            return validateResults;
        }

        //提交校验
        validateResults.addAll(validateOnSubmit(startinstdate, loanBillId, getBizResource(interestEntity), interestEntity.getDate("bizdate")));
        return validateResults;
    }


    /**
     * 获取资源
     * @param interestEntity 利息单
     * @return
     */
    private static AbstractBizResource getBizResource(DynamicObject interestEntity) {
        // A new factory is created on each call, and the resource is picked by the bill's
        // datasource string.
        return new BizResourceFactory().getBizResource(interestEntity.getString("datasource"));
    }

    /**
     * 保存单据校验
     *
     * @param interestEntity 提交利息单
     * @return save结果
     */
    public static List<ValidateBean> validateOnSave(DynamicObject interestEntity, DynamicObject loanBill) {
        long loanbillId = interestEntity.getLong("sourcebillid");
        String dataSource = interestEntity.getString("datasource");
        Date bizdate = interestEntity.getDate("bizdate");
        Date loandate = interestEntity.getDate("loandate");
        Date startinstdate = interestEntity.getDate("startinstdate");
        Date endinstdate = interestEntity.getDate("endinstdate");
        //利息账户
        DynamicObject instbankacct = interestEntity.getDynamicObject("instbankacct");
        //企业对应选择 借款账户
        DynamicObject loanBankacct = interestEntity.getDynamicObject("loaneracctbank");
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(dataSource);

        List<ValidateBean> results = new ArrayList<>();
        //是否选择了借款单
        if (EmptyUtil.isEmpty(loanbillId) && loanbillId == 0) {
            results.add(new ValidateBean(bizResource.getIbMustChooseloanno()));
            return results;
        }

        // A missing business date ends the checks here, because the comparisons below dereference
        // bizdate.
        if (bizdate == null) {
            results.add(new ValidateBean(bizResource.getIbMustChooseBizDate()));
            return results;
        }

        //是否海外代付
        boolean overseaEntFill = interestEntity.getBoolean("isoverseaentfill");
        //投资信息
        if (DataSourceEnum.INVEST.getValue().equals(dataSource) && EmptyUtil.isEmpty(loanBankacct)) {
            results.add(new ValidateBean(bizResource.getIbMustinputLoanBankacct()));
        } else if (!DataSourceEnum.INVEST.getValue().equals(dataSource) && EmptyUtil.isEmpty(instbankacct)) {
            results.add(new ValidateBean(bizResource.getIbMustinputBankacct()));
        }

        // loanBill is read without a null check, so callers must pass the loaded loan bill for
        // this interest bill.
        Date lastpayinstdate = loanBill.getDate("lastpayinstdate");
        //校验业务日期必须大于等于上次计息日
        if (EmptyUtil.isNoEmpty(lastpayinstdate) && bizdate.compareTo(lastpayinstdate) < 0
            && !overseaEntFill) {
            results.add(new ValidateBean(String.format(bizResource.getIbSaveBizdatecompValidator(), DateUtils.formatString(lastpayinstdate, "yyyy-MM-dd"))));
        }

        //校验业务日期必须大于借款日期
        if (bizdate.compareTo(loandate) <= 0 && !LoanBillHelper.isYkx(loanBill)) {
            results.add(new ValidateBean(bizResource.getIbSavePaydateecompValidator()));
        }

        //结息日不能早于起息日
        if (endinstdate != null && startinstdate != null && endinstdate.compareTo(startinstdate) < 0) {
            results.add(new ValidateBean(bizResource.getIbSaveEndmorestartValidator()));
        }
        return results;
    }

    /**
     * 判断利息单对应的合并计息还款单是否已生成付款单、兑汇单或凭证，已生成则为false
     *
     * @param interestBills 利息
     * @return 校验结果
     */
    public static Map<Long, Boolean> checkPayCorAndInt(List<DynamicObject> interestBills) {
        // Every bill starts as TRUE, so bills outside the combine-interest case, or with no
        // matching repayment bill, come back TRUE.
        Map<Long, Boolean> map = new HashMap<>(interestBills.size());
        interestBills.forEach(d -> map.put(d.getLong("id"), Boolean.TRUE));
        // Only bills that satisfy isPayprinandinte are checked. They are grouped by repaymentid,
        // so one repayment bill's outcome is applied to all its interest bills.
        List<DynamicObject> interestBillList = interestBills.stream().filter(InterestValidateHelper::isPayprinandinte).collect(Collectors.toList());
        if (interestBillList.isEmpty()) {
            return map;
        }
        Map<Long, List<DynamicObject>> repayBillIdGroupMap = interestBillList.stream().collect(Collectors.groupingBy(d -> d.getLong("repaymentid")));
        Set<Long> loanBillIds = interestBillList.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        // A repayment bill counts only if one of its loan entries both references one of these
        // loans and is marked combine interest.
        QFilter qFilter = new QFilter("id", "in", repayBillIdGroupMap.keySet())
                .and("loans.e_loanbill", "in", loanBillIds)
                .and("loans.e_combineinst", "=", Boolean.TRUE);
        //获取本次合并计息的还款单
        List<Object> repaymentBillIds = QueryServiceHelper.queryPrimaryKeys("cfm_repaymentbill", qFilter.toArray(), null, -1);
        if (EmptyUtil.isEmpty(repaymentBillIds)) {
            return map;
        }

        // The repayment entity to inspect is derived from the first bill's entity type, so the
        // list is expected to hold a single interest bill type.
        String repayBillEntity = CfmBillCommonHelper.getRepaymentBillEntityByIntBill(interestBills.get(0).getDataEntityType().getName());

        //判断是否存在现金付款单或者兑汇
        Set<String> includeTargetEntitys = new HashSet<>(2);
        includeTargetEntitys.add("cas_paybill");
        includeTargetEntitys.add("ifm_transhandlebill");

        //筛选掉作废或者关闭的现金付款单
        Map<String, QFilter> filterMap = Collections.singletonMap("cas_paybill", new QFilter("billstatus", "not in", Arrays.asList("G", "F")));

        // Primary keys come back as Object and are cast to Long for the lookups below.
        List<Long> billIds = repaymentBillIds.stream().map(d -> (Long) d).collect(Collectors.toList());
        //获取还款单已下推的目标单据
        Map<Long, Map<String, List<String>>> targetBillNoMap = TmcBotpHelper.getTargetBillNoMap(repayBillEntity, billIds,
                null, includeTargetEntitys, filterMap);

        // Repayment bills that already have a pay or exchange bill are settled as false here. Only
        // the other combine-interest ones are checked for vouchers.
        List<Object> checkVoucherRepayIds = new ArrayList<>(repayBillIdGroupMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : repayBillIdGroupMap.entrySet()) {
            // A repayment bill with a pay or exchange bill marks its interest bills FALSE. The
            // remaining ones, if they were among the queried combine-interest ids, are queued for
            // the voucher check.
            if (targetBillNoMap.containsKey(entry.getKey())) {
                //已生成目标单据
                entry.getValue().forEach(d -> map.put(d.getLong("id"), Boolean.FALSE));
            } else if (billIds.contains(entry.getKey())) {
                checkVoucherRepayIds.add(entry.getKey());
            }
        }
        if (!checkVoucherRepayIds.isEmpty()) {
            //查询是否已存在凭证
            List<String> paymentBills = Arrays.asList("ifm_repaymentbill",
                    "cfm_repaymentbill", "cim_invest_repaybill");
            // Vouchers are looked up across the three repayment entity names in one call. Any
            // repayment id in the returned set turns its interest bills FALSE.
            Set<Long> voucherList = CfmBillCommonHelper.getVoucherList(paymentBills, checkVoucherRepayIds);
            for (Map.Entry<Long, List<DynamicObject>> entry : repayBillIdGroupMap.entrySet()) {
                if (voucherList.contains(entry.getKey())) {
                    // 已生成凭证
                    entry.getValue().forEach(d -> map.put(d.getLong("id"), Boolean.FALSE));
                }
            }
        }

        return map;
    }


    /**
     * 判断利息单是还款单生成的，实还本金合并计息
     *
     * @param interestBill 利息单
     * @return 是否满足条件
     */
    private static boolean isPayprinandinte(DynamicObject interestBill) {
        // By Java operator precedence this reads as (repaymentid set and sourcebillid set) or
        // category pay-principal-and-interest, so the category alone is enough.
        return EmptyUtil.isNoEmpty(interestBill.get("repaymentid")) && EmptyUtil.isNoEmpty(interestBill.get("sourcebillid"))
                || InterestbillctgEnum.isPayprinandinte(interestBill.getString("instbillctg"));
    }

    /**
     * 判断利息单对应的合并计息还款单是否已生成付款单、兑汇单或凭证，已生成则为false
     *
     * @param dataEntity 利息单
     * @return 校验结果
     */
    public static boolean checkPayCorAndInt(ExtendedDataEntity dataEntity) {
        // The map built for a single bill always has exactly one entry, so next() returns that
        // bill's flag.
        return checkPayCorAndInt(Collections.singletonList(dataEntity.getDataEntity())).values().iterator().next();
    }

    /**
     * 预提利息单相关逻辑校验<br/>
     * 1.同一借款单存在其他未审核预提利息单时不允许重复提交；<br/>
     * 2.非自动红冲时，起息日与未冲销或部分冲销的预提利息单区间重叠，提示在单据页面确认后提交；<br/>
     *
     * @param startinstdate 本次起息日期
     * @param endinstdate   本次结息日期
     * @param loanbillId    借款单id
     * @param loanbillno    借款单号
     * @param bizResource   资源
     */
    public static List<ValidateBean> preIntValidate(Date startinstdate, Date endinstdate, Long loanbillId,
                                                    boolean autoRedWriteOff, Long preintpk, String loanbillno, AbstractBizResource bizResource) {
        List<ValidateBean> results = new ArrayList<>();
        QFilter submitStatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());

        QFilter loanbillnoFilter = new QFilter("sourcebillid", "=", loanbillId);
        QFilter idFilter = new QFilter("id", "!=", preintpk);

        // Finds pre-interest bills of the same loan, other than preintpk itself, in any status
        // except audit. Finding even one blocks the bill and returns at once.
        DynamicObjectCollection submitInterestBills = QueryServiceHelper.query("cfm_preinterestbill", "billstatus",
                new QFilter[]{idFilter, submitStatusFilter, loanbillnoFilter});
        if (submitInterestBills.size() >= 1) {
            results.add(new ValidateBean(bizResource.getPIbSubmitOnlyoneValidator()));
            return results;
        }

        //校验预提起息日是否落在未冲销的预提利息区间
        if (EmptyUtil.isNoEmpty(startinstdate) && !autoRedWriteOff) {
            QFilter qfilter = new QFilter("loanbillno", "=", loanbillno);
            qfilter.and(new QFilter("writeoffstatus", "in", Arrays.asList("no_writeoff", "part_writeoff")));

            // The date filter is built from three terms: pre-start before the new start with
            // business date after it, pre-start equal to the new start, or pre-start after the new
            // start and no later than the new end. Example: an existing bill spanning pre-start S0
            // to business date B0 is hit by a new start strictly between S0 and B0.
            QFilter dateQFilter = new QFilter("prestartdate", "<", startinstdate).and("bizdate", ">", startinstdate)
                    .or(new QFilter("prestartdate", "=", startinstdate))
                    .or(new QFilter("prestartdate", ">", startinstdate).and("prestartdate", "<=", endinstdate));

            // idFilter is applied again so the bill being edited never matches itself.
            DynamicObjectCollection preInstIngInfos = QueryServiceHelper.query("cfm_preinterestbill", "id", new QFilter[]{idFilter, qfilter, dateQFilter});
            if (EmptyUtil.isNoEmpty(preInstIngInfos)) {
                results.add(new ValidateBean(ResManager.loadKDString("预提单起息日发生了变化，请在单据页面确认后提交。", "CfmNewBizResource_111", "tmc-cfm-common", new Object[0])));
            }
        }
        return results;
    }

    /**
     * 获取折算利息金额字段名称
     *
     * @param dataSource
     * @return
     */
    public static String getFieldName(String dataSource) {
        // The drawdown-currency label is the default. Investment and IFM sources use the
        // loan-currency label, and bond sources the issue-currency label.
        String name = ResManager.loadKDString("折提款币种利息金额", "InterestValidateHelper_1", "tmc-cfm-common", new Object[0]);
        if (DataSourceEnum.isInvest(dataSource) || DataSourceEnum.isIfm(dataSource)) {
            name = ResManager.loadKDString("折贷款币种利息金额", "InterestValidateHelper_2", "tmc-cfm-common", new Object[0]);
        } else if (DataSourceEnum.isBond(dataSource)) {
            name = ResManager.loadKDString("折发行币种利息金额", "InterestValidateHelper_3", "tmc-cfm-common", new Object[0]);
        }

        return name;
    }

    /**
     * 获取实还利息名称
     *
     * @param dataSource 数据源
     * @return
     */
    public static String getPayIntName(String dataSource) {
        // Investment and IFM sources get the "interest received" label, and every other source
        // gets "interest paid".
        if (DataSourceEnum.isInvest(dataSource) || DataSourceEnum.isIfm(dataSource)) {
            return ResManager.loadKDString("实收利息", "InterestValidateHelper_4", "tmc-cfm-common", new Object[0]);
        } else {
            return ResManager.loadKDString("实付利息", "InterestValidateHelper_5", "tmc-cfm-common", new Object[0]);
        }
    }

    /**
     * 校验还款单对应借款单是否存在业务日期晚于还款日期的在途分批计息单或利息单,有不让提交
     *
     * @param repayBills 还款单
     * @return 结果
     */
    public static Map<Long, String> validIngInterest(List<DynamicObject> repayBills) {
        Map<Long, String> validateMap = new HashMap<>(repayBills.size());
        List<DynamicObject> repayBillList = new ArrayList<>(repayBills.size());
        // Batch interest bills are checked first, for all repayment bills together. A repayment
        // bill flagged here is kept out of the interest bill check, so it carries only the batch
        // message.
        Map<Long, List<String>> batchIntBillNoMap = getSubmitLargeBizDateBatchIntBillNo(getLoanBillRepayDateMap(repayBills));
        for (DynamicObject repayBill : repayBills) {
            boolean isBreak = false;
            for (DynamicObject loanEntry : repayBill.getDynamicObjectCollection("loans")) {
                // The first loan entry with later batch bills decides the message, and break stops
                // the scan of that repayment bill's loans.
                List<String> batchIntNos = batchIntBillNoMap.get(loanEntry.getLong("e_loanbill.id"));
                if (EmptyUtil.isNoEmpty(batchIntNos)) {
                    AbstractBizResource bizResource = new BizResourceFactory().getBizResource(repayBill.getString("datasource"));
                    validateMap.put(repayBill.getLong("id"), String.format(bizResource.getIngBatchInterstBill(), String.join(",", batchIntNos)));
                    isBreak = true;
                    break;
                }
            }
            if (!isBreak) {
                repayBillList.add(repayBill);
            }
        }

        // The loan-date map is rebuilt from the remaining repayment bills only, so interest bills
        // are queried just for their loans.
        Map<Long, List<String>> intBillBillNoMap = getSubmitLargeBizDateIntBillBillNo(getLoanBillRepayDateMap(repayBillList));
        for (DynamicObject repayBill : repayBillList) {
            long repayBillId = repayBill.getLong("id");
            // There is no break here. When several loan entries have later interest bills, each
            // put replaces the previous one and the last entry's message is kept.
            for (DynamicObject loanEntry : repayBill.getDynamicObjectCollection("loans")) {
                List<String> intBillNos = intBillBillNoMap.get(loanEntry.getLong("e_loanbill.id"));
                if (EmptyUtil.isNoEmpty(intBillNos)) {
                    AbstractBizResource bizResource = new BizResourceFactory().getBizResource(repayBill.getString("datasource"));
                    validateMap.put(repayBillId, String.format(bizResource.getIngInterstBill(), String.join(",", intBillNos)));
                }
            }
        }
        return validateMap;
    }

    /**
     * 获取借款单还款日期map
     *
     * @param repayBills 还款单
     * @return 借款单还款日期map
     */
    private static Map<Long, Date> getLoanBillRepayDateMap(List<DynamicObject> repayBills) {
        Map<Long, Date> loanBillRepayDateMap = new HashMap<>(10);
        for (DynamicObject repayBill : repayBills) {
            List<Long> loanBillIds = repayBill.getDynamicObjectCollection("loans").stream().map(d -> d.getLong("e_loanbill.id")).collect(Collectors.toList());
            // Each loan id maps to the business date of the repayment bill that references it.
            // When two repayment bills in the list share a loan, the later bill's date is the one
            // kept.
            loanBillIds.forEach(d -> loanBillRepayDateMap.put(d, repayBill.getDate("bizdate")));
        }
        return loanBillRepayDateMap;
    }


    /**
     * 获取借款单在途利息单billno map，利息单业务日期晚于入参的还款日期，则获取利息单的billno
     *
     * @return 结果
     */
    private static Map<Long, List<String>> getSubmitLargeBizDateIntBillBillNo(Map<Long, Date> loanBillRepayDateMap) {
        Map<Long, List<String>> map = new HashMap<>(1);
        // Interest bills for all loans are loaded once through the repository and grouped by
        // sourcebillid.
        DynamicObjectCollection intBillColls = InterestBillRepository.getSubmitIntBillByLoanBillIds(loanBillRepayDateMap.keySet());
        Map<Long, List<DynamicObject>> intBillMap = intBillColls.stream().collect(Collectors.groupingBy(d -> d.getLong("sourcebillid")));
        for (Map.Entry<Long, Date> entry : loanBillRepayDateMap.entrySet()) {
            Long loanBillId = entry.getKey();
            List<DynamicObject> intBills = intBillMap.get(loanBillId);
            if (EmptyUtil.isNoEmpty(intBills)) {
                // The repayment date is normalised with DateUtils.getDataFormat before comparing.
                // Bills with a business date strictly after it are collected, and a loan may map
                // to an empty list when none are later.
                Date repayDate = DateUtils.getDataFormat(entry.getValue(), false);
                List<String> billnos = intBills.stream().filter(d -> d.getDate("bizdate").compareTo(repayDate) > 0).map(d -> d.getString("billno")).collect(Collectors.toList());
                map.put(loanBillId, billnos);
            }
        }
        return map;
    }

    /**
     * 获取借款单在途分批计息单billno map，单据业务日期晚于入参的还款日期，则获取其billno
     *
     * @return 结果
     */
    private static Map<Long, List<String>> getSubmitLargeBizDateBatchIntBillNo(Map<Long, Date> loanBillRepayDateMap) {
        Map<Long, List<String>> map = new HashMap<>(1);
        // An empty map skips the repository query.
        if (EmptyUtil.isEmpty(loanBillRepayDateMap)) {
            return map;
        }
        DynamicObjectCollection batchIntColls = IntBillBatchPreRepository.getSubmitBatchIntBillsByLoanBillIds(loanBillRepayDateMap.keySet());
        Map<Long, List<DynamicObject>> batchIntMap = batchIntColls.stream().collect(Collectors.groupingBy(d -> d.getLong("entry.loanbillid")));
        for (Map.Entry<Long, Date> entry: loanBillRepayDateMap.entrySet()) {
            Long loanBillId = entry.getKey();
            List<DynamicObject> batchInts = batchIntMap.get(loanBillId);
            if (EmptyUtil.isNoEmpty(batchInts)) {
                // Batch bills are grouped by their entry's loan id, and each loan's repayment date
                // is normalised the same way as for interest bills. Only bills with a strictly
                // later business date are kept, and the list may be empty.
                Date repayDate = DateUtils.getDataFormat(entry.getValue(), false);
                List<String> billnos = batchInts.stream().filter(d -> d.getDate("bizdate").compareTo(repayDate) > 0).map(d -> d.getString("billno")).collect(Collectors.toList());
                map.put(loanBillId, billnos);
            }
        }
        return map;
    }
}
