package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 利率调整方式（rateadjuststyle）
 */
public enum RateAdjustStyleEnum {

    AFTERINT(new MultiLangEnumBridge("结息后调整", "RateAdjustStyleEnum_0", "tmc-cfm-common"), "afterint");

    private MultiLangEnumBridge name;
    private String value;

    RateAdjustStyleEnum(MultiLangEnumBridge name, String value) {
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
    public static boolean isAfterint(String value) {
        return AFTERINT.value.equals(value);
    }
}
