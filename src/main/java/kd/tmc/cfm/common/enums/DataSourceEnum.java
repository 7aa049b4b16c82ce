/*
 * Maps the five datasource codes to localized labels. One static test per code compares a raw
 * field value with it.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 单据数据来源（datasource）
 */
public enum DataSourceEnum {

    CFM(new MultiLangEnumBridge("融资借款", "DataSourceEnum_0", "tmc-cfm-common"), "cfm"),
    INVEST(new MultiLangEnumBridge("企业贷款", "DataSourceEnum_1", "tmc-cfm-common"), "invest"),
    IFM(new MultiLangEnumBridge("内部贷款", "DataSourceEnum_2", "tmc-cfm-common"), "ifm"),
    BOND(new MultiLangEnumBridge("债券发行", "DataSourceEnum_3", "tmc-cfm-common"), "bond"),
    FL(new MultiLangEnumBridge("融资租赁", "DataSourceEnum_4", "tmc-cfm-common"), "fl");

    private MultiLangEnumBridge name;
    private String value;

    DataSourceEnum(MultiLangEnumBridge name, String value) {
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
    public static boolean isCfm(String value) {
        return CFM.value.equals(value);
    }

    /**
     * Each test here puts the constant's code on the left, so a null or unknown source gives
     * false.
     */
    public static boolean isInvest(String value) {
        return INVEST.value.equals(value);
    }

    public static boolean isIfm(String value) {
        return IFM.value.equals(value);
    }

    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }

    public static boolean isFl(String value) {
        return FL.value.equals(value);
    }
}
