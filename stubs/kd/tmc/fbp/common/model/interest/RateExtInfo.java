// Stand-in for the base library (kd.tmc.fbp): one rate period of a loan (effective from beginDate).
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class RateExtInfo {

    /** 生效日期 */
    private Date beginDate;

    /** 失效日期，可为空 */
    private Date endDate;

    /** 执行年利率(%) */
    private BigDecimal rate = BigDecimal.ZERO;

    /** 浮动利率(%) */
    private BigDecimal floatRate = BigDecimal.ZERO;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getFloatRate() {
        return floatRate;
    }

    public void setFloatRate(BigDecimal floatRate) {
        this.floatRate = floatRate;
    }
}
