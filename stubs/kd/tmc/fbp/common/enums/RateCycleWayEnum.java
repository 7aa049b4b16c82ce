// Stand-in for the base library (kd.tmc.fbp): rate cycle way. Codes picked: FixDate "fixdate", FixCycle "fixcycle".
package kd.tmc.fbp.common.enums;

public enum RateCycleWayEnum {

    FixDate("fixdate"), FixCycle("fixcycle");

    private final String value;

    RateCycleWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static RateCycleWayEnum getEnumByValue(String value) {
        for (RateCycleWayEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
