/*
 * Lists three business type codes, bond, entrust and ec, each with a localized label that getName
 * loads on each call.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 业务类型，编码与 LoanTypeEnum 相同
 */
public enum BizTypeEnum {

    BOND(new MultiLangEnumBridge("债券发行", "BizTypeEnum_0", "tmc-cfm-common"), "bond"),
    ENTRUST(new MultiLangEnumBridge("委托贷款", "BizTypeEnum_1", "tmc-cfm-common"), "entrust"),
    EC(new MultiLangEnumBridge("企业往来", "BizTypeEnum_2", "tmc-cfm-common"), "ec");

    private MultiLangEnumBridge name;
    private String value;

    BizTypeEnum(MultiLangEnumBridge name, String value) {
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
