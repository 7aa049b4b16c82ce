/*
 * Lists the kinds of write-back a loan operation performs, from repayment and interest payment to
 * plan, amount and contract updates. Static predicates group these kinds by the figures a
 * write-back touches. UPDATEAMOUNT counts for the interest, repayment and repayment-plan
 * predicates, so it writes all three.
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum LoanWBTypeEnum {
    REPAYMENT("repayment", new MultiLangEnumBridge("还款", "LoanWBTypeEnum_0", "tmc-cfm-common")),
    INTEREST("interest", new MultiLangEnumBridge("付息", "LoanWBTypeEnum_1", "tmc-cfm-common")),
    EXTEND("extend", new MultiLangEnumBridge("展期", "LoanWBTypeEnum_2", "tmc-cfm-common")),
    REPAYPLAN("repayplan", new MultiLangEnumBridge("还款计划", "LoanWBTypeEnum_3", "tmc-cfm-common")),
    INSTPLAN("instplan", new MultiLangEnumBridge("付息计划", "LoanWBTypeEnum_5", "tmc-cfm-common")),
    PREINTEREST("preinterest", new MultiLangEnumBridge("利息预提", "LoanWBTypeEnum_4", "tmc-cfm-common")),
    UPDATEAMOUNT("updateamount", new MultiLangEnumBridge("更新金额", "LoanWBTypeEnum_6", "tmc-cfm-common")),
    UPDATECONTRACT("updatecontract", new MultiLangEnumBridge("更新合同", "LoanWBTypeEnum_7", "tmc-cfm-common"));

	private String value;
	/**
	 * Holds the bridge rather than text, so getName resolves the label through loadKDString on
	 * every call.
	 */
	private MultiLangEnumBridge name;
	
	private LoanWBTypeEnum(String value, MultiLangEnumBridge name) {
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
     * Looks up by code and returns an empty string, never null, when no constant has that code or
     * the code is null.
     */
    public static String getName(String value) {
        return Arrays.stream(values())
                .filter(d -> d.value.equals(value))
                .map(LoanWBTypeEnum::getName)
                .findFirst()
                .orElse("");
    }

    public static boolean isWriteIntAmt(LoanWBTypeEnum loanWBType){
        return INTEREST == loanWBType || UPDATEAMOUNT == loanWBType;
    }

    public static boolean isWriteRepayAmt(LoanWBTypeEnum loanWBType){
        return REPAYMENT == loanWBType || UPDATEAMOUNT == loanWBType;
    }

    /**
     * True for INTEREST, REPAYMENT or UPDATEAMOUNT.
     */
    public static boolean isWriteRepayAndIntAmt(LoanWBTypeEnum loanWBType){
        return isWriteIntAmt(loanWBType) || isWriteRepayAmt(loanWBType);
    }
    
    public static boolean isWriteRepayPlan(LoanWBTypeEnum loanWBType){
        return REPAYPLAN == loanWBType || UPDATEAMOUNT == loanWBType;
    }

    /**
     * Only PREINTEREST and UPDATECONTRACT give false; every other constant, and null, give true.
     */
    public static boolean isNotPreInterest(LoanWBTypeEnum loanWBType){
        return PREINTEREST != loanWBType && UPDATECONTRACT != loanWBType;
    }
	
}
