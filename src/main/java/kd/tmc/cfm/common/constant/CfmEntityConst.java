package kd.tmc.cfm.common.constant;

import kd.tmc.cfm.common.enums.CfmEntityEnum;

/*
 * 实体常量
 */
public class CfmEntityConst {

    /**
     * 融资租赁合同初始化
     */
    public static final String FL_LEASECONTRACTBILL_INIT = "fl_leasecontractbill_init";

    /**
     * True for the lease contract and its initialisation entity; a null name gives false.
     */
    public static boolean isLeaseContractBill(String entityName) {
        return CfmEntityEnum.FL_LEASECONTRACTBILL.getValue().equals(entityName)
                || FL_LEASECONTRACTBILL_INIT.equals(entityName);
    }
}
