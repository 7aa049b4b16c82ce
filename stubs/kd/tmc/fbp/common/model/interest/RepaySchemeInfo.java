// Stand-in for the base library (kd.tmc.fbp): a repayment or interest settlement scheme.
package kd.tmc.fbp.common.model.interest;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.enums.RepaySchemeEnum;

public class RepaySchemeInfo {

    private RepaySchemeEnum repayScheme;

    /** 还款(结息)月份，1-12 */
    private List<Integer> repayMonths = new ArrayList<>();

    /** 还款(结息)日，未设置时为空 */
    private Integer repayDay;

    /** 偏移天数 */
    private int offetDay;

    /** 放款当月是否结算 */
    private boolean repayMonthSettle;

    public RepaySchemeEnum getRepayScheme() {
        return repayScheme;
    }

    public void setRepayScheme(RepaySchemeEnum repayScheme) {
        this.repayScheme = repayScheme;
    }

    public List<Integer> getRepayMonths() {
        return repayMonths;
    }

    public void setRepayMonths(List<Integer> repayMonths) {
        this.repayMonths = repayMonths == null ? new ArrayList<>() : repayMonths;
    }

    public Integer getRepayDay() {
        return repayDay;
    }

    public void setRepayDay(int repayDay) {
        this.repayDay = repayDay;
    }

    public int getOffetDay() {
        return offetDay;
    }

    public void setOffetDay(int offetDay) {
        this.offetDay = offetDay;
    }

    public boolean isRepayMonthSettle() {
        return repayMonthSettle;
    }

    public void setRepayMonthSettle(boolean repayMonthSettle) {
        this.repayMonthSettle = repayMonthSettle;
    }
}
