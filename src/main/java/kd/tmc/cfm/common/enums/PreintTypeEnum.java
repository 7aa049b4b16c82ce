/*
 * Each constant pairs a stored category code with a bridge whose text is loaded on every getName
 * call. The static getName and the three is methods match a raw code against those codes.
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * <p>
 * 类PreintTypeEnum的作用：<br>
 * 1、存储预提利息相关单据头字段预提类别枚举值
 * </p>
 *
 */
public enum PreintTypeEnum {
    CURRENTINT("currentint", new MultiLangEnumBridge("存款利息", "PreintTypeEnum_0", "tmc-cfm-common")),
    LOANINT("loanint", new MultiLangEnumBridge("贷款利息", "PreintTypeEnum_1", "tmc-cfm-common")),
    PREINT("preint", new MultiLangEnumBridge("预提利息", "PreintTypeEnum_2", "tmc-cfm-common"));
    
    private String value;
    /**
     * The null initializer is always replaced by the constructor's argument.
     */
    private MultiLangEnumBridge bridge = null;

    private PreintTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Returns null when no constant has the given code, including for a null argument.
     */
    public static String getName(String value) {
        return Arrays.stream(values())
                .filter(d -> d.value.equals(value))
                .map(PreintTypeEnum::getName)
                .findFirst().orElse(null);
    }

    /**
     * The constant's code is the receiver of equals, so null input returns false; the other two
     * checks work the same way.
     */
    public static boolean isCurrentInt(String preinttype) {
        return CURRENTINT.value.equals(preinttype);
    }
    
    public static boolean isLoanInt(String preinttype) {
        return LOANINT.value.equals(preinttype);
    }
    
    public static boolean isPreInt(String preinttype) {
        return PREINT.value.equals(preinttype);
    }
}
