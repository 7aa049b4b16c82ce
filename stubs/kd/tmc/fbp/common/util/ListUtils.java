// Stand-in for the base library (kd.tmc.fbp): list conversions.
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * 逗号分隔的整数串转列表，忽略空项，如",3,6,9,12,"
     */
    public static List<Integer> strToIntList(String str) {
        List<Integer> list = new ArrayList<>();
        if (str == null) {
            return list;
        }
        for (String s : str.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(Integer.parseInt(s.trim()));
            }
        }
        return list;
    }
}
