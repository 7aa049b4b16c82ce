/*
 * Lists the five option codes for the auto-confirm parameter, one per bill kind: extend, loan,
 * interest, repay and preinterest. getName loads each localized label when called, and getValue
 * gives the code stored in the option.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 自动确认参数（cfm001/cim001 多选项）
 */
public enum AutoConfirmParamEnum {

    /**
     * Each constant pairs a bridge built from a default text, a resource key and a resource module
     * with its code.
     */
    EXTEND(new MultiLangEnumBridge("展期通知单", "AutoConfirmParamEnum_0", "tmc-cfm-common"), "extend"),
    LOAN(new MultiLangEnumBridge("提款申请", "AutoConfirmParamEnum_1", "tmc-cfm-common"), "loan"),
    INTEREST(new MultiLangEnumBridge("结息通知单", "AutoConfirmParamEnum_2", "tmc-cfm-common"), "interest"),
    REPAY(new MultiLangEnumBridge("还本通知单", "AutoConfirmParamEnum_3", "tmc-cfm-common"), "repay"),
    PREINTEREST(new MultiLangEnumBridge("预提计息单", "AutoConfirmParamEnum_4", "tmc-cfm-common"), "preinterest");

    private MultiLangEnumBridge name;
    private String value;

    AutoConfirmParamEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
