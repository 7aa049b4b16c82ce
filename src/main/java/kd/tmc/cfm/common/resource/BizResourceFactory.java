package kd.tmc.cfm.common.resource;

import kd.tmc.cfm.common.enums.DataSourceEnum;

/**
 * 按数据来源取提示信息资源
 */
public class BizResourceFactory {

    /**
     * Invest and ifm sources get the loan-side wording and bond the issuance wording. Every other
     * source, "" and null included, gets the default wording, so the result is never null.
     */
    public AbstractBizResource getBizResource(String dataSource) {
        if (DataSourceEnum.isInvest(dataSource) || DataSourceEnum.isIfm(dataSource)) {
            return new InvestBizResource();
        }
        if (DataSourceEnum.isBond(dataSource)) {
            return new BondBizResource();
        }
        return new CfmBizResource();
    }
}
