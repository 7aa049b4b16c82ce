// Stand-in for the base library (kd.tmc.fbp): head/tail day-count rule; the constant name is the stored code
// (headtail picked by symmetry).
package kd.tmc.fbp.common.enums;

public enum IntHTRuleEnum {

    headnotail, noheadnotail, noheadtail, headtail;

    public String getValue() {
        return name();
    }
}
