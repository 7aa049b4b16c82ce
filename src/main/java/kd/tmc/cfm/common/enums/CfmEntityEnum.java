/*
 * Lists entity identifier strings as constants and answers questions about a raw identifier.
 * getName turns it into a localized display name, and isInterestBill tests it against four
 * interest bill identifiers. getOtherSideEntityName first resolves it through getEnumByValue and
 * then maps it to its counterpart between the cfm and cim_invest identifiers. Every method takes
 * the identifier string, not a constant, and answers with "", false or null instead of throwing
 * for an unknown non-null identifier.
 */
package kd.tmc.cfm.common.enums;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

/**
 * Constant order matters: getEnumByValue returns the first constant whose value matches, and two
 * constants share one value.
 */
public enum CfmEntityEnum {
    LOAN_APPLY("cfm_loan_apply"),
    FL_FINANCELEASE_APPLY("fl_financelease_apply"),
    CONTRACTBILL("cfm_loancontractbill"),
    BOND_CONTRACTBILL("cfm_loancontract_bo"),
    IFM_LOANCONTRACTBILL("ifm_loancontractbill"),
    INVEST_CONTRACT("cim_invest_contract"),
    FL_LEASECONTRACTBILL("fl_leasecontractbill"),

    EXTENDBILL("cfm_contractextendbill"),
    INVEST_EXTENDBILL("cim_invest_extendbill"),
    CFM_CONTRACTEXTEND_BO("cfm_contractextend_bo"),
    IFM_CONTRACTEXTENDBILL("ifm_contractextendbill"),

    LOANBILL("cfm_loanbill"),
    LOANBILL_BOND("cfm_loanbill_bond"),
    INVEST_LOANBILL("cim_invest_loanbill"),
    IFM_LOANBILL("ifm_loanbill"),
    FL_RECEIPTBILL("fl_receiptbill"),

    INTERESTBILL("cfm_interestbill"),
    INVEST_INTERESTBILL("cim_invest_interestbill"),
    IFM_INTERESTBILL("ifm_interestbill"),
    CFM_INTERESTBILL_BOND("cfm_interestbill_bond"),
    PREINTERESTBILL("cfm_preinterestbill"),
    CIM_PREINTERESTBILL("cim_preinterestbill"),
    INVEST_PREINTSTBILL("cim_invest_preintstbill"),
    REPAYMENTBILL("cfm_repaymentbill"),
    INVEST_REPAYBILL("cim_invest_repaybill"),
    IFM_REPAYMENTBILL("ifm_repaymentbill"),
    /**
     * This constant and REPAYMENTBILL_BOND carry the same identifier. Because this one is declared
     * first, getEnumByValue("cfm_repaymentbill_bond") returns this constant.
     */
    CFM_REPAYMENTBILL_BOND("cfm_repaymentbill_bond"),
    REPAYMENTBILL_EL("cfm_repaymentbill_e_l"),
    /**
     * Reachable only by name, because value lookups resolve its identifier to the earlier
     * CFM_REPAYMENTBILL_BOND.
     */
    REPAYMENTBILL_BOND("cfm_repaymentbill_bond"),
    REPAYMENTBILL_BL("cfm_repaymentbill_b_l"),
    FL_RENTPAYBILL("fl_rentpaybill"),
    CFM_REPAYAPPLYBILL("cfm_repayapplybill"),
    CFM_EXTENDAPPLYBILL("cfm_extendapplybill"),
    CFM_RATEADJUSTBILL("cfm_rateadjustbill"),
    CFM_RATEADJUSTBILL_BOND("cfm_rateadjustbill_bond"),
    IFM_RATEADJUSTBILL("ifm_rateadjustbill"),

    CAS_PAYBILL("cas_paybill"),
    CAS_RECBILL("cas_recbill"),
    PSD_SCHEDULEBILL("psd_schedulebill"),

    BIZDEAL("ifm_bizdealbill");

    /**
     * Identifier string for the constant; it is non-null for every declared constant, which the
     * lookups below rely on when they call equals on it.
     */
    private String value;

    CfmEntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matches the raw identifier string directly rather than going through the constants. A null
     * argument throws NullPointerException, because a switch on a String dereferences it.
     */
    public static String getName(String value) {
        // The cases cover only part of the constants. Identifiers such as "cim_preinterestbill",
        // "cfm_repaymentbill_e_l", "cfm_repaymentbill_b_l" and "fl_financelease_apply" have no
        // case and fall through to the empty string.
        switch (value) {
            case "cfm_loancontractbill":
                // Each case passes the Chinese text, a resource key numbered from CfmEntityEnum_0
                // upward and the project name "tmc-cfm-common", with no format arguments.
                return ResManager.loadKDString("借款合同", "CfmEntityEnum_0", "tmc-cfm-common", new Object[0]);
            case "cfm_contractextendbill":
                return ResManager.loadKDString("借款合同展期", "CfmEntityEnum_1", "tmc-cfm-common", new Object[0]);
            case "cfm_loanbill":
                return ResManager.loadKDString("提款处理", "CfmEntityEnum_2", "tmc-cfm-common", new Object[0]);
            case "cfm_interestbill":
                return ResManager.loadKDString("付息记账处理", "CfmEntityEnum_3", "tmc-cfm-common", new Object[0]);
            case "cfm_preinterestbill":
                return ResManager.loadKDString("利息预提单", "CfmEntityEnum_4", "tmc-cfm-common", new Object[0]);
            case "cfm_repaymentbill":
                return ResManager.loadKDString("还款处理", "CfmEntityEnum_5", "tmc-cfm-common", new Object[0]);
            case "cfm_loan_apply":
                return ResManager.loadKDString("融资借款申请", "CfmEntityEnum_6", "tmc-cfm-common", new Object[0]);
            case "cim_invest_contract":
                return ResManager.loadKDString("企业贷款合同", "CfmEntityEnum_7", "tmc-cfm-common", new Object[0]);
            case "cim_invest_extendbill":
                return ResManager.loadKDString("贷款合同展期", "CfmEntityEnum_8", "tmc-cfm-common", new Object[0]);
            case "cim_invest_loanbill":
                return ResManager.loadKDString("放款处理", "CfmEntityEnum_9", "tmc-cfm-common", new Object[0]);
            case "cim_invest_interestbill":
                return ResManager.loadKDString("收息记账处理", "CfmEntityEnum_10", "tmc-cfm-common", new Object[0]);
            case "cim_invest_preintstbill":
                return ResManager.loadKDString("收息预提", "CfmEntityEnum_11", "tmc-cfm-common", new Object[0]);
            case "cim_invest_repaybill":
                return ResManager.loadKDString("本金收回", "CfmEntityEnum_12", "tmc-cfm-common", new Object[0]);
            case "cas_paybill":
                return ResManager.loadKDString("付款处理", "CfmEntityEnum_13", "tmc-cfm-common", new Object[0]);
            case "cas_recbill":
                return ResManager.loadKDString("收款处理", "CfmEntityEnum_14", "tmc-cfm-common", new Object[0]);
            case "cfm_loanbill_bond":
                return ResManager.loadKDString("债券发行", "CfmEntityEnum_15", "tmc-cfm-common", new Object[0]);
            case "psd_schedulebill":
                return ResManager.loadKDString("付款排程", "CfmEntityEnum_16", "tmc-cfm-common", new Object[0]);
            case "ifm_bizdealbill":
                return ResManager.loadKDString("贷款业务受理", "CfmEntityEnum_17", "tmc-cfm-common", new Object[0]);
            case "cfm_loancontract_bo":
                return ResManager.loadKDString("债券发行计划", "CfmEntityEnum_18", "tmc-cfm-common", new Object[0]);
            case "ifm_loancontractbill":
                return ResManager.loadKDString("贷款合同处理", "CfmEntityEnum_19", "tmc-cfm-common", new Object[0]);
            case "ifm_loanbill":
                return ResManager.loadKDString("贷款放款处理", "CfmEntityEnum_20", "tmc-cfm-common", new Object[0]);
            case "cfm_contractextend_bo":
                return ResManager.loadKDString("债券发行计划展期", "CfmEntityEnum_21", "tmc-cfm-common", new Object[0]);
            case "ifm_contractextendbill":
                return ResManager.loadKDString("贷款合同展期", "CfmEntityEnum_22", "tmc-cfm-common", new Object[0]);
            case "ifm_interestbill":
                return ResManager.loadKDString("贷款利息结息记账处理", "CfmEntityEnum_23", "tmc-cfm-common", new Object[0]);
            case "cfm_interestbill_bond":
                return ResManager.loadKDString("债券付息记账处理", "CfmEntityEnum_24", "tmc-cfm-common", new Object[0]);
            case "ifm_repaymentbill":
                return ResManager.loadKDString("贷款收回处理", "CfmEntityEnum_25", "tmc-cfm-common", new Object[0]);
            case "cfm_repaymentbill_bond":
                return ResManager.loadKDString("债券还款处理", "CfmEntityEnum_26", "tmc-cfm-common", new Object[0]);
            case "cfm_repayapplybill":
                return ResManager.loadKDString("借款还款申请", "CfmEntityEnum_27", "tmc-cfm-common", new Object[0]);
            case "cfm_rateadjustbill":
                return ResManager.loadKDString("借款利率调整", "CfmEntityEnum_28", "tmc-cfm-common", new Object[0]);
            case "cfm_rateadjustbill_bond":
                return ResManager.loadKDString("债券发行利率调整", "CfmEntityEnum_29", "tmc-cfm-common", new Object[0]);
            case "ifm_rateadjustbill":
                return ResManager.loadKDString("内部贷款利率调整", "CfmEntityEnum_30", "tmc-cfm-common", new Object[0]);
            case "cfm_extendapplybill":
                return ResManager.loadKDString("借款展期申请", "CfmEntityEnum_31", "tmc-cfm-common", new Object[0]);
            case "fl_leasecontractbill":
                return ResManager.loadKDString("融资租赁合同", "CfmEntityEnum_32", "tmc-cfm-common", new Object[0]);
            case "fl_receiptbill":
                return ResManager.loadKDString("售后租回回款", "CfmEntityEnum_33", "tmc-cfm-common", new Object[0]);
            case "fl_rentpaybill":
                return ResManager.loadKDString("租金支付", "CfmEntityEnum_34", "tmc-cfm-common", new Object[0]);
        }
        // Reached for any identifier without a case, including unknown strings and the empty
        // string, so callers get "" rather than null.
        return "";
    }

    /**
     * True for exactly four identifiers: cfm_interestbill, ifm_interestbill,
     * cim_invest_interestbill and cfm_interestbill_bond. The preinterest bills are not included.
     * The constant's value is the receiver of equals, so a null entityName returns false.
     */
    public static boolean isInterestBill(String entityName) {
        return INTERESTBILL.getValue().equals(entityName) || IFM_INTERESTBILL.getValue().equals(entityName)
                || INVEST_INTERESTBILL.getValue().equals(entityName)
                || CFM_INTERESTBILL_BOND.getValue().equals(entityName);
    }

    /**
     * Scans values() in declaration order and returns the first match. It returns null when
     * nothing matches, including for a null value.
     */
    public static CfmEntityEnum getEnumByValue(String value) {
        return Arrays.stream(CfmEntityEnum.values()).filter(d -> d.value.equals(value)).findFirst().orElse(null);
    }

    // 贷款侧与投资侧对应单据获取
    public static String getOtherSideEntityName(String entityName) {
        // An unknown or null name resolves to null here and becomes "" at once. The switch below
        // therefore never receives null, which it would reject with an exception.
        CfmEntityEnum entityEnum = getEnumByValue(entityName);
        if (entityEnum == null) return "";

        // Five pairs map both ways between the cfm and cim_invest identifiers: contract,
        // extension, loan, interest and repayment bills. For example "cfm_loanbill" resolves to
        // LOANBILL and returns "cim_invest_loanbill", and "cim_invest_loanbill" returns
        // "cfm_loanbill". Applying the method twice therefore returns the input for these ten
        // identifiers.
        switch (entityEnum) {
            case CONTRACTBILL:
                // 借款合同
                return CfmEntityEnum.INVEST_CONTRACT.getValue();
            case INVEST_CONTRACT:
                // 企业贷款合同
                return CfmEntityEnum.CONTRACTBILL.getValue();

            case EXTENDBILL:
                // 借款合同展期
                return CfmEntityEnum.INVEST_EXTENDBILL.getValue();
            case INVEST_EXTENDBILL:
                // 贷款合同展期
                return CfmEntityEnum.EXTENDBILL.getValue();

            case LOANBILL:
                // 提款处理
                return CfmEntityEnum.INVEST_LOANBILL.getValue();
            case INVEST_LOANBILL:
                // 放款处理
                return CfmEntityEnum.LOANBILL.getValue();

            case INTERESTBILL:
                // 付息记账处理
                return CfmEntityEnum.INVEST_INTERESTBILL.getValue();
            case INVEST_INTERESTBILL:
                // 收息记账处理
                return CfmEntityEnum.INTERESTBILL.getValue();

            case REPAYMENTBILL:
                // 还款处理
                return CfmEntityEnum.INVEST_REPAYBILL.getValue();
            case INVEST_REPAYBILL:
                // 本金收回
                return CfmEntityEnum.REPAYMENTBILL.getValue();

            // Every other constant, including the ifm, bond, lease, cas and psd ones, has no
            // counterpart here and yields "".
            default:
                return "";
        }
    }
}
