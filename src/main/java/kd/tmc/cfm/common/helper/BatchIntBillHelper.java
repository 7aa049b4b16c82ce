package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 利息单
 */
public class BatchIntBillHelper {

    /**
     * 获取利息单主组织字段名，需已加载 datasource、creditortype
     *
     * @param intBill 利息单
     * @return "org" 或 "creditorg"
     */
    public static String getMainOrgFeild(DynamicObject intBill) {
        return CfmBillCommonHelper.getFundOrgFieldName(intBill.getString("datasource"), true,
                intBill.getString("creditortype"));
    }
}
