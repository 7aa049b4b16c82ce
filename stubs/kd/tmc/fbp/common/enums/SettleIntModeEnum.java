// Stand-in for the base library (kd.tmc.fbp): interest settlement mode; the constant name is the stored code.
// ykx (interest withheld in advance) and gdpljx (periodic by interest scheme) are revealed;
// lsbq (interest paid with principal) is a picked code.
package kd.tmc.fbp.common.enums;

public enum SettleIntModeEnum {

    ykx, gdpljx, lsbq;

    public String getValue() {
        return name();
    }

    public static boolean isGdpljx(String value) {
        return gdpljx.name().equals(value);
    }
}
