/*
 * Fills each loan bill's renewalexpiredate from its extension bills. Loans are grouped by the
 * extension entity that matches their own entity type, each group is resolved with one query, and
 * the latest qualifying extension per loan supplies the date. The single-bill doWrite logs and
 * hands off to the list form, and doFiter lets the write run when the loan is being re-saved or
 * the write-back type is EXTEND.
 */
package kd.tmc.cfm.common.service.writeback;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.bean.LoanWriteParam;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description 借款单展期反写服务
 **/
public class LoanBillExtendWriteService extends AbstractLoanBillWriteService {

    /**
     * Sets renewalexpiredate to the extenddate of the bill's latest (by bizdate, then id) audited
     * and confirmed extension bill, which links to the loan through "loanbill". A bill with no
     * such extension gets null.
     */
    @Override
    public void doWrite(List<DynamicObject> loanBills, LoanWriteParam param) {
        // Grouping lets each extension entity be queried once for all of its loans; for example,
        // two bond loans and one ordinary loan bill lead to two queries.
        Map<String, List<DynamicObject>> entityLoanBillMap = loanBills.stream()
                .collect(Collectors.groupingBy(this::getExtendBillEntity));
        for (Map.Entry<String, List<DynamicObject>> entry : entityLoanBillMap.entrySet()) {
            // The result is keyed by loan bill id, the value the query reads from the extension's
            // "loanbill" field.
            Map<Long, Date> extendDateMap = getExtendDate(entry.getKey(), getBillIds(entry.getValue()));
            for (DynamicObject loanBill : entry.getValue()) {
                // A loan missing from the map gets null here, so an earlier renewal date is
                // cleared rather than kept.
                loanBill.set("renewalexpiredate", extendDateMap.get(loanBill.getLong("id")));
            }
        }
    }

    @Override
    public void doWrite(DynamicObject loanBill, LoanWriteParam param) {
        logger.info("展期反写, param:{}", param);
        this.doWrite(Collections.singletonList(loanBill), param);
    }

    @Override
    public boolean doFiter(DynamicObject loanBill, LoanWriteParam param) {
        // Either condition is enough, so a re-save refreshes the renewal date whatever the
        // write-back type is.
        return param.isReSaveLoan() || LoanWBTypeEnum.EXTEND == param.getLoanWBType();
    }

    /**
     * 借款单最新展期日期
     */
    private Map<Long, Date> getExtendDate(String extendEntity, List<Long> loanBillIds) {
        // Only audited and confirmed extensions count, so drafts and unconfirmed bills never move
        // the date.
        QFilter filter = new QFilter("loanbill", "in", loanBillIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("confirmstatus", "=", ConfirmStatusEnum.YETCONFIRM.getValue());
        DynamicObjectCollection extendBills = QueryServiceHelper.query(extendEntity, "id,loanbill,bizdate,extenddate", filter.toArray());
        // Orders by bizdate with null lowest, then by id. For example, two extensions dated the
        // same day with ids 5 and 9 resolve to id 9, and an extension with no bizdate loses to any
        // dated one.
        Comparator<DynamicObject> latest = Comparator.comparing((DynamicObject e) -> e.getDate("bizdate"),
                Comparator.nullsFirst(Comparator.<Date>naturalOrder())).thenComparing(e -> e.getLong("id"));
        // The maxBy merge keeps one extension per loan; without it, toMap would throw on the
        // second extension of the same loan.
        Map<Long, DynamicObject> latestMap = extendBills.stream().collect(Collectors.toMap(e -> e.getLong("loanbill"),
                e -> e, BinaryOperator.maxBy(latest)));
        Map<Long, Date> extendDateMap = new HashMap<>(latestMap.size());
        // The map is filled by hand because extenddate may be null, and Collectors.toMap throws on
        // null values while HashMap accepts them.
        latestMap.forEach((loanBillId, extendBill) -> extendDateMap.put(loanBillId, extendBill.getDate("extenddate")));
        return extendDateMap;
    }

    /**
     * 借款单对应的展期单实体：债券、内部贷款、企业贷款各有其展期单，其余为借款合同展期
     */
    private String getExtendBillEntity(DynamicObject loanBill) {
        // Entity types other than these three constants fall through to the contract extension
        // entity.
        CfmEntityEnum loanEntity = CfmEntityEnum.getEnumByValue(loanBill.getDataEntityType().getName());
        if (CfmEntityEnum.LOANBILL_BOND == loanEntity) {
            return CfmEntityEnum.CFM_CONTRACTEXTEND_BO.getValue();
        } else if (CfmEntityEnum.IFM_LOANBILL == loanEntity) {
            return CfmEntityEnum.IFM_CONTRACTEXTENDBILL.getValue();
        } else if (CfmEntityEnum.INVEST_LOANBILL == loanEntity) {
            return CfmEntityEnum.INVEST_EXTENDBILL.getValue();
        }
        return CfmEntityEnum.EXTENDBILL.getValue();
    }
}
