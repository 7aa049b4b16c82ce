/*
 * Reads pre-interest bills (cfm_preinterestbill) and interest bills (cfm_interestbill) through
 * QueryServiceHelper. Bills are matched either by source loan id or by a bill number compared
 * against the contract or loan bill number field. The first method maps each loan to the latest
 * accrued interest end date. The other two sum amounts of audited, confirmed bills into a
 * difference amount. All three are static, share no state and can be called in any order.
 */
package kd.tmc.cfm.common.repository;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * <p>预提计息单据仓库类</p>
 *
 */
public class PreInterestBillRepository {
    /**
     * 预提计息查询字段
     */
    private static final String PRE_INTEREST_BILL_SELECT_PROPS = "id,sourcebillid,prestenddate,entrys.instenddate";
    /**
     * 根据贷款id列表查询预提计息结算截止日。
     *
     * @param loanBillIds 贷款id列表
     * @return 结算截止日
     */
    public static Map<Long, Date> getPreInstEndDate(List<Long> loanBillIds) {
        // Loans with no submitted or audited bill that is not red-written-off get no key at all; a
        // key maps to null when the chosen bill has no non-null entry end date.
        Map<Long, Date> preInstEndDateMap = new HashMap<>(loanBillIds.size());

        // query data
        QFilter filter = new QFilter("sourcebillid", "in", loanBillIds)
            .and("writeoffstatus", "!=", WriteOffStatusEnum.RED_WRITEOFF.getValue())
            .and("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()));
        // Because an entry field is selected, each bill comes back as one row per entry, repeating
        // id and prestenddate; this is why later steps filter by id and take a max over rows.
        DynamicObjectCollection preInterests = QueryServiceHelper.query("cfm_preinterestbill", PRE_INTEREST_BILL_SELECT_PROPS, filter.toArray());

        // 按贷款id分组
        Map<Long, List<DynamicObject>> preInterestMap = preInterests.stream().collect(Collectors.groupingBy(p -> p.getLong("sourcebillid")));

        // Two stages per loan: pick the bill with the latest prestenddate, then take the largest
        // entry instenddate within that bill only. If bill A's prestenddate is later than bill
        // B's, A's entries decide the result even when B has a later entry end date.
        for (Map.Entry<Long, List<DynamicObject>> entry: preInterestMap.entrySet()) {
            Long loanBillId = entry.getKey();
            List<DynamicObject> preInts = entry.getValue();

            // 最新结算日截止日
            List<DynamicObject> sortedPreInts = preInts.stream()
                .sorted(Comparator.comparing(p-> p.getDate("prestenddate"), Comparator.reverseOrder()))
                .collect(Collectors.toList());

            // 所有预提最新结算日截止日 最大的 结算日结束日
            long id = sortedPreInts.get(0).getLong("id");
            // Among rows with equal prestenddate, the first in query order is chosen because the
            // stream sort is stable; a null prestenddate makes the reversed comparator throw a
            // NullPointerException.
            Date preInstEndDate = preInts.stream().filter(p->p.getLong("id") == id)
                .map(p -> p.getDate("entrys.instenddate"))
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(null);

            preInstEndDateMap.put(loanBillId, preInstEndDate);
        }

        // return
        return preInstEndDateMap;
    }

    /**
     * Sums nowriteoffamt over audited, confirmed PREINT bills that are not written off or only
     * partly written off. Bills are matched on contractbillno when fromContract is set, otherwise
     * on loanbillno, against the given bill's billno. Returns zero when nothing matches.
     */
    public static BigDecimal getPreInstDifferAmt(DynamicObject bill, boolean fromContract) {
        String fieldName = fromContract ? "contractbillno" : "loanbillno";
        QFilter filter = new QFilter(fieldName, "=", bill.getString("billno"));
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        filter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        filter.and("writeoffstatus", "in", new String[]{WriteOffStatusEnum.NO_WRITEOFF.getValue(), WriteOffStatusEnum.PART_WRITEOFF.getValue()});
        DynamicObjectCollection preInstBills = QueryServiceHelper.query("cfm_preinterestbill", "nowriteoffamt", filter.toArray(), null);
        return preInstBills.stream().map(v -> v.getBigDecimal("nowriteoffamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public static BigDecimal getInstDifferAmt(DynamicObject bill, boolean fromContract) {
        String fieldName = fromContract ? "contractbillno" : "loanbillno";
        QFilter filter = new QFilter(fieldName, "=", bill.getString("billno"));
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        // This query runs before operatetype is added, so interest bills are filtered only by bill
        // number, audit status and confirm status.
        DynamicObjectCollection instBills = QueryServiceHelper.query("cfm_interestbill", "convertintamt", filter.toArray(), null);

        // and() changes filter in place, so only the pre-interest query gets the PREINT
        // restriction; moving this line above the interest query would filter interest bills by
        // operatetype too.
        filter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        // Result is accrued minus settled: pre-interest 100 and 50 against interest 120 gives 30;
        // it turns negative when settled exceeds accrued.
        DynamicObjectCollection preInstBills = QueryServiceHelper.query("cfm_preinterestbill", "actpreinstamt", filter.toArray(), null);
        // 预提明细总金额
        BigDecimal preInstAmt = preInstBills.stream().map(v -> v.getBigDecimal("actpreinstamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 结息明细总金额
        BigDecimal instAmt = instBills.stream().map(v -> v.getBigDecimal("convertintamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 返回预提总金额-结息总金额
        return preInstAmt.subtract(instAmt);
    }

}
