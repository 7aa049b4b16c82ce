/*
 * Encodes four loan contract states as the codes "A" to "D" with localized labels. It offers a
 * code-to-label lookup and a predicate for the closed state. The codes match the first four of
 * ContractStatusEnum, which adds "E".
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum LoanContractStatusEnum {

    REGISTER("A", new MultiLangEnumBridge("登记中","LoanContractStatusEnum_0","tmc-cfm-common")),
    REGISTERED("B", new MultiLangEnumBridge("已登记","LoanContractStatusEnum_1","tmc-cfm-common")),
    EXECUTING("C", new MultiLangEnumBridge("执行中","LoanContractStatusEnum_2","tmc-cfm-common")),
    CLOSED("D", new MultiLangEnumBridge("已结清","LoanContractStatusEnum_3","tmc-cfm-common"));

    private String value;
    private MultiLangEnumBridge name;

    LoanContractStatusEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Scans in declaration order and maps the matching constant to its label, giving "" for null
     * or unknown codes. For example "C" yields the EXECUTING label.
     */
    public static String getName(String value) {
        return Arrays.stream(LoanContractStatusEnum.values()).filter(d -> d.value.equals(value))
                .map(LoanContractStatusEnum::getName).findFirst().orElse("");
    }

    /**
     * 判断是否已结清
     * @param value 状态值
     */
    public static boolean isClosed(String value) {
        // Null-safe because CLOSED's code is the receiver of equals; only exactly "D" returns
        // true.
        return CLOSED.value.equals(value);
    }
}
