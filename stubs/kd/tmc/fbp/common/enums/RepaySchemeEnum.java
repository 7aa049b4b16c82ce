// Stand-in for the base library (kd.tmc.fbp): period of a repayment/interest scheme. Codes picked:
// fixed dates in the scheme months: "month", "quarter", "halfyear", "year";
// to-cycle (every N months counted from the begin date): "cyclemonth", "cyclequarter", "cyclehalfyear", "cycleyear".
// Stage plans (cfm_repayagingcheme.period) use the same codes.
package kd.tmc.fbp.common.enums;

public enum RepaySchemeEnum {

    MONTH("month", 1, false), QUARTER("quarter", 3, false), HALFYEAR("halfyear", 6, false), YEAR("year", 12, false),
    CYCLE_MONTH("cyclemonth", 1, true), CYCLE_QUARTER("cyclequarter", 3, true),
    CYCLE_HALFYEAR("cyclehalfyear", 6, true), CYCLE_YEAR("cycleyear", 12, true);

    private final String value;

    /** 周期月数 */
    private final int months;

    private final boolean toCycle;

    RepaySchemeEnum(String value, int months, boolean toCycle) {
        this.value = value;
        this.months = months;
        this.toCycle = toCycle;
    }

    public String getValue() {
        return value;
    }

    public int getMonths() {
        return months;
    }

    public boolean isToCycle() {
        return toCycle;
    }

    public static RepaySchemeEnum getByValue(String value) {
        for (RepaySchemeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 分期还款方案的周期转换
     */
    public static RepaySchemeEnum trans2RepaySchemeEnum(String period) {
        return getByValue(period);
    }

    public static boolean isToCycle(String value) {
        RepaySchemeEnum e = getByValue(value);
        return e != null && e.toCycle;
    }
}
