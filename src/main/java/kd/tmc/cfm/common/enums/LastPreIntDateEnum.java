/*
 * Names two methods by stored code and localized label. Callers either resolve a code through
 * getByValue and the static getName, or test it directly with the two is-predicates.
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum LastPreIntDateEnum {
    /**
     * 全额冲销法
     */
    LASTPREINTENDDATE("lastpreintenddate", new MultiLangEnumBridge("全额冲销法", "LastPreIntDateEnum_0","tmc-cfm-common")),
    /**
     * 差额补提法
     */
    LASTREDSETTLEINTDATE("lastredsettleintdate", new MultiLangEnumBridge("差额补提法", "LastPreIntDateEnum_1","tmc-cfm-common")),
    ;

    private String value;
    private MultiLangEnumBridge name;

    LastPreIntDateEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Exposes the bridge itself rather than a loaded string, so the caller decides when to load
     * the label. The static getName relies on this accessor.
     */
    public MultiLangEnumBridge getBridge() {
        return this.name;
    }

    /**
     * Scans in declaration order and returns null for a null or unknown code.
     */
    public static LastPreIntDateEnum getByValue(String value) {
        return Arrays.stream(LastPreIntDateEnum.values()).filter(e -> e.getValue().equals(value))
                .findFirst().orElse(null);
    }

    public static String getName(String value) {
        LastPreIntDateEnum typeEnum =  getByValue(value);
        // For example "lastpreintenddate" yields the label of LASTPREINTENDDATE, while an
        // unrecognized code yields "".
        return typeEnum != null ? typeEnum.getBridge().loadKDString() : "";
    }

    /**
     * 是否为全额冲销法
     * @param value 类型值
     */
    public static boolean isLastPreIntEndDate(String value) {
        // Null-safe because the constant's code is the receiver of equals, so a null value returns
        // false.
        return LASTPREINTENDDATE.value.equals(value);
    }

    /**
     * 是否为差额补提法
     * @param value 类型值
     */
    public static boolean isLastRedSettleIntDate(String value) {
        return LASTREDSETTLEINTDATE.value.equals(value);
    }
}
