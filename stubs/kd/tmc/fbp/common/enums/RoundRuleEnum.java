// Stand-in for the base library (kd.tmc.fbp): amount rounding rule; the constant name is the stored code.
// Codes picked: halfup, up, down.
package kd.tmc.fbp.common.enums;

import java.math.RoundingMode;

public enum RoundRuleEnum {

    halfup(RoundingMode.HALF_UP), up(RoundingMode.UP), down(RoundingMode.DOWN);

    private final RoundingMode round;

    RoundRuleEnum(RoundingMode round) {
        this.round = round;
    }

    public RoundingMode getRound() {
        return round;
    }
}
