/*
 * Supports writing off audited, confirmed interest bills against their accrual (pre-interest)
 * bills, and reversing that write-off. The verify methods check a selection of interest bills and
 * show a tip on the view when it fails. writeOff then spends a write-off amount over accrual bills
 * ordered by accrual start date, through updatePreIntBill, and saves one relation row per touched
 * bill under a batch id; getWriteOffRelations reads those rows back by batch. Other methods write
 * the latest accrual end date back to loan or deposit bills and read per-organization string
 * parameters.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LastPreIntDateEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 利息单冲销Helper
 */
public class IntBillWriteOffHelper {

    /**
     * 获取借款单
     */
    public static DynamicObject getLoanBill(DynamicObject[] interestBills) {
        // Only the first interest bill is read, so the array must be non-empty; verifyCanWriteOff
        // rejects selections that span more than one loanbillno.
        String loanBillNo = interestBills[0].getString("loanbillno");
        QFilter filter = new QFilter("billno", "=", loanBillNo);
        return TmcDataServiceHelper.loadSingle("cfm_loanbill", "drawtype,notrepayamount", filter.toArray());
    }

    /**
     * 查询计提单
     */
    public static DynamicObject[] getPreIntBills(DynamicObject[] interestBills, List preIntBillIds) {
        // 已审核
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 已确认
        filter.and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        // 未冲销金额不为0
        filter.and("nowriteoffamt", "!=", 0L);
        // 排除已冲销、红字冲销
        List<String> writeOffStatus = Arrays.asList(WriteOffStatusEnum.WRITEOFF.getValue(),
                WriteOffStatusEnum.RED_WRITEOFF.getValue());
        // Partially written-off accrual bills still match, because only full and red write-off
        // statuses are excluded.
        filter.and("writeoffstatus", "not in", writeOffStatus);
        // 借款合同编号
        if (EmptyUtil.isEmpty(preIntBillIds))
            filter.and("loanbillno", "=", interestBills[0].getString("loanbillno"));
        else
            filter.and("id", "in", preIntBillIds);
        // An empty preIntBillIds selects by the first interest bill's loanbillno; otherwise only
        // the given ids are loaded, still under the status filters above. Results are ordered by
        // bizdate ascending.
        return TmcDataServiceHelper.load("cfm_preinterestbill",
                "id,bizdate,billno,recordstatus,org,textcreditor,currency,prestartdate,prestenddate,actpreinstamt," +
                        "nowriteoffamt,writeoffamt,writeoffstatus,operatetype,beforewriteoffamt",
                filter.toArray(), "bizdate asc");
    }

    /**
     * 根据计提单id获取计提单
     */
    public static DynamicObject[] getWriteOffPreIntBills(Object ids) {
        QFilter filter = new QFilter("id", "in", ids);
        // Unlike getPreIntBills, no status filter is applied and beforewriteoffamt is not among
        // the loaded fields.
        return TmcDataServiceHelper.load("cfm_preinterestbill",
                "id,bizdate,billno,recordstatus,org,textcreditor,currency,prestartdate,prestenddate,actpreinstamt," +
                        "nowriteoffamt,writeoffamt,writeoffstatus,operatetype",
                filter.toArray(), "bizdate asc");
    }

    /**
     * 获取计提单冲销关系
     */
    public static DynamicObjectCollection getWriteOffRelations(DynamicObject[] interestBills) {
        // The batch id is taken from the first interest bill; the rows found are the ones
        // genWriteOffRelation created with that batchnoid.
        long batchNo = interestBills[0].getLong("batchnoid");
        QFilter filter = new QFilter("batchnoid", "=", batchNo);
        return QueryServiceHelper.query("cfm_instwriteoff_relation", "preinstbillid,amount", filter.toArray());
    }

    /**
     * 校验利息单是否可以冲销
     */
    public static boolean verifyCanWriteOff(IFormView view, List ids) {
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObject[] intBills = TmcDataServiceHelper.load("cfm_interestbill",
                "billstatus,writeoffstatus,org,currency,bizdate,loanbillno,confirmstatus,creditortype,creditorg,datasource", filter.toArray());
        // The first bill that is not audited, not confirmed, or has a write-off status other than
        // empty or NO_WRITEOFF stops the check with a tip and returns false.
        for (DynamicObject intBill : intBills) {
            String billStatus = intBill.getString("billstatus");
            String writeOffStatus = intBill.getString("writeoffstatus");
            String confirmStatus = intBill.getString("confirmstatus");
            // 校验单据状态
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)
                    || !ConfirmStatusEnum.YETCONFIRM.getValue().equals(confirmStatus)
                    || !EmptyUtil.isEmpty(writeOffStatus) && !WriteOffStatusEnum.NO_WRITEOFF.getValue().equals(writeOffStatus)) {
                // 已审核已确认且未冲销单据允许冲销。
                String message = ResManager.loadKDString("已审核已确认且未冲销单据允许冲销。",
                        "IntBillWriteOffHelper_4", "tmc-cfm-common", new Object[0]);
                view.showTipNotification(message);
                return false;
            }
            // The organization field is chosen per bill by BatchIntBillHelper, and that
            // organization's parameter decides whether red write-off mode blocks the operation.
            String mainOrgFeild = BatchIntBillHelper.getMainOrgFeild(intBill);
            if (isRedWriteOffParam(intBill.getDynamicObject(mainOrgFeild).getLong("id"))) {
                // 请选择参数:全额冲销法。
                String message = ResManager.loadKDString("请选择参数：全额冲销法。",
                        "IntBillWriteOffHelper_0", "tmc-cfm-common", new Object[0]);
                view.showTipNotification(message);
                return false;
            }
        }
        // 借款合同
        Set<String> loanBillNos = Arrays.stream(intBills).map(v -> v.getString("loanbillno")).collect(Collectors.toSet());
        // All selected bills must belong to one loanbillno; the %s in the message is filled with
        // the label from getBillName.
        if (loanBillNos.size() > 1) {
            String message = String.format(ResManager.loadKDString("请选择相同%s单的利息单进行冲销。",
                    "IntBillWriteOffHelper_3", "tmc-cfm-common", new Object[0]), getBillName(view));
            view.showTipNotification(message);
            return false;
        }

        // 选中单据中，最小的业务日期
        Date minBizDate = Arrays.stream(intBills).map(v -> v.getDate("bizdate")).min(Date::compareTo).get();
        // If the load returns no bills, min() is empty and get() above throws
        // NoSuchElementException.
        filter = new QFilter("bizdate", "<=", minBizDate);
        filter = filter.and(new QFilter("writeoffstatus", "!=", WriteOffStatusEnum.WRITEOFF.getValue()));
        filter = filter.and(new QFilter("id", "not in", ids));
        filter = filter.and(new QFilter("loanbillno", "in", loanBillNos));

        // Looks for another bill on the same loan with a bizdate on or before the earliest
        // selected one that is not fully written off; e.g. a bill dated earlier than a selected
        // one triggers the tip.
        boolean isExistLessDateBill = TmcDataServiceHelper.exists("cfm_interestbill", filter.toArray());
        if (isExistLessDateBill) {
            String message = ResManager.loadKDString("存在前序未冲销付息单。",
                    "IntBillWriteOffHelper_5", "tmc-cfm-common", new Object[0]);
            view.showTipNotification(message);
        }
        // The earlier-bill check only warns; the method still returns true after showing that tip.
        return true;
    }

    /**
     * 校验是否可以反冲销
     */
    public static boolean verifyCanUnWriteOff(IFormView view, List ids) {
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObject[] intBills = TmcDataServiceHelper.load("cfm_interestbill",
                "billstatus,writeoffstatus,org,currency,bizdate,loanbillno,datasource,creditortype,creditorg", filter.toArray());
        for (DynamicObject intBill : intBills) {
            // The organization parameter is checked before the status, so a red write-off
            // organization gets that message first.
            long orgId = intBill.getDynamicObject(BatchIntBillHelper.getMainOrgFeild(intBill)).getLong("id");
            if (!verifyWriteOffParam(view, orgId)) return false;
            String writeOffStatus = intBill.getString("writeoffstatus");
            // PART_WRITEOFF and NO_WRITEOFF bills are both rejected; only fully written-off bills
            // can be reversed.
            if (!WriteOffStatusEnum.WRITEOFF.getValue().equals(writeOffStatus)) {
                // '已冲销单据才允许反冲销。'
                String message = ResManager.loadKDString("已冲销单据才允许反冲销。",
                        "IntBillWriteOffHelper_6", "tmc-cfm-common", new Object[0]);
                view.showTipNotification(message);
                return false;
            }
        }
        return true;
    }

    /**
     * 校验冲销参数，红字冲销参数时不允许操作
     */
    private static boolean verifyWriteOffParam(IFormView view, Long orgId) {
        boolean isRedWriteOffParam = isRedWriteOffParam(orgId);
        if (isRedWriteOffParam) {
            String message = ResManager.loadKDString("请选择参数：全额冲销法。",
                    "IntBillWriteOffHelper_0", "tmc-cfm-common", new Object[0]);
            view.showTipNotification(message);
            return false;
        }
        return true;
    }

    /**
     * 计提单冲销
     */
    public static void writeOff(DynamicObject[] preInstBills, BigDecimal writeOffAmt, long batchNoId, boolean isAllWriteOff) {
        List<DynamicObject> relationList = new ArrayList<>();
        // Accrual bills are consumed in ascending prestartdate order; the list holds the same
        // objects as the array, so the caller sees every change.
        List<DynamicObject> preIntBills = Arrays.stream(preInstBills).sorted(Comparator.comparing(o -> o.getDate("prestartdate"))).collect(Collectors.toList());
        for (DynamicObject preIntBill : preIntBills) {
            // 未冲销金额
            BigDecimal noWriteOffAmt = preIntBill.getBigDecimal("nowriteoffamt");
            // Bills whose operatetype is not PREINT take part with their unwritten amount negated,
            // so they enlarge rather than reduce the remaining amount.
            boolean isPreInt = PreIntOperateTypeEnum.PREINT.getValue().equals(preIntBill.getString("operatetype"));
            // 非计提类型的单据，未冲销金额取反后参与扣减
            BigDecimal leftNoWriteOffAmt = isPreInt ? noWriteOffAmt : noWriteOffAmt.negate();
            if (writeOffAmt.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal beforeWriteOffAmt = writeOffAmt;
                // Example: 100 to write off, bill A with 60 leaves 40 and A takes 60; bill B with
                // 50 leaves -10, so B takes only the 40 that was left.
                writeOffAmt = writeOffAmt.subtract(leftNoWriteOffAmt);
                BigDecimal actWriteOffAmt = (writeOffAmt.compareTo(BigDecimal.ZERO) >= 0) ? leftNoWriteOffAmt : beforeWriteOffAmt;
                // updatePreIntBill returns the same object, updated in place, so the relation
                // below reads the updated bill.
                preIntBill = updatePreIntBill(preIntBill, actWriteOffAmt, true, isAllWriteOff);
                DynamicObject relation = genWriteOffRelation(preIntBill, batchNoId, actWriteOffAmt);
                relationList.add(relation);
            } else if (isAllWriteOff) {
                // 全额冲销法
                preIntBill.set("nowriteoffamt", BigDecimal.ZERO);
                // With the full write-off method, bills the positive amount did not reach are
                // zeroed, and their old unwritten amount goes to beforewriteoffamt for later
                // reversal.
                preIntBill.set("beforewriteoffamt", noWriteOffAmt);
                preIntBill.set("writeoffstatus", WriteOffStatusEnum.WRITEOFF.getValue());
                // A zero-amount relation still records that this bill joined the batch.
                DynamicObject relation = genWriteOffRelation(preIntBill, batchNoId, BigDecimal.ZERO);
                relationList.add(relation);
            }
        }
        // Only the relation rows are saved here; the changed accrual bills are left for the caller
        // to save.
        SaveServiceHelper.save(relationList.toArray(new DynamicObject[relationList.size()]));
    }

    /**
     * 生成冲销关系
     */
    private static DynamicObject genWriteOffRelation(DynamicObject preIntBill, long batchNoId, BigDecimal writeOffAmt) {
        DynamicObject relation = TmcDataServiceHelper.newDynamicObject("cfm_instwriteoff_relation");
        relation.set("batchnoid", batchNoId);
        relation.set("preinstbillid", preIntBill.getLong("id"));
        relation.set("currency", preIntBill.getDynamicObject("currency"));
        relation.set("amount", writeOffAmt);
        return relation;
    }

    /**
     * 计提单更新
     *
     * @param preIntBill    计提单
     * @param actWriteOffAmt 冲销金额
     * @param isWriteOff    true: 冲销； false：反冲销
     * @param isAllWriteOff 是否全额冲销法
     */
    public static DynamicObject updatePreIntBill(DynamicObject preIntBill, BigDecimal actWriteOffAmt, boolean isWriteOff, boolean isAllWriteOff) {
        // Despite its name, this holds the current unwritten amount (nowriteoffamt), not the
        // accrued amount.
        BigDecimal actPreInstAmt = preIntBill.getBigDecimal("nowriteoffamt");
        BigDecimal beforeWriteOffAmt = preIntBill.getBigDecimal("beforewriteoffamt");
        BigDecimal noWriteOffAmt;
        if (isWriteOff) {
            preIntBill.set("writeoffamt", preIntBill.getBigDecimal("writeoffamt").add(actWriteOffAmt));
            // Example: 60 unwritten minus 60 written off gives 0 (WRITEOFF below); 50 minus 40
            // gives 10, which is then checked against actpreinstamt.
            noWriteOffAmt = actPreInstAmt.subtract(actWriteOffAmt);
            if (isAllWriteOff) {
                noWriteOffAmt = BigDecimal.ZERO;
                // Keeps the pre-write-off unwritten amount so that reversal can restore it.
                preIntBill.set("beforewriteoffamt", actPreInstAmt);
            }
        } else {
            // A reversal adds the amount back: 0 unwritten plus 40 reversed gives 40, and
            // writeoffamt drops by 40.
            noWriteOffAmt = actPreInstAmt.add(actWriteOffAmt);
            preIntBill.set("writeoffamt", preIntBill.getBigDecimal("writeoffamt").subtract(actWriteOffAmt));
            // 全额冲销要把未冲销金额/冲销金额恢复到原来的情况
            if (beforeWriteOffAmt.compareTo(BigDecimal.ZERO) > 0) {
                noWriteOffAmt = beforeWriteOffAmt;
                BigDecimal writeOffAmt = preIntBill.getBigDecimal("writeoffamt");
                if (writeOffAmt.compareTo(BigDecimal.ZERO) > 0) {
                    noWriteOffAmt = preIntBill.getBigDecimal("actpreinstamt").subtract(writeOffAmt);
                }
            }
            // Every reversal clears the stored pre-write-off amount, whichever branch set the
            // unwritten value.
            preIntBill.set("beforewriteoffamt", BigDecimal.ZERO);
        }

        preIntBill.set("nowriteoffamt", noWriteOffAmt);
        // 未冲销金额不大于0，则为已冲销
        if (noWriteOffAmt.compareTo(BigDecimal.ZERO) <= 0) {
            preIntBill.set("writeoffstatus", WriteOffStatusEnum.WRITEOFF.getValue());
        } else {
            // 未冲销金额不小于计提金额且不存在修正单，则为未冲销；否则为部分冲销
            if (noWriteOffAmt.compareTo(preIntBill.getBigDecimal("actpreinstamt")) >= 0 &&
                    !EmptyUtil.isNoEmpty(LoanBillHelper.getCorrectBills(preIntBill.getPkValue(), PreIntOperateTypeEnum.WRITEOFFINT.getValue()))) {
                preIntBill.set("writeoffstatus", WriteOffStatusEnum.NO_WRITEOFF.getValue());
            } else {
                preIntBill.set("writeoffstatus", WriteOffStatusEnum.PART_WRITEOFF.getValue());
            }
        }
        return preIntBill;
    }

    /**
     * 查询计提单的总未冲销金额
     */
    public static BigDecimal getTotalPreIntBillAmt(DynamicObject[] preIntBills) {
        // Only REVERSEINT bills are subtracted; every other operatetype adds. Example: PREINT 100
        // plus REVERSEINT 30 gives 70.
        BigDecimal noWriteOffAmt = Constants.ZERO;
        for (DynamicObject preIntBill : preIntBills) {
            if (PreIntOperateTypeEnum.REVERSEINT.getValue().equals(preIntBill.getString("operatetype"))) {
                noWriteOffAmt = noWriteOffAmt.subtract(preIntBill.getBigDecimal("nowriteoffamt"));
            } else {
                noWriteOffAmt = noWriteOffAmt.add(preIntBill.getBigDecimal("nowriteoffamt"));
            }
        }
        return noWriteOffAmt;
    }

    public static boolean isRedWriteOffParam(long orgId) {
        // True only when the organization's cfm002 parameter is non-empty and
        // LastPreIntDateEnum.isLastRedSettleIntDate accepts it.
        String param = CfmSysParamHelper.getAppStringParameter(orgId, "cfm002");
        return EmptyUtil.isNoEmpty(param) && LastPreIntDateEnum.isLastRedSettleIntDate(param);
    }

    public static boolean isAutoRedWriteOffParam(long orgId) {
        // True only when the organization's cfm006 parameter is exactly the string "true".
        String param = CfmSysParamHelper.getAppStringParameter(orgId, "cfm006");
        return EmptyUtil.isNoEmpty(param) && StringUtils.equals(param, "true");
    }


    private static String getBillName(IFormView view) {
        String billName = ResManager.loadKDString("提款", "IntBillWriteOffHelper_1", "tmc-cfm-common", new Object[0]);
        // The view is cast to ListView, so a non-list view throws ClassCastException; the bond
        // interest list gets the bond-issue label instead of the draw label.
        if (StringUtils.equals("cfm_interestbill_bond", ((ListView) view).getBillFormId())) {
            billName = ResManager.loadKDString("债券发行", "IntBillWriteOffHelper_2", "tmc-cfm-common", new Object[0]);
        }
        return billName;
    }

    /**
     * 重新计算与更新借款单PreInstEndDate字段
     */
    public static void writeBackLastPreIntDate(Set loanBillIds) {
        // Whole cfm_loanbill objects are loaded so that LoanWriteBackHelper.preInterestBillDo can
        // recalculate each one in memory before a single batch update.
        DynamicObject[] loanBills = TmcDataServiceHelper.load(loanBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("cfm_loanbill"));
        for (DynamicObject loanBill : loanBills) {
            LoanWriteBackHelper.preInterestBillDo(loanBill);
        }
        SaveServiceHelper.update(loanBills);
    }

    /**
     * 重新计算与更新存款单endpreinstdate字段
     */
    public static void writeBackDepositLastPreIntDate(Set<Object> loanBillIds, String depositEntifyName) {
        // The ids are deposit bill ids; depositEntifyName names the accrual entity that is queried
        // for each deposit.
        DynamicObject[] loanBills = TmcDataServiceHelper.load(loanBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("cim_deposit"));
        for (DynamicObject loanBill : loanBills) {
            // Matches audited PREINT accrual bills of this deposit that are not red written off;
            // descending prestenddate puts the latest period at index 0.
            QFilter qFilter = new QFilter("sourcebillid", "=", loanBill.getPkValue());
            qFilter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
            qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            qFilter.and("writeoffstatus", "!=", WriteOffStatusEnum.RED_WRITEOFF.getValue());
            DynamicObject[] preInterests = TmcDataServiceHelper.load(depositEntifyName,
                    "id,loanbillno,operatetype,entrys,entrys.instenddate,prestenddate", qFilter.toArray(),
                    "prestenddate desc"
            );
            Date preInstEndDate = null;
            if (EmptyUtil.isNoEmpty(preInterests)) {
                // The latest non-null instenddate among that bill's entries; all-null entries give
                // null.
                preInstEndDate = preInterests[0].getDynamicObjectCollection("entrys").stream()
                        .map(v -> v.getDate("instenddate")).filter(Objects::nonNull).max(Comparator.naturalOrder()).orElse(null);
            }
            // 1970-01-01 stands in for "no date" so the comparisons below need no null checks, and
            // it is turned back into null at the end.
            Date minDate = DateUtils.stringToDate("1970-01-01", "yyyy-MM-dd");
            Date lstDate1 = preInstEndDate != null ? preInstEndDate : minDate;
            // 若承接转让设置为是，则取lstDate1和 转让日期 二者中较大
            if (loanBill.getBoolean("accepttransfer") && EmptyUtil.isNoEmpty(loanBill.getDate("transferdate"))) {
                // With transfer acceptance on, the date derived from transferdate by
                // DateUtils.getLastDay(..., 1) wins if it is later.
                Date transferDate = DateUtils.getLastDay(loanBill.getDate("transferdate"), 1);
                if (transferDate.compareTo(lstDate1) > 0) lstDate1 = transferDate;
            }
            // Example: no accrual entries, no transfer and no lastrevenuedate make both dates
            // 1970-01-01, so endpreinstdate is cleared to null.
            Date lstDate2 = Optional.ofNullable(loanBill.getDate("lastrevenuedate")).orElse(minDate);
            // 取lstDate1和lstDate2二者中较大
            Date lstPayIntDate = lstDate1.compareTo(lstDate2) >= 0 ? lstDate1 : lstDate2;
            // 若最后付息日期是 1970-01-01，则清空该字段
            lstPayIntDate = (lstPayIntDate.compareTo(minDate) == 0) ? null : lstPayIntDate;
            loanBill.set("endpreinstdate", lstPayIntDate);
        }
        // All deposits are updated in one call after the loop.
        SaveServiceHelper.update(loanBills);
    }

    public static boolean isAutoPreInt(DynamicObject intBill) {
        // A null or empty bill counts as not auto-accruing.
        if (EmptyUtil.isEmpty(intBill)) return false;
        String mainOrgField = BatchIntBillHelper.getMainOrgFeild(intBill);
        long orgId = intBill.getDynamicObject(mainOrgField).getLong("id");
        String autoPreIntParam = CfmSysParamHelper.getAppStringParameter(orgId, "cfm004");
        // True only when the organization's cfm004 parameter is exactly "true".
        return StringUtils.equals(autoPreIntParam, "true");
    }

    public static boolean isLastPreIntEndDate(DynamicObject loanBill) {
        String creditorType = loanBill.getString("creditortype");
        String dataSource = loanBill.getString("datasource");
        // The organization field is derived from datasource and creditortype, not from
        // BatchIntBillHelper as it is for interest bills.
        String mainOrgField = CfmBillCommonHelper.getFundOrgFieldName(dataSource, true, creditorType);
        long orgId = loanBill.getDynamicObject(mainOrgField).getLong("id");
        String param = CfmSysParamHelper.getAppStringParameter(orgId, "cfm002");
        // Reads the same cfm002 parameter as isRedWriteOffParam but tests it with
        // LastPreIntDateEnum.isLastPreIntEndDate.
        return EmptyUtil.isNoEmpty(param) && LastPreIntDateEnum.isLastPreIntEndDate(param);
    }

}
