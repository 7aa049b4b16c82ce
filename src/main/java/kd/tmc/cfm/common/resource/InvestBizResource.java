/*
 * Gives the lending-side wording: five overrides swap the drawing and interest-paying terms for
 * loan, disbursement and interest-collecting terms, each under its own InvestBizResource_ key.
 * BizResourceFactory returns this class for both invest and ifm data sources.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 贷款侧（企业贷款、内部贷款）提示信息：贷款、放款、收息。
 */
public class InvestBizResource extends AbstractBizResource {

    @Override
    public String getRbEndinstdateMin() {
        return ResManager.loadKDString("还款日期不能早于贷款单的结息日期%s。", "InvestBizResource_0", "tmc-cfm-common");
    }

    @Override
    public String getPbRepeatloanbillSumbit() {
        return ResManager.loadKDString("同一贷款单在本批中有多张利息单。", "InvestBizResource_1", "tmc-cfm-common");
    }

    @Override
    public String getIbMustChooseloanno() {
        return ResManager.loadKDString("请选择贷款单。", "InvestBizResource_2", "tmc-cfm-common");
    }

    /**
     * Only this subclass overrides the last-interest-date text.
     */
    @Override
    public String getIbSaveBizdatecompValidator() {
        return ResManager.loadKDString("业务日期不能早于上次收息日期%s。", "InvestBizResource_3", "tmc-cfm-common");
    }

    @Override
    public String getIbSavePaydateecompValidator() {
        return ResManager.loadKDString("业务日期须晚于放款日期。", "InvestBizResource_4", "tmc-cfm-common");
    }
}
