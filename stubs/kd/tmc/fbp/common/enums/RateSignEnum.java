// Stand-in for the base library (kd.tmc.fbp): sign of the float points. Code picked: SUBTRACT "subtract".
package kd.tmc.fbp.common.enums;

public enum RateSignEnum {

    SUBTRACT("subtract");

    private final String value;

    RateSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
