/*
 * Read-only lookups against the batch interest confirmation and batch prepayment interest notice
 * entities. Each method builds one QFilter on the loan references in the entries and returns the
 * matching rows with a few header and entry fields.
 */
package kd.tmc.cfm.common.repository;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class IntBillBatchPreRepository {

    /**
     * 获取在途未审核的批量付息确认单
     */
    public static DynamicObjectCollection getOnWayBatchInterestBills(List<String> loanBillNos) {
        // Any status other than audited counts as in progress, so both saved and submitted bills
        // match. Rows come back one per matching entry and carry the header business date.
        QFilter qFilter = new QFilter("entry.loanbillno", "in", loanBillNos)
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.query("cfm_intbill_batch_loan", "bizdate, entry.loanbillno", qFilter.toArray());
    }

    /**
     * 批量提前还款付息通知单
     */
    public static DynamicObjectCollection getBatchPreIntBills(List<String> loanBillNos) {
        // There is no status filter, so bills in every state are returned.
        QFilter qFilter = new QFilter("entry.loannum", "in", loanBillNos);
        return QueryServiceHelper.query("cfm_intbill_batch_pre", "preintdate, entry.loannum", qFilter.toArray());
    }

    /**
     * 根据借款单ID，获取已提交的批量付息确认单
     */
    public static DynamicObjectCollection getSubmitBatchIntBillsByLoanBillIds(Collection<Long> loanBillIds) {
        // Only the submitted status matches, so saved or audited bills are excluded.
        QFilter qFilter = new QFilter("entry.loanbillid", "in", loanBillIds)
                .and("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        return QueryServiceHelper.query("cfm_intbill_batch_loan", "billno,bizdate,entry.loanbillid", qFilter.toArray());
    }

}
