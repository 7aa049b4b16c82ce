/*
 * Encodes five contract states as the single-letter codes "A" to "E" with localized labels. One
 * static predicate per state lets callers test a stored code without resolving a constant. There
 * is no lookup from code to constant here.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ContractStatusEnum {

    /**
     * Codes are compared exactly, case included, so "a" matches no state.
     */
    REGISTRATION(new MultiLangEnumBridge("登记中", "ContractStatusEnum_0","tmc-cfm-common"), "A"),
    REGISTERED(new MultiLangEnumBridge("已登记", "ContractStatusEnum_1","tmc-cfm-common"), "B"),
    EXECUTING(new MultiLangEnumBridge("执行中", "ContractStatusEnum_2","tmc-cfm-common"), "C"),
    DONE(new MultiLangEnumBridge("已结清", "ContractStatusEnum_3","tmc-cfm-common"), "D"),
    UPDATING(new MultiLangEnumBridge("变更中", "ContractStatusEnum_4","tmc-cfm-common"), "E");

    private MultiLangEnumBridge name;
    private String value;

    ContractStatusEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Calling equals on the constant's code keeps every predicate here null-safe: a null or
     * unknown code makes each one return false.
     */
    public static boolean isRegistration(String value) {
        return REGISTRATION.value.equals(value);
    }

    public static boolean isRegistered(String value) {
        return REGISTERED.value.equals(value);
    }

    public static boolean isExecuting(String value) {
        return EXECUTING.value.equals(value);
    }

    public static boolean isDone(String value) {
        return DONE.value.equals(value);
    }

    public static boolean isUpdating(String value) {
        return UPDATING.value.equals(value);
    }
}
