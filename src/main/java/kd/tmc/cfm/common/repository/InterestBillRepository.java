/*
 * Query helpers for interest bills linked to loan bills. Most methods select bills by source loan
 * bill id, and several restrict them to audited and confirmed bills through one shared filter.
 * Results come back as raw rows, as maps keyed by id or loan bill id, or as amounts totalled per
 * loan bill and per contract. Contract totals build on loan bill totals, which first fetch each
 * loan bill's convert rate and then sum interest from a grouped DataSet. Where a map is keyed by
 * the requested ids, ids without bills get an empty list or a default DTO, so lookups need no null
 * check.
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;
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
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.LoanBillIntBillInfo;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.repository.bean.BillAmountDTO;
import kd.tmc.cfm.common.repository.bean.LoanBillDTO;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestbillctgEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 付息相关查询
 */
public class InterestBillRepository {

    /**
     * Header fields shared by several queries; loadComfirmInterestBills appends the entry fields
     * below when includeEntrys is true.
     */
    private static final String INTEREST_BILL_SELECT_PROPS = "id,sourcebillid,actualinstamt,startinstdate,endinstdate,instbillctg,bizdate,"
            + "instbankacct,convertintamt,isoverseaentfill,loanbillno";
    /**
     * 付息单分录相关字段
     */
    private static final String INTEREST_BILL_ENTRYS_SELECT_PROPS = "entrys.inststartdate,entrys.instenddate,entrys.instdays,entrys.instprincipalamt,entrys.rate,entrys.ratetrandays," +
                "entrys.instamt,entrys.instctg,entrys.floatint,entrys.floatrate,entrys.lasttotalint,entrys.curtotalint,entrys.confirmratedate,entrys.lookdays,entrys.totalint";


    /**
     * Loads audited, confirmed bills for the given loan bills and sorts them by business date,
     * ascending or descending per isAsc, then groups them by source loan bill id. groupingBy keeps
     * encounter order, so each list stays sorted.
     */
    public static Map<Long, List<DynamicObject>> loadComfirmInterestBills(Collection<Long> loanBillIds, boolean isAsc, boolean includeEntrys) {
        // 加载已确认付息单数据
        QFilter qFilter = getLoanBillFilter(loanBillIds);
        String props = INTEREST_BILL_SELECT_PROPS + (includeEntrys ? "," + INTEREST_BILL_ENTRYS_SELECT_PROPS : "");
        DynamicObject[] interestBills = TmcDataServiceHelper.load("cfm_interestbill", props, qFilter.toArray());
        Map<Long, List<DynamicObject>> map = Arrays.stream(interestBills)
                .sorted((d1, d2) -> isAsc ? compare(d1, d2) : compare(d2, d1)) // 按单据日期排序
                .collect(Collectors.groupingBy(d -> d.getLong("sourcebillid")));
        // Loan bills with no matching bill get an immutable empty list: get never returns null for
        // a requested id, but adding to that list throws UnsupportedOperationException.
        loanBillIds.forEach(l -> map.putIfAbsent(l, Collections.emptyList()));
        return map;
    }

    private static int compare(DynamicObject d1, DynamicObject d2) {
        // Orders by bizdate only; bills with equal dates keep their relative order because sorting
        // an ordered stream is stable.
        return d1.getDate("bizdate").compareTo(d2.getDate("bizdate"));
    }

    public static DynamicObjectCollection queryInterestBillByIds(Collection<Long> interestBillIds, String selectFields) {
        QFilter qFilter = new QFilter("id", "in", interestBillIds);
        return QueryServiceHelper.query("cfm_interestbill", selectFields, qFilter.toArray());
    }

    public static Map<Long, DynamicObject> getInterestBillByIds(Collection<Long> interestBillIds, String selectFields){
        DynamicObjectCollection colls = queryInterestBillByIds(interestBillIds, getSelectFields(selectFields));
        // Collectors.toMap throws IllegalStateException if two rows share an id, so the selected
        // fields must yield one row per bill.
        return colls.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
    }

    private static String getSelectFields(String selectFields) {
        // 判断查询字段是否包含id，若不包含则自动添加
        if (Arrays.stream(selectFields.split(",")).noneMatch(s -> s.equals("id"))) {
            selectFields = "id," + selectFields;
        }
        return selectFields;
    }

    public static DynamicObjectCollection queryByFilter(QFilter qFilter, String selectFields) {
        return QueryServiceHelper.query("cfm_interestbill", selectFields, qFilter.toArray());
    }

    public static Map<Long, DynamicObject> getByFilter(QFilter qFilter, String selectFields){
        DynamicObjectCollection colls = queryByFilter(qFilter, getSelectFields(selectFields));
        // Same id keying and one-row-per-bill rule as getInterestBillByIds, but with a filter
        // supplied by the caller.
        return colls.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
    }

    private static DynamicObjectCollection queryInterestBillByLoanBillIds(Collection<Long> loanBillIds, String selectFields) {
        QFilter qFilter = getLoanBillFilter(loanBillIds);
        return QueryServiceHelper.query("cfm_interestbill", selectFields, qFilter.toArray());
    }

    private static QFilter getLoanBillFilter(Collection<Long> loanBillIds) {
        // Shared by loading, totals, latest date and bill info: a bill counts only when its source
        // is one of the loan bills, it is audited and it is confirmed.
        return new QFilter("sourcebillid", "in", loanBillIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
    }

    public static DynamicObjectCollection queryPrePayInterestBills(Collection<Long> loanBillIds, boolean isConfirmed) {
        QFilter qFilter = new QFilter("sourcebillid", "in", loanBillIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("instbillctg", "=", InterestbillctgEnum.PREPAYINT.getValue());
        // When false, audited prepayment bills are returned whether confirmed or not, and the
        // selected confirmstatus lets the caller tell them apart.
        if (isConfirmed) {
            qFilter = qFilter.and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        }
        return QueryServiceHelper.query(CfmEntityEnum.INTERESTBILL.getValue(), "id,confirmstatus,endinstdate,actualinstamt",
                qFilter.toArray());
    }

    /**
     * 判断借款单是否存在付息单
     */
    public static boolean isExistByLoanBillId(Long loanBillId) {
        // There is no status filter, so a saved or unaudited bill also counts.
        QFilter qFilter = new QFilter("sourcebillid", "=", loanBillId);
        return QueryServiceHelper.exists("cfm_interestbill", qFilter.toArray());
    }

    /**
     * 获取借款系列的已审核付息单
     */
    public static Map<Long, List<DynamicObject>> getInterestBillByLoanBillIds(Collection<Long> loanBillIds) {
        DynamicObjectCollection intBills = queryInterestBillByLoanBillIds(loanBillIds, INTEREST_BILL_SELECT_PROPS);
        // Only loan bills with at least one bill appear as keys; no empty lists are filled in
        // here.
        return intBills.stream().collect(Collectors.groupingBy(d -> d.getLong("sourcebillid")));
    }

    /**
     * 根据借款单，获取借款对应付息信息
     */
    public static Map<Long, BillAmountDTO> getInterestAmountByLoanBills(Collection<LoanBillDTO> loanBills) {
        Map<Long, BillAmountDTO> map = new HashMap<>(loanBills.size());

        // Throws IllegalStateException if two DTOs share a loan bill id. Every loan bill id read
        // back later has an entry here, because the query filter admits only these ids.
        Map<Long, LoanBillDTO> loanBillMap = loanBills.stream()
                .collect(Collectors.toMap(LoanBillDTO::getLoanBillId, d -> d));

        List<Long> loanBillIds = new ArrayList<>(loanBillMap.keySet());
        String selectFields = "sourcebillid,actualinstamt,convertintamt";
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryInterestAmountByLoanBillIds", "cfm_interestbill",
                selectFields, getLoanBillFilter(loanBillIds).toArray(), null);
        // Sums both amounts per loan bill in the DataSet, giving one row for each loan bill that
        // has bills.
        DataSet dsAmount = dataSet.groupBy(new String[]{"sourcebillid"}).sum("actualinstamt")
                .sum("convertintamt").finish();
        try {
            for(Row row : dsAmount) {
                Long loanBillId = row.getLong("sourcebillid");
                LoanBillDTO loanBillDTO = loanBillMap.get(loanBillId);
                // Only the converted amount is scaled by the loan bill's convert rate; the actual
                // amount stays as summed. Example: converted amounts 100 and 50 with a rate of 6.5
                // give 150 × 6.5 = 975.
                BigDecimal convertIntAmt = row.getBigDecimal("convertintamt").multiply(loanBillDTO.getConvertRate());
                map.put(loanBillId, BillAmountDTO.build(row.getBigDecimal("actualinstamt"), convertIntAmt));
            }
            // 空值赋默认值
            loanBillIds.forEach(l -> map.putIfAbsent(l, new BillAmountDTO()));
        } finally {
            // Closes both DataSets even if reading a row or building a DTO fails.
            IOUtils.closeAllQuietly(dataSet, dsAmount);
        }
        return map;
    }

    /**
     * 获取借款或展期share单的付息汇总
     */
    public static Map<Long, BillAmountDTO> getInterestAmountByLoanBillIds(Collection<Long> loanBillIds) {
        // The HashSet drops duplicate ids before the loan bills are queried with their convert
        // rate and contract id.
        DynamicObjectCollection loanBills = LoanBillRepository.queryLoanBillByIds(new HashSet<>(loanBillIds),
                "id,convertrate,loancontractbill.id");
        return getInterestAmountByLoanBills(LoanBillDTO.transfer(loanBills));
    }

    /**
     * 获取借款合同付息汇总
     */
    public static Map<Long, BillAmountDTO> getInterestAmountByContractIds(Collection<Long> contractIds) {
        Map<Long, BillAmountDTO> map = new HashMap<>(contractIds.size());

        List<Long> loanBillIds = new ArrayList<>(contractIds.size());
        Map<Long, List<Long>> contactMap = LoanBillRepository.getLoanBillIdByContractId(new HashSet<>(contractIds));
        // Loan bills of all contracts are collected first, so interest is queried in one call
        // rather than once per contract.
        for (Map.Entry<Long, List<Long>> entry : contactMap.entrySet()) {
            loanBillIds.addAll(entry.getValue());
        }
        Map<Long, BillAmountDTO> loanIntAmountMap = getInterestAmountByLoanBillIds(loanBillIds);
        for (Map.Entry<Long, List<Long>> entry : contactMap.entrySet()) {
            BillAmountDTO amountDTO = new BillAmountDTO();
            for (Long loanBillId : entry.getValue()) {
                // Accumulates the amounts of each of the contract's loan bills into one DTO per
                // contract.
                amountDTO.add(loanIntAmountMap.get(loanBillId));
            }
            map.put(entry.getKey(), amountDTO);
        }
        // 空值赋默认值
        contractIds.forEach(l -> map.putIfAbsent(l, new BillAmountDTO()));
        return map;
    }

    /**
     * 获取借款或展期单对应付息单信息
     */
    public static Map<Long, LoanBillIntBillInfo> getLoanBillIntBillInfo(Collection<Long> loanBillIds) {
        Map<Long, LoanBillIntBillInfo> map = new HashMap<>(loanBillIds.size());
        // Empty input returns an empty map without running a query.
        if (EmptyUtil.isEmpty(loanBillIds)) {
            return map;
        }

        // 获取借款系列的已审核付息单
        Map<Long, List<DynamicObject>> interestBillMap = getInterestBillByLoanBillIds(loanBillIds);
        for (Long loanBillId : loanBillIds) {
            List<DynamicObject> interestBills = interestBillMap.get(loanBillId);
            // A loan bill with no audited, confirmed bill gets an empty info object.
            if (interestBills == null) {
                map.put(loanBillId, new LoanBillIntBillInfo());
                continue;
            }

            DynamicObject intBill = null;
            Date endDate = null;
            Date bizDate = null;
            BigDecimal payYetInterestAmt = BigDecimal.ZERO;
            // 借款系列按单据日期倒排序
            interestBills.sort(Comparator.comparing(b -> b.getDate("bizdate"), Comparator.reverseOrder()));
            for (DynamicObject interestBill : interestBills) {
                // 借款或展期单取最新付息单截止日期
                if (intBill == null && InterestbillctgEnum.isPayinterst(interestBill.getString("instbillctg"))) {
                    intBill = interestBill;
                }
                // The paid interest total sums the converted amount of every bill in the list,
                // whatever its category.
                payYetInterestAmt = payYetInterestAmt.add(interestBill.getBigDecimal("convertintamt"));
                // 海外企业填入的付息单，取系列付息截止日期最晚的付息日期
                if (interestBill.getBoolean("isoverseaentfill")) {
                    // Keeps the latest non-null end date among overseas-filled bills. endDate
                    // changes only when it is null or earlier than the new date, so a null date
                    // never replaces a set one. Example: end days 10, null and 20 give 10, then
                    // 10, then 20.
                    endDate = endDate != null && (interestBill.getDate("endinstdate") == null || !endDate.before(interestBill.getDate("endinstdate")))
                            ? endDate : interestBill.getDate("endinstdate");
                }
            }
            // The newest interest payment bill's end date wins when that bill was not filled in by
            // an overseas enterprise. Otherwise the overseas maximum stands, which is null when no
            // bill was overseas-filled.
            if (intBill != null && !intBill.getBoolean("isoverseaentfill")) {
                endDate = intBill.getDate("endinstdate");
            }
            // The list is never empty here, because grouping creates a key only for an existing
            // bill.
            bizDate = interestBills.get(0).getDate("bizdate");
            map.put(loanBillId, LoanBillIntBillInfo.build(endDate, bizDate, payYetInterestAmt));
        }
        return map;
    }

    /**
     * 查询最近的付息日期
     */
    public static Map<Long, Date> queryLastPayinstDate(Collection<Long> loanBillIds) {
        Map<Long, Date> map = new HashMap<>(loanBillIds.size());
        QFilter qFilter = getLoanBillFilter(loanBillIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryLastPayinstDate", "cfm_interestbill",
                "sourcebillid,bizdate", qFilter.toArray(), null);

        // Gives one row per loan bill with its latest business date. Loan bills without bills are
        // absent from the map rather than defaulted.
        DataSet dsMaxBizDate = dataSet.groupBy(new String[]{"sourcebillid"}).max("bizdate").finish();
        try {
            for (Row row : dsMaxBizDate) {
                map.put(row.getLong("sourcebillid"), row.getDate("bizdate"));
            }
            return map;
        } finally {
            // Runs after the map is built and before it is returned, closing both DataSets on
            // success or failure.
            IOUtils.closeAllQuietly(dataSet, dsMaxBizDate);
        }
    }


    /**
     * 获取在途未确认的付息单
     */
    public static DynamicObjectCollection getOnWayInterestBills(Collection<String> loanBillNos) {
        // A bill is in progress when it is not both confirmed and audited. This method matches by
        // loan bill number rather than id.
        QFilter qFilter = new QFilter("loanbillno", "in", loanBillNos)
                .and(new QFilter("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue())
                        .or(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())));
        return QueryServiceHelper.query("cfm_interestbill", INTEREST_BILL_SELECT_PROPS, qFilter.toArray());
    }

    /**
     * 获取借款编号相关的付息单
     */
    public static DynamicObjectCollection getInterestBillsByLoanBillNos(Collection<String> loanBillNos) {
        QFilter qFilter = new QFilter("loanbillno", "in", loanBillNos);
        // There is no status filter, so bills in every state are returned.
        return QueryServiceHelper.query("cfm_interestbill", INTEREST_BILL_SELECT_PROPS, qFilter.toArray());
    }

    /**
     * 查询借款单已提交的付息单
     * @param loanBillIds 借款单ID
     */
    public static DynamicObjectCollection getSubmitIntBillByLoanBillIds(Collection<Long> loanBillIds) {
        // Only submitted bills match.
        QFilter interestQfiter = new QFilter("sourcebillid", "in", loanBillIds)
                .and("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        return QueryServiceHelper.query("cfm_interestbill", "sourcebillid,billno,bizdate", interestQfiter.toArray());
    }

    /**
     * 查询借款单未审核的付息单
     */
    public static DynamicObjectCollection getUnAuditIntBillByLoanBillIds(Collection<Long> loanBillIds) {
        // Matches bills that are still saved or submitted.
        QFilter interestQfiter = new QFilter("sourcebillid", "in", loanBillIds)
                .and("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.SAVE.getValue()));
        return QueryServiceHelper.query("cfm_interestbill", "id,sourcebillid,billno,billstatus", interestQfiter.toArray());
    }
}
