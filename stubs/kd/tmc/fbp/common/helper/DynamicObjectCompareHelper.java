// Stand-in for the base library (kd.tmc.fbp): compares property maps of two bill versions.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectCompareHelper {

    /**
     * 返回值不同的属性及其前后值[左值, 右值]；金额按数值比较，基础资料按主键比较
     */
    public static Map<String, List<Object>> entriesDiffering(Map<String, Object> left, Map<String, Object> right) {
        Map<String, List<Object>> diff = new LinkedHashMap<>();
        Set<String> keys = new LinkedHashSet<>();
        if (left != null) {
            keys.addAll(left.keySet());
        }
        if (right != null) {
            keys.addAll(right.keySet());
        }
        for (String key : keys) {
            Object l = left == null ? null : left.get(key);
            Object r = right == null ? null : right.get(key);
            if (!isSame(l, r)) {
                diff.put(key, new ArrayList<>(Arrays.asList(l, r)));
            }
        }
        return diff;
    }

    private static boolean isSame(Object l, Object r) {
        if (l instanceof BigDecimal && r instanceof BigDecimal) {
            return ((BigDecimal) l).compareTo((BigDecimal) r) == 0;
        }
        if (l instanceof DynamicObject && r instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) l).getPkValue(), ((DynamicObject) r).getPkValue());
        }
        return Objects.equals(l, r);
    }
}
