/*
 * Maps the four confirmstatus codes to localized labels. The static is-methods compare a raw field
 * value with a constant's code.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 业务确认状态（confirmstatus）
 */
public enum ConfirmStatusEnum {

    YETCONFIRM(new MultiLangEnumBridge("已确认", "ConfirmStatusEnum_0", "tmc-cfm-common"), "yetconfirm"),
    WAITCONFIRM(new MultiLangEnumBridge("待确认", "ConfirmStatusEnum_1", "tmc-cfm-common"), "waitconfirm"),
    REGISTRYING(new MultiLangEnumBridge("登记中", "ConfirmStatusEnum_2", "tmc-cfm-common"), "registrying"),
    YETRETURN(new MultiLangEnumBridge("已退回", "ConfirmStatusEnum_3", "tmc-cfm-common"), "yetreturn");

    private MultiLangEnumBridge name;
    private String value;

    ConfirmStatusEnum(MultiLangEnumBridge name, String value) {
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
    public static boolean isYetconfirm(String value) {
        return YETCONFIRM.value.equals(value);
    }

    /**
     * As with isYetconfirm, the constant's code is the receiver, so null gives false.
     */
    public static boolean isWaitconfirm(String value) {
        return WAITCONFIRM.value.equals(value);
    }
}
