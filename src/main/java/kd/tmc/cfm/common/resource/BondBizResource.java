/*
 * Gives the bond issuance wording for the four prompts that name the drawing bill or drawing date,
 * each under its own BondBizResource_ key. getIbSaveBizdatecompValidator is not overridden, so
 * bond bills keep the default interest-payment text.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 债券发行提示信息：发行。
 */
public class BondBizResource extends AbstractBizResource {

    @Override
    public String getRbEndinstdateMin() {
        return ResManager.loadKDString("还款日期不能早于发行单的结息日期%s。", "BondBizResource_0", "tmc-cfm-common");
    }

    @Override
    public String getPbRepeatloanbillSumbit() {
        return ResManager.loadKDString("同一发行单在本批中有多张利息单。", "BondBizResource_1", "tmc-cfm-common");
    }

    @Override
    public String getIbMustChooseloanno() {
        return ResManager.loadKDString("请选择发行单。", "BondBizResource_2", "tmc-cfm-common");
    }

    @Override
    public String getIbSavePaydateecompValidator() {
        return ResManager.loadKDString("业务日期须晚于发行日期。", "BondBizResource_3", "tmc-cfm-common");
    }
}
