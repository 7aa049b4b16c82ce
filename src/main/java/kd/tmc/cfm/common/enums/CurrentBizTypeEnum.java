/*
 * Defines three business types, each with a stored code and a localized label. Unlike the other
 * enums in this package, it has no static lookup, so callers reach a constant by name or by
 * iterating values().
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description 业务类型
 */
public enum CurrentBizTypeEnum {
    /**
     * 预提结息
     */
    PREINT("preint", new MultiLangEnumBridge("预提结息", "CurrentBizTypeEnum_0","tmc-cfm-common")),
    /**
     * 冲销预提结息
     */
    REVERSEPREINT("reversepreint", new MultiLangEnumBridge("冲销预提结息", "CurrentBizTypeEnum_1","tmc-cfm-common")),
    /**
     * 存款结息
     */
    CURRENTINT("currentint", new MultiLangEnumBridge("存款结息", "CurrentBizTypeEnum_2","tmc-cfm-common")),

    /**
     * This lone semicolon after the trailing comma ends the constant list, so new constants can be
     * added above it without editing other lines.
     */
    ;

    private String value;
    private MultiLangEnumBridge name;

    CurrentBizTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.name.loadKDString();
    }
}
