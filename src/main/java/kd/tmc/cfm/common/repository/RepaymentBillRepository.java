/*
 * Reads repayment bills (the cfm_repaymentbill entity) through static query helpers and returns
 * them either as raw rows, grouped by loan bill or loan contract, or as summed repayment amounts
 * and latest repayment dates. Most lookups share one "settled" filter: the bill is audited and
 * confirmed, matched either on the loans entry's loan bill or on the header's contract.
 * In-transit, lock-in and submitted lookups use other status conditions instead. Aggregating
 * methods group a DataSet and close both the source and the grouped set in a finally block.
 * Several map-returning methods back-fill every requested id with an empty list, zero or an empty
 * DTO, so callers can look up any id they passed.
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.repository.bean.BillAmountDTO;
import kd.tmc.cfm.common.repository.bean.RepayBillAmountDTO;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 还款单仓库层
 */
public class RepaymentBillRepository {

    /**
     * Entry-level fields of the loans sub-entry; selecting them flattens each bill into one row
     * per loan entry, with header fields repeated on every row.
     */
    private static final String LOANS_ENTRY_FILEDS = "loans.id,loans.e_loanbill,loans.e_repayamount,loans.e_convertrepayamt," +
            "loans.e_actintamt,loans.e_convertactintamt,loans.e_calintamt,loans.e_ispayinst";

    /**
     * Header fields plus the entry fields, used by the settled-repayment queries; includes
     * loancontractbill so results can also be grouped by contract.
     */
    private static final String REPAYMENT_BILL_FIELDS = "id,accountbank,bizdate,description,modifytime,auditor,auditdate,loancontractbill," + LOANS_ENTRY_FILEDS;

    /**
     * Header amount totals plus entry fields, read by getRepayBillAmount to build one DTO per bill
     * with its loan entries.
     */
    private static final String REPAYMENT_AMOUNT_FIELDS= "id,amount,lockpayamt,needpayamt,totalamt," + LOANS_ENTRY_FILEDS;

    /**
     * 按贷款单批量查询最后一次还款日
     * */
    public static Map<Long, Date> queryLastRepayDate(Collection<Long> loanBillIds) {

        // Capacity sized to the input, but only loan bills that have at least one settled
        // repayment get an entry; the others stay absent rather than mapped to null.
        Map<Long, Date> map = new HashMap<>(loanBillIds.size());
        QFilter qFilter = getLoanBillAuditFilter(loanBillIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryLastRepayDate",
                "cfm_repaymentbill",
                "loans.e_loanbill,bizdate",
                qFilter.toArray(), null);
        // Keeps the latest bizdate per loan bill; for example, settled repayments dated the 5th
        // and the 20th for loan 100 yield a single row for loan 100 dated the 20th.
        DataSet dsMaxBizDate =  dataSet.groupBy(new String[]{"loans.e_loanbill"}).max("bizdate").finish();

        try {
            for (Row row : dsMaxBizDate) {
                map.put(row.getLong("loans.e_loanbill"), row.getDate("bizdate"));
            }
            return map;
        } finally {
            // Both DataSets are closed even if reading a row fails; the map is already filled by
            // then, so returning before close is fine.
            IOUtils.closeAllQuietly(dataSet, dsMaxBizDate);
        }
    }

    /**
     * Loads one full repayment bill by id, limited to selectProps, through the shared data helper.
     */
    public static DynamicObject loadSingle(Object repaymentId, String selectProps) {
        return TmcDataServiceHelper.loadSingle(repaymentId, "cfm_repaymentbill", selectProps);
    }

    // 查询贷款单已还款数据
    public static DynamicObjectCollection queryRepaymentByLoanBillId(Long loanBillId) {
        // The null resolves to the public (Collection, Date) overload, so no bizdate bound applies
        // and REPAYMENT_BILL_FIELDS are selected.
        return queryRepaymentByLoanBillIds(Collections.singletonList(loanBillId), null);
    }

    /**
     * Applies no status filter, so saved, submitted and audited bills all appear; selectProps must
     * contain loans.e_loanbill or the grouping key cannot be read.
     */
    public static Map<Long, List<DynamicObject>> getRepaymentByLoanBillIds(Collection<Long> loanBillIds, String selectProps) {
        DynamicObjectCollection colls = QueryServiceHelper.query("cfm_repaymentbill",
                selectProps,new QFilter("loans.e_loanbill", "in", loanBillIds).toArray());

        // A bill with several loan entries can appear under several loan ids, and loan ids with no
        // bills are absent from the map.
        return colls.stream().collect(Collectors.groupingBy(r -> r.getLong("loans.e_loanbill")));
    }

    public static Map<Long, List<DynamicObject>> queryRepaymentByLoanBillIds(Collection<Long> loanBillIds) {
        DynamicObjectCollection colls = queryRepaymentByLoanBillIds(loanBillIds, null);
        Map<Long, List<DynamicObject>> map = colls.stream().collect(Collectors.groupingBy(r -> r.getLong("loans.e_loanbill")));
        // Back-fills every requested id with an empty list so lookups never return null.
        loanBillIds.forEach(d-> map.putIfAbsent(d, Collections.emptyList()));
        return map;
    }

    /**
     * 基础过滤条件，贷款单与审核和实际的条件
     * */
    private static QFilter getLoanBillAuditFilter(Collection<Long> loanBillIds) {

        // "Settled" means audited and confirmed; every settled-repayment query by loan bill builds
        // on this filter.
        return new QFilter("loans.e_loanbill", "in", loanBillIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
    }

    /**
     * Core settled-repayment query by loan bill; endDate, when present, is an inclusive upper
     * bound on bizdate, and null means no date bound.
     */
    private static DynamicObjectCollection queryRepaymentByLoanBillIds(Collection<Long> loanBillIds, String selectFields, Date endDate) {

        QFilter filter = getLoanBillAuditFilter(loanBillIds);
        if (endDate != null) {
            filter.and("bizdate", "<=", endDate);
        }

        return QueryServiceHelper.query("cfm_repaymentbill",
                selectFields,
                filter.toArray());
    }

    /**
     * 批量查询已还款数据
     * */
    public static DynamicObjectCollection queryRepaymentByLoanBillIds(Collection<Long> loanBillIds, Date endDate) {
        // Selects the full header and entry field list, so rows can be grouped by either loan bill
        // or contract.
        return queryRepaymentByLoanBillIds(loanBillIds, REPAYMENT_BILL_FIELDS, endDate);
    }

    /**
     * 查询还款单相关的总额信息
     * */
    public static Map<Long, RepayBillAmountDTO> getRepayBillAmount(Collection<Long> repaymentIds) {

        // Bills not found for a requested id get no entry in this map.
        Map<Long, RepayBillAmountDTO> amountMap = new HashMap<>(repaymentIds.size());

        QFilter qFilter = new QFilter("id", "in", repaymentIds);
        DynamicObjectCollection repayBills = QueryServiceHelper.query("cfm_repaymentbill",
                REPAYMENT_AMOUNT_FIELDS, qFilter.toArray());
        // The flattened query returns one row per loans entry, so grouping by id collects all
        // entry rows of the same bill together.
        Map<Long, List<DynamicObject>> repayBillMap = repayBills.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("id")));

        for (Map.Entry<Long, List<DynamicObject>> entry : repayBillMap.entrySet()) {
            Long repayBillId = entry.getKey();
            List<DynamicObject> loanBillEntrys = entry.getValue();
            // Header amounts repeat on every entry row, so the first row is enough to read them.
            DynamicObject repayBill = loanBillEntrys.get(0);
            RepayBillAmountDTO amountDTO = new RepayBillAmountDTO();
            amountDTO.setRepayId(repayBillId)
                    .setAmount(repayBill.getBigDecimal("amount"))
                    .setLockpayamt(repayBill.getBigDecimal("lockpayamt"))
                    .setNeedpayamt(repayBill.getBigDecimal("needpayamt"))
                    .setTotalamt(repayBill.getBigDecimal("totalamt"));

            // Each row of the group becomes one LoanEntry; a bill with two loan entries produces
            // two LoanEntry objects under one DTO.
            for (DynamicObject loanBillEntry : loanBillEntrys) {
                RepayBillAmountDTO.LoanEntry loanEntry = new RepayBillAmountDTO.LoanEntry();
                loanEntry.setEntryId(loanBillEntry.getLong("loans.id"))
                        .setLoanId(loanBillEntry.getLong("loans.e_loanbill"))
                        .setRepayAmount(loanBillEntry.getBigDecimal("loans.e_repayamount"))
                        .setConvertRepayAmt(loanBillEntry.getBigDecimal("loans.e_convertrepayamt"))
                        .setCalIntAmt(loanBillEntry.getBigDecimal("loans.e_calintamt"))
                        .setActIntAmt(loanBillEntry.getBigDecimal("loans.e_actintamt"))
                        .setConvertActIntAmt(loanBillEntry.getBigDecimal("loans.e_convertactintamt"));

                amountDTO.addLoanEntry(loanEntry);
            }

            amountMap.put(repayBillId, amountDTO);
        }

        return amountMap;
    }

    public static Map<Long, BillAmountDTO> getRepayAmountByLoanBillIds(Collection<Long> loanBillIds) {

        Map<Long, BillAmountDTO> map = new HashMap<>(loanBillIds.size());
        // Only loans.e_loanbill and the two repay-amount fields are used by the grouping below;
        // the rest are read but not aggregated.
        String selectFields = "loans.id,loans.e_loanbill,loans.e_repayamount,loans.e_convertrepayamt," +
                "loans.e_actintamt,loans.e_convertactintamt,loans.e_calintamt,loans.e_ispayinst";
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryRepayAmountByLoanBillIds",
                "cfm_repaymentbill",
                selectFields,
                getLoanBillAuditFilter(loanBillIds).toArray(),
                null);

        // Sums original-currency and converted repay amounts per loan bill, for example entries of
        // 100 and 50 on loan 7 give 150 for loan 7.
        DataSet dsAmount = dataSet.groupBy(new String[]{"loans.e_loanbill"})
                .sum("loans.e_repayamount")
                .sum("loans.e_convertrepayamt")
                .finish();

        try {
            for (Row row : dsAmount) {
                map.put(row.getLong("loans.e_loanbill"), BillAmountDTO.build(row.getBigDecimal("loans.e_repayamount"),
                        row.getBigDecimal("loans.e_convertrepayamt")));
            }

            // Loan bills without settled repayments receive a default-constructed DTO instead of
            // being left out.
            loanBillIds.forEach(l -> map.putIfAbsent(l, new BillAmountDTO()));

            return map;
        } finally {
            IOUtils.closeAllQuietly(dataSet, dsAmount);
        }
    }

    /**
     * Sums converted amounts of settled repayments for one loan bill with no date bound; with no
     * rows the reduction returns BigDecimal.ZERO.
     */
    public static BigDecimal getRepayAmountByLoanBillId(Long loanBillId) {

        DynamicObjectCollection repayBills = queryRepaymentByLoanBillIds(Collections.singletonList(loanBillId),
                "loans.e_convertrepayamt", null);

        return repayBills.stream().map(o -> o.getBigDecimal("loans.e_convertrepayamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Same settled condition as the loan-bill filter, but matched on the header contract
     * reference.
     */
    private static QFilter getContractBillAuditFilter(Collection<Long> contractIds) {

        return new QFilter("loancontractbill", "in", contractIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
    }

    public static Map<Long, List<DynamicObject>> getRepaymentByContractBillIds(Collection<Long> contractIds) {
        DynamicObjectCollection colls = queryRepaymentByContractIds(contractIds);

        // Groups settled repayment rows by contract; one bill with two loan entries contributes
        // two rows to its contract's list.
        Map<Long, List<DynamicObject>> map = colls.stream().collect(Collectors.groupingBy(r -> r.getLong("loancontractbill")));
        contractIds.forEach(d -> map.putIfAbsent(d, Collections.emptyList()));

        return map;
    }

    /**
     * 根据合同id批量查询 还款金额和还款本币金额
     * @param contractIds 合同id集合
     * @return 还款金额和还款本币金额
     */
    public static Map<Long, BillAmountDTO> getRepayAmountByContractBillIds(Collection<Long> contractIds) {

        Map<Long, BillAmountDTO> map = new HashMap<>(contractIds.size());
        String selectFields = "loancontractbill,loans.e_repayamount,loans.e_convertrepayamt";
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryRepayAmountByContractBillIds",
                "cfm_repaymentbill",
                selectFields,
                getContractBillAuditFilter(contractIds).toArray(),
                null);

        // Sums per contract across all loan entries of all settled bills of that contract, in both
        // original and converted amounts.
        DataSet dsAmount = dataSet.groupBy(new String[]{"loancontractbill"})
                .sum("loans.e_repayamount")
                .sum("loans.e_convertrepayamt")
                .finish();

        try {
            for (Row row : dsAmount) {
                map.put(row.getLong("loancontractbill"), BillAmountDTO.build(row.getBigDecimal("loans.e_repayamount"),
                        row.getBigDecimal("loans.e_convertrepayamt")));
            }

            // Contracts with no settled repayments get a default-constructed DTO so every
            // requested id is present.
            contractIds.forEach(l -> map.putIfAbsent(l, new BillAmountDTO()));

            return map;
        } finally {
            IOUtils.closeAllQuietly(dataSet, dsAmount);
        }
    }

    /**
     * Returns flattened rows, one per loan entry, of settled repayments for the given contracts.
     */
    public static DynamicObjectCollection queryRepaymentByContractIds(Collection<Long> contractIds) {
        return QueryServiceHelper.query("cfm_repaymentbill",
                REPAYMENT_BILL_FIELDS,
                getContractBillAuditFilter(contractIds).toArray());
    }

    public static Map<Long, BigDecimal> getRepayAmountByContractIds(Collection<Long> contractIds) {
        DynamicObjectCollection repaymentBills = queryRepaymentByContractIds(contractIds);

        // Adds up converted amounts per contract; for example, entry rows of 300 and 200 under
        // contract 9 give 500.
        Map<Long, BigDecimal> map = repaymentBills.stream().collect(Collectors.groupingBy(
                i -> i.getLong("loancontractbill"),
                Collectors.mapping(d -> d.getBigDecimal("loans.e_convertrepayamt"),
                        Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))
        ));

        // Contracts without settled repayments map to zero rather than being absent.
        contractIds.forEach(d -> map.putIfAbsent(d, BigDecimal.ZERO));

        return map;
    }

    /**
     * Lock-in total counts every repayment past the saved stage, submitted and audited alike, with
     * no confirmation check; with no rows it returns zero.
     */
    public static BigDecimal getLockInAmout(Long loanBillId) {
        QFilter sourceIdFilter = new QFilter("loans.e_loanbill", "=", loanBillId);
        QFilter billStatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        DynamicObjectCollection dyColl = QueryServiceHelper.query("cfm_repaymentbill", "loans.e_repayamount",
                new QFilter[]{sourceIdFilter, billStatusFilter});

        return dyColl.stream().map(o -> o.getBigDecimal("loans.e_repayamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Batch form of the lock-in sum: billstatus other than saved, grouped by loan bill, with
     * missing loan bills filled with zero.
     */
    public static Map<Long, BigDecimal> getLockInAmout(Collection<Long> loanBillIds) {
        QFilter qFilter = new QFilter("loans.e_loanbill", "in", loanBillIds)
                .and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        DynamicObjectCollection dyColl = QueryServiceHelper.query("cfm_repaymentbill",
                "loans.e_loanbill,loans.e_repayamount", qFilter.toArray());

        Map<Long, BigDecimal> repayAmountMap = dyColl.stream().collect(Collectors.groupingBy(
                d -> d.getLong("loans.e_loanbill"),
                Collectors.mapping(d -> d.getBigDecimal("loans.e_repayamount"),
                        Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))
        ));

        loanBillIds.forEach(d-> repayAmountMap.putIfAbsent(d, BigDecimal.ZERO));

        return repayAmountMap;

    }

    /**
     * The data source picks between the ifm and cfm repayment entities, and also filters the
     * bill's datasource field.
     */
    public static DynamicObject getAutoRepaymentBillByLoanBillId(Object loanBillId, String dataSource) {

        String entity = DataSourceEnum.isIfm(dataSource)?
                "ifm_repaymentbill":
                "cfm_repaymentbill";

        // Matches an automatically generated bill still in the saved state and not yet confirmed
        // for this loan bill.
        QFilter qFilter = new QFilter("loans.e_loanbill", "=", loanBillId)
                .and("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue())
                .and("billstatus", "=", BillStatusEnum.SAVE.getValue())
                .and("auto", "=", true)
                .and("datasource", "=", dataSource);

        return TmcDataServiceHelper.loadSingleFromCache(entity, qFilter.toArray());
    }

    public static Object[] queryRepaymentBillIdByRepayApply(Object repayApplyId) {

        QFilter applyFilter = new QFilter("repayapplyf7", "=", repayApplyId);
        DynamicObjectCollection repayBills = QueryServiceHelper.query("cfm_repaymentbill",
                "id", applyFilter.toArray());

        // Returns null, not an empty array, when the repayment application has no linked repayment
        // bills.
        return EmptyUtil.isNoEmpty(repayBills) ? repayBills.stream().map(d -> d.get("id")).toArray() : null;
    }

    /**
     * 查询在途还款数据
     */
    public static DynamicObjectCollection getOnWayRepaymentBillByLoanIds(Collection<Long> loanBillIds) {
        // In-transit is the complement of settled: a matching loan bill whose repayment is either
        // not confirmed or not audited.
        QFilter qFilter = new QFilter("loans.e_loanbill", "in", loanBillIds)
                .and(new QFilter("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue())
                        .or(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())));

        return QueryServiceHelper.query("cfm_repaymentbill",
                "loans.e_loanbill.number", qFilter.toArray());
    }

    public static DynamicObject queryOnWayRepayByLoanId(Long loanBillId){
        // Same in-transit condition as the batch version, for a single loan bill; queryOne returns
        // only one matching row with id and billno.
        QFilter qFilter = new QFilter("loans.e_loanbill", "=", loanBillId)
                .and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                        .or(new QFilter("confirmstatus","!=",ConfirmStatusEnum.YETCONFIRM.getValue())));

        return QueryServiceHelper.queryOne("cfm_repaymentbill", "id,billno", qFilter.toArray());
    }

    public static DynamicObject getAfterChgRepaymentBill(Long loanBillId, Date modifyTime) {
        // Finds any repayment bill, whatever its status, created at or after modifyTime for this
        // loan bill.
        QFilter qFilter = new QFilter("loans.e_loanbill", "=", loanBillId)
                .and("createtime", ">=", modifyTime);
        return QueryServiceHelper.queryOne("cfm_repaymentbill", "billno", qFilter.toArray());
    }

    /**
     * 查询已提交的关联还款单
     * @param loanBillIds 借款单
     * @return 按借款单分组的还款单
     */
    public static Map<Long, List<DynamicObject>> getOnSubmitRepaymentBillByLoanIds(Collection<Long> loanBillIds) {
        // Submitted bills for the given loan bills, excluding those whose datasource is FL; loan
        // ids with no such bill are absent from the result.
        QFilter repayIngQfilter = new QFilter("loans.e_loanbill", "in", loanBillIds)
                .and("billstatus", "=", BillStatusEnum.SUBMIT.getValue())
                .and("datasource", "!=", DataSourceEnum.FL.getValue());

        DynamicObjectCollection colls = QueryServiceHelper.query("cfm_repaymentbill",
                "loans.e_loanbill,billno,bizdate", repayIngQfilter.toArray());

        return colls.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("loans.e_loanbill")));

    }


    /**
     * 按单据id集合查询指定单据(状态不是审核状态)
     * @param repayBillIds 还款单id集合
     * @return map <billid, billno>
     */
    public static Map<Long, String> getRepayBillByFilter(Set<Long> repayBillIds) {

        // Keeps only the requested bills that are not yet audited, so audited ids are silently
        // dropped from the result.
        QFilter qFilter = new QFilter("id", "in", repayBillIds)
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());

        DynamicObjectCollection colls = QueryServiceHelper.query("cfm_repaymentbill",
                "id, billno",
                qFilter.toArray());

        // Only header fields are selected, giving one row per bill id, which toMap needs since it
        // fails on duplicate keys.
        return colls.stream()
                .collect(Collectors.toMap(
                        d -> d.getLong("id"),
                        d -> d.getString("billno")
                ));
    }
}
