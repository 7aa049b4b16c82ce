/*
 * Defines one bank role code, "mb", used by the two bank role fields. getName loads its localized
 * label when called.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 银团贷款银行角色（s_bankrole、e_bankrole）
 */
public enum SlBankRoleEnum {

    MB(new MultiLangEnumBridge("牵头行", "SlBankRoleEnum_0", "tmc-cfm-common"), "mb");

    private MultiLangEnumBridge name;
    private String value;

    SlBankRoleEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
