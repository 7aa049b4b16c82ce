/*
 * Supplies the prompt texts that loan-bill validators show. Each getter loads a text from the
 * "tmc-cfm-common" resource under its own key, with the Chinese default given inline.
 * BizResourceFactory picks InvestBizResource, BondBizResource or CfmBizResource by data source.
 * The subclasses override only the getters that name the drawing bill, drawing date or
 * interest-payment date, and every other prompt stays shared. Texts holding %s, or %1$s and %2$s,
 * are format patterns and need that many arguments in that order.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务提示信息。默认措辞为借款（提款、付息）侧；其他数据来源的子类只覆盖措辞不同的提示。
 */
public abstract class AbstractBizResource {

    public String getExistTargetBillError() {
        return ResManager.loadKDString("操作失败，已存在下游单据。", "AbstractBizResource_100", "tmc-cfm-common");
    }

    /**
     * Takes two positional arguments: the first goes before 单据 and the second inside the brackets.
     */
    public String getExistTargetBillDetail() {
        return ResManager.loadKDString("%1$s单据[%2$s]。", "AbstractBizResource_101", "tmc-cfm-common");
    }

    /**
     * Overridden by BondBizResource and InvestBizResource; the %s holds the settlement end date.
     */
    public String getRbEndinstdateMin() {
        return ResManager.loadKDString("还款日期不能早于提款单的结息日期%s。", "AbstractBizResource_0", "tmc-cfm-common");
    }

    /**
     * The bracketed %s holds the identifier of the bill already submitted.
     */
    public String getIbSubmitOnlyoneValidator() {
        return ResManager.loadKDString("已存在已提交的利息单[%s]，不能重复提交。", "AbstractBizResource_1", "tmc-cfm-common");
    }

    public String getIbSubmitHavesaveValidator() {
        return ResManager.loadKDString("存在已保存的利息单[%s]。", "AbstractBizResource_2", "tmc-cfm-common");
    }

    public String getIngSubmitRepayValidator() {
        return ResManager.loadKDString("存在业务日期早于本单的在途还款单[%s]。", "AbstractBizResource_3", "tmc-cfm-common");
    }

    public String getIbSUmbitThisdatedifflastValidator() {
        return ResManager.loadKDString("起息日期须等于上次结息日期或其后一天。", "AbstractBizResource_4", "tmc-cfm-common");
    }

    /**
     * Has no placeholder, unlike the similar text of getPIbSubmitOnlyoneValidator, which has a
     * different key and ending.
     */
    public String getIbExistNotauditPreinterest() {
        return ResManager.loadKDString("存在未审核的预提单，请先处理。", "AbstractBizResource_5", "tmc-cfm-common");
    }

    public String getUnauditConfirmStatus() {
        return ResManager.loadKDString("待确认状态的单据才能反审核。", "AbstractBizResource_6", "tmc-cfm-common");
    }

    public String getIbUnauditChecklast() {
        return ResManager.loadKDString("只能反审核最新的已审核利息单。", "AbstractBizResource_7", "tmc-cfm-common");
    }

    public String getUnConfirmOutGroupData() {
        return ResManager.loadKDString("集团外单据不能取消确认。", "AbstractBizResource_8", "tmc-cfm-common");
    }

    public String getUnConfirmSameSourceData() {
        return ResManager.loadKDString("同来源单据不能取消确认。", "AbstractBizResource_9", "tmc-cfm-common");
    }

    public String getConfirmStatusError() {
        return ResManager.loadKDString("单据未确认。", "AbstractBizResource_10", "tmc-cfm-common");
    }

    /**
     * Overridden by both subclasses, which name the issuance or loan bill in place of the drawing
     * bill.
     */
    public String getPbRepeatloanbillSumbit() {
        return ResManager.loadKDString("同一提款单在本批中有多张利息单。", "AbstractBizResource_11", "tmc-cfm-common");
    }

    public String getIbMustChooseloanno() {
        return ResManager.loadKDString("请选择提款单。", "AbstractBizResource_12", "tmc-cfm-common");
    }

    public String getIbMustChooseBizDate() {
        return ResManager.loadKDString("请选择业务日期。", "AbstractBizResource_13", "tmc-cfm-common");
    }

    public String getIbMustinputLoanBankacct() {
        return ResManager.loadKDString("请填写贷款方账户。", "AbstractBizResource_14", "tmc-cfm-common");
    }

    public String getIbMustinputBankacct() {
        return ResManager.loadKDString("请填写利息账户。", "AbstractBizResource_15", "tmc-cfm-common");
    }

    /**
     * Overridden only by InvestBizResource; bond bills keep this interest-payment wording.
     */
    public String getIbSaveBizdatecompValidator() {
        return ResManager.loadKDString("业务日期不能早于上次付息日期%s。", "AbstractBizResource_16", "tmc-cfm-common");
    }

    /**
     * Overridden by both subclasses with the issuance or disbursement date.
     */
    public String getIbSavePaydateecompValidator() {
        return ResManager.loadKDString("业务日期须晚于提款日期。", "AbstractBizResource_17", "tmc-cfm-common");
    }

    public String getIbSaveEndmorestartValidator() {
        return ResManager.loadKDString("结息日期不能早于起息日期。", "AbstractBizResource_18", "tmc-cfm-common");
    }

    public String getPIbSubmitOnlyoneValidator() {
        return ResManager.loadKDString("存在未审核的预提单，不能重复提交。", "AbstractBizResource_19", "tmc-cfm-common");
    }

    /**
     * This text and the next one each take one bracketed %s and differ in whether a batch interest
     * bill or a submitted interest bill is meant.
     */
    public String getIngBatchInterstBill() {
        return ResManager.loadKDString("存在业务日期晚于还款日期的在途批量结息单[%s]。", "AbstractBizResource_20", "tmc-cfm-common");
    }

    public String getIngInterstBill() {
        return ResManager.loadKDString("存在业务日期晚于还款日期的已提交利息单[%s]。", "AbstractBizResource_21", "tmc-cfm-common");
    }
}
