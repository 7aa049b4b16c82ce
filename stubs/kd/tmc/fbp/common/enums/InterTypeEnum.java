// Stand-in for the base library (kd.tmc.fbp): interest type of a segment; the constant name is the stored code.
// Codes picked: normal (regular interest), overdue (penalty interest).
package kd.tmc.fbp.common.enums;

public enum InterTypeEnum {

    normal, overdue;

    public String getValue() {
        return name();
    }
}
