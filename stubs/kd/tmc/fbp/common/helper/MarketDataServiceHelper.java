// Stand-in for the base library (kd.tmc.fbp): market reference rates, read from stored "md_referrate" objects
// (fields: number = reference-rate number, effectdate, rate in percent).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MarketDataServiceHelper {

    /**
     * 取参考利率在指定日期生效的利率(最近一个生效日不晚于该日期的值)，无数据时返回null
     *
     * @param isLatest 含义未知，未使用
     */
    public static BigDecimal referRate(String referRateNumber, Date date, boolean isLatest) {
        if (referRateNumber == null || date == null) {
            return null;
        }
        QFilter filter = new QFilter("number", "=", referRateNumber).and("effectdate", "<=", date);
        for (DynamicObject row : QueryServiceHelper.query("md_referrate", "effectdate,rate", filter.toArray(), "effectdate desc")) {
            return row.getBigDecimal("rate");
        }
        return null;
    }
}
