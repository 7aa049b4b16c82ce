// Stand-in for the base library (kd.tmc.fbp): an interest period with extended segment details.
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class IntBillExtInfo extends IntBillInfo {

    private List<IntBillDetailExtInfo> extDetails = new ArrayList<>();

    private BigDecimal benchmarkInt;

    private BigDecimal floatInt;

    public List<IntBillDetailExtInfo> getExtDetails() {
        return extDetails;
    }

    public void setExtDetails(List<IntBillDetailExtInfo> extDetails) {
        this.extDetails = extDetails == null ? new ArrayList<>() : extDetails;
    }

    /**
     * 由基础明细生成扩展明细，序号从1开始
     */
    public void initExtDetails(List<IntBillDetailInfo> details) {
        List<IntBillDetailExtInfo> list = new ArrayList<>();
        if (details != null) {
            int seq = 1;
            for (IntBillDetailInfo detail : details) {
                IntBillDetailExtInfo ext = new IntBillDetailExtInfo();
                ext.setSeq(seq++);
                ext.setBeginDate(detail.getBeginDate());
                ext.setEndDate(detail.getEndDate());
                ext.setDays(detail.getDays());
                ext.setAmount(detail.getAmount());
                if (detail.getRate() != null) {
                    ext.setRate(detail.getRate());
                }
                ext.setPrinciple(detail.getPrinciple());
                ext.setBasisDay(detail.getBasisDay());
                ext.setIntType(detail.getIntType());
                list.add(ext);
            }
        }
        this.extDetails = list;
    }

    public BigDecimal getBenchmarkInt() {
        return benchmarkInt;
    }

    public void setBenchmarkInt(BigDecimal benchmarkInt) {
        this.benchmarkInt = benchmarkInt;
    }

    public BigDecimal getFloatInt() {
        return floatInt;
    }

    public void setFloatInt(BigDecimal floatInt) {
        this.floatInt = floatInt;
    }
}
