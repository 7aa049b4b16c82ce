/*
 * Looks up loan bill applications by the loan bills they reference. One method maps each loan bill
 * to its first application, and the other finds a still-open application on one loan bill other
 * than a given one.
 */
package kd.tmc.cfm.common.repository;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.ApplyBusinessStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class LoanBillApplyRepository {

    /**
     * 查询已申领的账面借款清单关联的借款申请单
     */
    public static Map<Long, DynamicObject> getApplyLoanBillByLoanBillIds(List<Long> loanBillIds) {
        DynamicObjectCollection colls = QueryServiceHelper.query("cfm_apply_loanbill",
                "id, billno, loanbill",
                new QFilter[]{new QFilter("loanbill", "in", loanBillIds)});
        // When several applications reference the same loan bill, the merge function keeps the
        // first row returned, so the map holds one entry per loan bill id.
        return colls.stream().collect(Collectors.toMap(d -> d.getLong("loanbill"), d -> d, (d1, d2) -> d1));
    }

    public static DynamicObject queryOnWayApplyById(Long loanBillId, Long applyBillId) {
        // A row matches when it is for this loan bill, is not the given application, and is either
        // not handed over or not audited. An application therefore stops counting as open only
        // once both conditions hold.
        DynamicObject onWayApply = QueryServiceHelper.queryOne("cfm_apply_loanbill",
                "id, billno",
                new QFilter[]{new QFilter("loanbill", "=", loanBillId)
                        .and(new QFilter("bizstatus", "!=", ApplyBusinessStatusEnum.HANDED.getValue())
                                .or(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())))
                        .and("id", "!=", applyBillId)});
        return onWayApply;
    }
}
