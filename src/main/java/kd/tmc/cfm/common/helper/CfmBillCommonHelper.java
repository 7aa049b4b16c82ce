package kd.tmc.cfm.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.CfmEntityEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资单据通用方法
 */
public class CfmBillCommonHelper {

    /**
     * 获取资金组织字段名
     *
     * @param dataSource 数据来源
     * @param flag       true：单据本方资金组织；false：需确认单据的对方组织
     * @return "org" 或 "creditorg"
     */
    public static String getFundOrgFieldName(String dataSource, boolean flag) {
        return getFundOrgFieldName(dataSource, flag, null);
    }

    /**
     * Invest-sourced bills and bills of an inner-unit creditor belong to the creditor org (the rule
     * of LoanBillHelper.isNeedAutoRedWriteOff), all others to org; flag false gives the other one.
     */
    public static String getFundOrgFieldName(String dataSource, boolean flag, String creditorType) {
        boolean isCreditorOrg = DataSourceEnum.isInvest(dataSource) || CreditorTypeEnum.INNERUNIT.getValue().equals(creditorType);
        if (flag) {
            return isCreditorOrg ? "creditorg" : "org";
        }
        return isCreditorOrg ? "org" : "creditorg";
    }

    /**
     * 根据利息单实体获取对应还款单实体；未知实体取 cfm_repaymentbill
     *
     * @param intBillEntityName 利息单实体
     * @return 还款单实体
     */
    public static String getRepaymentBillEntityByIntBill(String intBillEntityName) {
        if (CfmEntityEnum.IFM_INTERESTBILL.getValue().equals(intBillEntityName)) {
            return CfmEntityEnum.IFM_REPAYMENTBILL.getValue();
        } else if (CfmEntityEnum.INVEST_INTERESTBILL.getValue().equals(intBillEntityName)) {
            return CfmEntityEnum.INVEST_REPAYBILL.getValue();
        } else if (CfmEntityEnum.CFM_INTERESTBILL_BOND.getValue().equals(intBillEntityName)) {
            return CfmEntityEnum.CFM_REPAYMENTBILL_BOND.getValue();
        }
        return CfmEntityEnum.REPAYMENTBILL.getValue();
    }

    /**
     * 获取已生成凭证的单据id
     *
     * @param entityNames 单据实体
     * @param billIds     单据id
     * @return billIds 中已生成凭证（isvoucher）的id
     */
    public static Set<Long> getVoucherList(List<String> entityNames, List<Object> billIds) {
        Set<Long> voucherBillIds = new HashSet<>();
        if (EmptyUtil.isEmpty(entityNames) || EmptyUtil.isEmpty(billIds)) {
            return voucherBillIds;
        }
        for (String entityName : entityNames) {
            QFilter filter = new QFilter("id", "in", billIds).and("isvoucher", "=", Boolean.TRUE);
            for (DynamicObject bill : QueryServiceHelper.query(entityName, "id", filter.toArray())) {
                voucherBillIds.add(bill.getLong("id"));
            }
        }
        return voucherBillIds;
    }
}
