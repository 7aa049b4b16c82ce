// Stand-in for the base library (kd.tmc.fbp): interest type. Code picked: FLOAT "float".
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {

    FLOAT("float");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isFloat(String value) {
        return FLOAT.value.equals(value);
    }
}
