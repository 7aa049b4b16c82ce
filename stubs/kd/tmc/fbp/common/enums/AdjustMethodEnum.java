// Stand-in for the base library (kd.tmc.fbp): moving a date off non-working days; the constant name is the code.
// no_adjust revealed; following (next working day), preceding (previous working day), modified_following and
// modified_preceding (as the former, but staying in the same month) are picked codes.
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {

    no_adjust, following, preceding, modified_following, modified_preceding;

    public String getValue() {
        return name();
    }

    public static AdjustMethodEnum getEnumByValue(String value) {
        for (AdjustMethodEnum e : values()) {
            if (e.name().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
