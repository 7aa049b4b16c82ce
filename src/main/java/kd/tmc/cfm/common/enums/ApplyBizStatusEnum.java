/*
 * Defines the single apply bizstatus code "done". getName resolves the localized label through the
 * bridge on each call, and getValue returns the stored code.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 借款申请单业务状态（bizstatus）
 */
public enum ApplyBizStatusEnum {

    DONE(new MultiLangEnumBridge("已完成", "ApplyBizStatusEnum_0", "tmc-cfm-common"), "done");

    private MultiLangEnumBridge name;
    private String value;

    ApplyBizStatusEnum(MultiLangEnumBridge name, String value) {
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
