/*
 * Names the four operations on accrued interest: accrual, red reversal, supplementary accrual and
 * write-off. The static getName builds on ofValue, and each is method tests a raw code against one
 * constant's code.
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum PreIntOperateTypeEnum {

    PREINT("preint", new MultiLangEnumBridge("预提利息", "PreIntOperateTypeEnum_0", "tmc-cfm-common")),     //预提利息
    REVERSEINT("reverseint", new MultiLangEnumBridge("红字冲销预提利息", "PreIntOperateTypeEnum_1", "tmc-cfm-common")),    //红字冲销预提利息
    SUPINT("supint", new MultiLangEnumBridge("补提预提利息", "PreIntOperateTypeEnum_2", "tmc-cfm-common")),
    WRITEOFFINT("writeoffint", new MultiLangEnumBridge("冲销预提利息", "PreIntOperateTypeEnum_3", "tmc-cfm-common"));
    
    private String value;
    private MultiLangEnumBridge name;

    private PreIntOperateTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Returns the first constant whose code equals the argument; a null or unknown code gives
     * null.
     */
    public static PreIntOperateTypeEnum ofValue(String value) {
        return Arrays.stream(values())
                .filter(e -> e.getValue().equals(value))
                .findFirst().orElse(null);
    }
    
    /**
     * Returns null, not an empty string, when ofValue finds no match, so callers must check the
     * result before use.
     */
    public static String getName(String value) {
    	PreIntOperateTypeEnum typeEnum = PreIntOperateTypeEnum.ofValue(value);
    	return typeEnum != null ? typeEnum.getName() : null;
    }
    
    /**
     * Calls equals on the constant's code, so a null argument yields false instead of throwing.
     */
    public static boolean isSupInt(String value) {
    	return PreIntOperateTypeEnum.SUPINT.getValue().equals(value);
    }
    
    public static boolean isWriteOffInt(String value) {
    	return PreIntOperateTypeEnum.WRITEOFFINT.getValue().equals(value);
    }
    
    public static boolean isPreInt(String value) {
    	return PreIntOperateTypeEnum.PREINT.getValue().equals(value);
    }
    
    public static boolean isReverseInt(String value) {
    	return PreIntOperateTypeEnum.REVERSEINT.getValue().equals(value);
    }
}
