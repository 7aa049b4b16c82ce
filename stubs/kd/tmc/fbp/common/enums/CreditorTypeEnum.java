// Stand-in for the base library (kd.tmc.fbp): creditor/debtor type. "settlecenter" revealed; "innerunit" picked.
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {

    SETTLECENTER("settlecenter"), INNERUNIT("innerunit");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isInnerUnit(String value) {
        return INNERUNIT.value.equals(value);
    }
}
