// Stand-in for the base library (kd.tmc.fbp): repayment way; the constant name is the stored code.
// Meanings inferred from names: debx equal instalments, debj equal principal, dbdx equal principal and interest,
// hbfx principal with interest, dq/bq = periodic/one-off principal, lsbq = interest with principal, dqhx = periodic interest.
package kd.tmc.fbp.common.enums;

public enum RepaymentWayEnum {

    debx, debj, dbdx, hbfx, dqhblsbq, dqhbdqhx, bqhbdqhx, bqhblsbq;

    public String getValue() {
        return name();
    }

    public static RepaymentWayEnum getByValue(String value) {
        for (RepaymentWayEnum e : values()) {
            if (e.name().equals(value)) {
                return e;
            }
        }
        return null;
    }

    public static boolean isDebx(String value) {
        return debx.name().equals(value);
    }

    public static boolean isHbfx(String value) {
        return hbfx.name().equals(value);
    }

    public static boolean isDqhblsbq(String value) {
        return dqhblsbq.name().equals(value);
    }

    public static boolean isDqhbdqhx(String value) {
        return dqhbdqhx.name().equals(value);
    }

    public static boolean isBqhbdqhx(String value) {
        return bqhbdqhx.name().equals(value);
    }

    public static boolean isBqhblsbq(String value) {
        return bqhblsbq.name().equals(value);
    }
}
