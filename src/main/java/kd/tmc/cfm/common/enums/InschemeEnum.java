package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 结息方案周期（cfm_inscheme.intereststpd）中的自定义方案
 */
public enum InschemeEnum {

    CUSTOM(new MultiLangEnumBridge("自定义", "InschemeEnum_0", "tmc-cfm-common"), "custom");

    private MultiLangEnumBridge name;
    private String value;

    InschemeEnum(MultiLangEnumBridge name, String value) {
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
    public static boolean isCustom(String value) {
        return CUSTOM.value.equals(value);
    }
}
