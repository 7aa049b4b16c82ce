/*
 * Ties three bill kinds to their stored codes and localized names. getByValue finds a constant by
 * code, and the static getName builds on it, turning an unknown code into an empty label.
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 单据类型
 */
public enum BillTypeEnum {
    /**
     * 预提利息
     */
    PREINT("preint", new MultiLangEnumBridge("预提利息", "BillTypeEnum_0","tmc-cfm-common")),
    /**
     * 贷款利息
     */
    LOAN("loan", new MultiLangEnumBridge("贷款利息", "BillTypeEnum_1","tmc-cfm-common")),
    /**
     * 存款结息
     */
    CURRENTINT("currentint", new MultiLangEnumBridge("存款结息", "BillTypeEnum_2","tmc-cfm-common"));

    private String value;
    private MultiLangEnumBridge bridge = null;

    BillTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Scans in declaration order. A null or unknown code gives null instead of throwing, because
     * equals is called on the constant's own code.
     */
    public static BillTypeEnum getByValue(String value) {
        return Arrays.stream(BillTypeEnum.values()).filter(e -> e.getValue().equals(value))
                .findFirst().orElse(null);
    }

    public static String getName(String value) {

        BillTypeEnum byValue = getByValue(value);
        // For example "loan" resolves to LOAN and returns its label, while "xyz" finds no constant
        // and yields "".
        return byValue != null ? byValue.getName() : "";
    }

    public String getName() {
        return this.bridge.loadKDString();
    }
}
