/*
 * Reads the product factory's "isobserve" flag, returning false when no product is given so
 * callers need no null check.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 产品工厂
 */
public class ProductFactoryHelper {

    /**
     * 是否观察期平移（SOFR），空产品为 false
     *
     * @param productFactory 产品工厂
     */
    public static boolean isObserve(DynamicObject productFactory) {
        return EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isobserve");
    }
}
