package kd.tmc.cfm.common.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应用参数读取（按组织、参数编码）
 */
public class CfmSysParamHelper {

    private static final String APP_PARAM_ENTITY = "cfm_appparam";

    /**
     * 获取组织的应用参数值
     *
     * @param orgId    组织id
     * @param paramKey 参数编码，如 cfm002
     * @return 参数值；未设置时为 null
     */
    public static String getAppStringParameter(long orgId, String paramKey) {
        QFilter filter = new QFilter("org", "=", orgId).and("paramkey", "=", paramKey);
        DynamicObject param = QueryServiceHelper.queryOne(APP_PARAM_ENTITY, "paramvalue", filter.toArray());
        return param == null ? null : param.getString("paramvalue");
    }

    /**
     * 获取组织的多选应用参数
     *
     * @param orgId    组织id
     * @param paramKey 参数编码，如 cfm001
     * @return 已选编码；未设置时为空集合，不为 null
     */
    public static Collection<String> getParameterComboxs(long orgId, String paramKey) {
        String value = getAppStringParameter(orgId, paramKey);
        if (EmptyUtil.isEmpty(value)) {
            return Collections.emptySet();
        }
        // The codes are stored comma-separated; blanks around and between them are dropped.
        Set<String> codes = Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return codes;
    }
}
