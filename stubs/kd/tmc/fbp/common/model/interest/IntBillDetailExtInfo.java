// Stand-in for the base library (kd.tmc.fbp): an interest segment with sequence, float and compounding details.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

public class IntBillDetailExtInfo extends IntBillDetailInfo {

    private int seq;

    /** 浮动利率(%)，无浮动时为0 */
    private BigDecimal floatRate = BigDecimal.ZERO;

    private BigDecimal floatInt;

    private BigDecimal benchmarkInt;

    private BigDecimal lastTotalInt;

    private BigDecimal curTotalInt;

    /** 定价日 */
    private Date beginConfirmDate;

    /** 回溯天数 */
    private int confirmDays;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public BigDecimal getFloatRate() {
        return floatRate;
    }

    public void setFloatRate(BigDecimal floatRate) {
        this.floatRate = floatRate;
    }

    public BigDecimal getFloatInt() {
        return floatInt;
    }

    public void setFloatInt(BigDecimal floatInt) {
        this.floatInt = floatInt;
    }

    public BigDecimal getBenchmarkInt() {
        return benchmarkInt;
    }

    public void setBenchmarkInt(BigDecimal benchmarkInt) {
        this.benchmarkInt = benchmarkInt;
    }

    public BigDecimal getLastTotalInt() {
        return lastTotalInt;
    }

    public void setLastTotalInt(BigDecimal lastTotalInt) {
        this.lastTotalInt = lastTotalInt;
    }

    public BigDecimal getCurTotalInt() {
        return curTotalInt;
    }

    public void setCurTotalInt(BigDecimal curTotalInt) {
        this.curTotalInt = curTotalInt;
    }

    public Date getBeginConfirmDate() {
        return beginConfirmDate;
    }

    public void setBeginConfirmDate(Date beginConfirmDate) {
        this.beginConfirmDate = beginConfirmDate;
    }

    public int getConfirmDays() {
        return confirmDays;
    }

}
