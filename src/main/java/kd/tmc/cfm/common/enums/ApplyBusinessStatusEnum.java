/*
 * Defines the single apply-loanbill bizstatus code "handed". getName resolves its localized label
 * on each call, and getValue returns the stored code.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 账面借款清单申领状态（cfm_apply_loanbill.bizstatus）
 */
public enum ApplyBusinessStatusEnum {

    HANDED(new MultiLangEnumBridge("已申领", "ApplyBusinessStatusEnum_0", "tmc-cfm-common"), "handed");

    private MultiLangEnumBridge name;
    private String value;

    ApplyBusinessStatusEnum(MultiLangEnumBridge name, String value) {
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
