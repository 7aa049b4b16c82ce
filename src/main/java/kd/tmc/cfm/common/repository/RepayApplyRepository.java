/*
 * Maps each loan bill id to an early-repayment application whose loans entries list it. Each
 * matching entry is one row; when several applications list the same loan, the first row in query
 * order is kept.
 */
package kd.tmc.cfm.common.repository;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 提前还款申请仓库层
 *
 */
public class RepayApplyRepository {

    public static Map<Long, DynamicObject> getRepayApplyBillByLoanBillIds(List<Long> loanBillIds) {
        DynamicObjectCollection colls = QueryServiceHelper.query("cfm_repayapplybill", "id, billno, loans.e_loanbill",
                new QFilter[]{new QFilter("loans.e_loanbill", "in", loanBillIds)});
        return colls.stream().collect(Collectors.toMap(d -> d.getLong("loans.e_loanbill"), d -> d, (d1, d2) -> d1));
    }
}
