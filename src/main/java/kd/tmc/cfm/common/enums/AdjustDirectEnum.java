/*
 * Maps the two rate adjustment directions to the stored codes "up" and "down" and to localized
 * labels. The static lookups scan all constants by code.
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AdjustDirectEnum {

    UP(new MultiLangEnumBridge("上调", "AdjustDirectEnum_0","tmc-cfm-common"), "up"),
    DOWN(new MultiLangEnumBridge("下调", "AdjustDirectEnum_1","tmc-cfm-common"), "down");

    private MultiLangEnumBridge name;
    private String value;

    AdjustDirectEnum(MultiLangEnumBridge name, String value) {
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
     * Returns the empty string rather than null when no constant has the code. A null code also
     * gives "", since equals is called on the constant's own value.
     */
    public static String getName(String value) {
        return Arrays.stream(AdjustDirectEnum.values()).filter(d -> d.value.equals(value))
                .map(AdjustDirectEnum::getName).findFirst().orElse("");
    }

    /**
     * Scans the same way but yields null on no match, so callers must check the result.
     */
    public static AdjustDirectEnum getEnumByValue(String value) {
        return Arrays.stream(AdjustDirectEnum.values()).filter(d -> d.value.equals(value))
                .findFirst().orElse(null);
    }
}
