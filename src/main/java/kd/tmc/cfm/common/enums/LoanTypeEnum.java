/*
 * Maps the short loan-type codes stored on bills, such as "entrust", "loan" or "sl", to enum
 * constants, display names and boolean checks. A raw code can become a constant through ofValue or
 * localized text through getName, or be tested with one of the is methods. All of these compare
 * against the same value field.
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

public enum LoanTypeEnum {
    ENTRUSTLOAN("entrust"),    // 委托贷款
    LINKLEND("ec"),            // 企业往来
    BANKLOAN("loan"),        //普通贷款
    BANKSLOAN("sl"),    //银团贷款
    BOND("bond"),            //债券发行
    FINLEASE("finlease"), //融资租赁
    IFM("ifm"),
    DEPOSIT("deposit");    //存款			
    
    /**
     * The code each constant is matched on; ofValue and every is method compare against it.
     */
    private String value;

    private LoanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
	/**
	 * Loads the text with ResManager.loadKDString, using a fixed key per code in the
	 * tmc-cfm-common project. Codes outside the seven cases return an empty string. A null code
	 * throws NullPointerException, because switch on a String calls hashCode.
	 */
	public static String getName(String loantype) {
		switch (loantype) {
			case "entrust": return ResManager.loadKDString("委托贷款", "LoanTypeEnum_0", "tmc-cfm-common");
			case "ec": return ResManager.loadKDString("企业往来", "LoanTypeEnum_1", "tmc-cfm-common");
	        case "loan": return ResManager.loadKDString("普通贷款", "LoanTypeEnum_2", "tmc-cfm-common");
	        case "sl": return ResManager.loadKDString("银团贷款", "LoanTypeEnum_3", "tmc-cfm-common");
	        case "bond": return ResManager.loadKDString("债券发行", "LoanTypeEnum_4", "tmc-cfm-common");
	        case "deposit": return ResManager.loadKDString("存款", "LoanTypeEnum_5", "tmc-cfm-common");
	        case "finlease": return ResManager.loadKDString("融资租赁", "LoanTypeEnum_6", "tmc-cfm-common");
	        default: return "";
			}
		}
 
	/**
	 * Scans values() in order; a null or unknown code gives null rather than an exception.
	 */
	public static LoanTypeEnum ofValue(String value) {
		return Arrays.stream(values())
				.filter(e -> e.getValue().equals(value))
				.findFirst().orElse(null);
	}
	
	/**
	 * The constant's code is the receiver of equals, so a null argument yields false; every is
	 * method below works the same way.
	 */
	public static boolean isEntrustLoan(String entityNo) {
		return ENTRUSTLOAN.value.equals(entityNo);
	}

    public static boolean isLinklend(String entityNo) {
        return LINKLEND.value.equals(entityNo);
    }

    public static boolean isBankLoan(String entityNo) {
        return BANKLOAN.value.equals(entityNo);
    }

    public static boolean isBanksLoan(String entityNo) {
        return BANKSLOAN.value.equals(entityNo);
    }

    public static boolean isBond(String entityNo) {
        return BOND.value.equals(entityNo);
    }

    public static boolean isIfm(String entityNo) {
        return IFM.value.equals(entityNo);
    }

    public static boolean isDeposit(String entityNo) {
        return DEPOSIT.value.equals(entityNo);
    }
    
    public static boolean isFinLease(String entityNo) {
        return FINLEASE.value.equals(entityNo);
    }

}
