package kd.tmc.cfm.common.constant;

/*
 * 业务操作变量常量
 */
public class CfmBizConstant {

    /**
     * 自动冲销（writeoff 操作变量，值为 "true"）
     */
    public static final String PARAM_AUTOWRITEOFF = "autowriteoff";
    /**
     * 冲销的预提单id集合（writeoff 操作变量，JSON 数组）
     */
    public static final String PREINTBILLIDS = "preintbillids";
    /**
     * 自动红冲（redwriteoff 操作变量，值为 "true"）
     */
    public static final String PARAM_AUTOREDWRITEOFF = "autoredwriteoff";
    /**
     * 红冲批次（redwriteoff 操作变量，值为触发单据id）
     */
    public static final String PARAM_REDWRITEOFFBATCH = "redwriteoffbatch";
}
