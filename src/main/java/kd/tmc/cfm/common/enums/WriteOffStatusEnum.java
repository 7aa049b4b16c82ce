/*
 * Lists the four write-off states with labels from the tmc-cfm-business resource project. Two
 * grouped checks work on the stored code.
 */
package kd.tmc.cfm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum WriteOffStatusEnum {

    WRITEOFF(new MultiLangEnumBridge("已冲销", "WriteOffStatusEnum_0", "tmc-cfm-business"), "writeoff"),
    NO_WRITEOFF(new MultiLangEnumBridge("未冲销", "WriteOffStatusEnum_1", "tmc-cfm-business"), "no_writeoff"),
    PART_WRITEOFF(new MultiLangEnumBridge("部分冲销", "WriteOffStatusEnum_2", "tmc-cfm-business"), "part_writeoff"),
    RED_WRITEOFF(new MultiLangEnumBridge("红字冲销", "WriteOffStatusEnum_3", "tmc-cfm-business"), "red_writeoff"),;

    private MultiLangEnumBridge bridge;
    private String value;

    WriteOffStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName(){
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Stops at the first code match; returns null when nothing matches or value is null.
     */
    public static String getName(String value){
        String name = null;
        for (WriteOffStatusEnum enums : WriteOffStatusEnum.values()) {
            if(enums.getValue().equals(value)){
                name = enums.getName();
                break;
            }
        }
        return name;
    }

    /**
     * True only for WRITEOFF or RED_WRITEOFF; PART_WRITEOFF and NO_WRITEOFF give false.
     */
    public static boolean isCompleteWriteOff(String value){
        return WriteOffStatusEnum.WRITEOFF.value.equals(value) || WriteOffStatusEnum.RED_WRITEOFF.value.equals(value);
    }

    /**
     * True for every state except NO_WRITEOFF; a null or unknown code gives false.
     */
    public static boolean isHasWriteOff(String value){
        return WriteOffStatusEnum.WRITEOFF.value.equals(value)
                || WriteOffStatusEnum.PART_WRITEOFF.value.equals(value)
                || WriteOffStatusEnum.RED_WRITEOFF.value.equals(value);
    }
}
