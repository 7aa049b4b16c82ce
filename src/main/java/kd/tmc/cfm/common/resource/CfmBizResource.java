package kd.tmc.cfm.common.resource;

/**
 * 借款（默认）提示信息：提款、付息。
 */
public class CfmBizResource extends AbstractBizResource {
}
