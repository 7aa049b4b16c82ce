/*
 * Maps the four drawtype codes of a loan's repayment progress to localized labels, with a test for
 * the closeout code.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 借款单还款状态（drawtype）
 */
public enum DrawTypeEnum {

    /**
     * The codes are the strings stored in drawtype, for example "drawed" on a newly drawn loan.
     */
    DRAWED(new MultiLangEnumBridge("已放款", "DrawTypeEnum_0", "tmc-cfm-common"), "drawed"),
    PARTPAYMENT(new MultiLangEnumBridge("部分还款", "DrawTypeEnum_1", "tmc-cfm-common"), "partpayment"),
    ALLPAYMENT(new MultiLangEnumBridge("全部还清", "DrawTypeEnum_2", "tmc-cfm-common"), "allpayment"),
    CLOSEOUT(new MultiLangEnumBridge("全部结清", "DrawTypeEnum_3", "tmc-cfm-common"), "closeout");

    private MultiLangEnumBridge name;
    private String value;

    DrawTypeEnum(MultiLangEnumBridge name, String value) {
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
     * The constant's code is the receiver, so a null or unknown value gives false.
     */
    public static boolean isCloseout(String value) {
        return CLOSEOUT.value.equals(value);
    }
}
