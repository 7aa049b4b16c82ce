/*
 * Pairs two interest-calculation object sources with their stored codes and localized labels.
 * ofValue resolves a code to a constant, and the static getName uses ofValue to produce a label.
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 计息对象
 */
public enum IntSourceEnum {

    /**
     * 外部计息对象
     */
    INNERACCT("inneracct", new MultiLangEnumBridge("外部计息对象", "IntSourceEnum_0", "tmc-cfm-common")),
    /**
     * 内部计息对象
     */
    ACCOUNTVIEW("accountview", new MultiLangEnumBridge("内部计息对象", "IntSourceEnum_1", "tmc-cfm-common"));

    private String value;

    private MultiLangEnumBridge bridge = null;

    IntSourceEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns null for a null or unrecognized code, because the comparison runs on each constant's
     * own value.
     */
    public static IntSourceEnum ofValue(String value) {
        return Arrays.stream(IntSourceEnum.values()).filter(e -> e.getValue().equals(value))
                .findFirst().orElse(null);
    }

    public static String getName(String value) {
        IntSourceEnum typeEnum =  ofValue(value);
        // Unlike the sibling enums, which return "" here, an unknown code gives null, so callers
        // must handle a null label.
        return typeEnum != null ? typeEnum.getName() : null;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }
}
