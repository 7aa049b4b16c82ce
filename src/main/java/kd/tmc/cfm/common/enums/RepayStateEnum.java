/*
 * Holds the two states shared by the repayment and interest plan rows, with null-safe tests for
 * each.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 还款/付息计划状态（repaystate、intstate）
 */
public enum RepayStateEnum {

    /**
     * The codes are the strings "0" and "1", so only string values from repaystate or intstate
     * match them.
     */
    UNPAY(new MultiLangEnumBridge("未还", "RepayStateEnum_0", "tmc-cfm-common"), "0"),
    PAYED(new MultiLangEnumBridge("已还", "RepayStateEnum_1", "tmc-cfm-common"), "1");

    private MultiLangEnumBridge name;
    private String value;

    RepayStateEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant's code is the receiver, so a null or unknown value gives false.
     */
    public static boolean isUnpay(String value) {
        return UNPAY.value.equals(value);
    }

    public static boolean isPayed(String value) {
        return PAYED.value.equals(value);
    }
}
