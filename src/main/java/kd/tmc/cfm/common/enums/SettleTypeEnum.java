/*
 * Two interest settlement modes, each pairing a code with its label bridge.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum SettleTypeEnum {
    LSBQ(new MultiLangEnumBridge("利随本清", "SettleTypeEnum_0", "tmc-cfm-common"), "lsbq"),
    JX(new MultiLangEnumBridge("结息", "SettleTypeEnum_1", "tmc-cfm-common"), "jx");

    private MultiLangEnumBridge name;
    private String value;

    SettleTypeEnum(MultiLangEnumBridge name , String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the bridge itself, not text; callers call loadKDString on it to get the display
     * name.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }

}
