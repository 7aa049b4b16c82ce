// Stand-in for the base library (kd.tmc.fbp): interest bill category. Codes picked (lower-case names):
// "prepayint", "payprinandinte", "payinterst".
package kd.tmc.fbp.common.enums;

public enum InterestbillctgEnum {

    PREPAYINT("prepayint"), PAYPRINANDINTE("payprinandinte"), PAYINTERST("payinterst");

    private final String value;

    InterestbillctgEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPrePayint(String value) {
        return PREPAYINT.value.equals(value);
    }

    public static boolean isPayprinandinte(String value) {
        return PAYPRINANDINTE.value.equals(value);
    }

    public static boolean isPayinterst(String value) {
        return PAYINTERST.value.equals(value);
    }
}
