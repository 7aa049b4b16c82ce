/*
 * Carries one loan bill id and the interest date ranges to compute, each range a DateParam holding
 * a begin and an end date.
 */
package kd.tmc.cfm.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 借款单分段计息请求：一笔借款单，多个计息区间
 */
public class CalcInterestSegmRequest implements Serializable {
    /**
     * 借款单id
     */
    private Long loanBillId;
    /**
     * 计息区间，可排序
     */
    private List<DateParam> dateParams = new ArrayList<>();

    /**
     * The given ranges are copied into a mutable list, because the service sorts them in place.
     */
    public CalcInterestSegmRequest(Long loanBillId, List<DateParam> dateParams) {
        this.loanBillId = loanBillId;
        // A null list leaves the field as the empty list created at declaration, so getDateParams
        // never returns null.
        if (dateParams != null) {
            this.dateParams.addAll(dateParams);
        }
    }

    public Long getLoanBillId() {
        return loanBillId;
    }

    /**
     * Returns the internal list itself, so sorting or adding through it changes this request.
     */
    public List<DateParam> getDateParams() {
        return dateParams;
    }

    /**
     * 计息区间
     */
    public static class DateParam implements Serializable {
        /**
         * 开始日期
         */
        private Date beginDate;
        /**
         * 结束日期
         */
        private Date endDate;

        /**
         * Neither date is checked for null, and begin is not checked to come before end.
         */
        public DateParam(Date beginDate, Date endDate) {
            this.beginDate = beginDate;
            this.endDate = endDate;
        }

        public Date getBeginDate() {
            return beginDate;
        }

        public Date getEndDate() {
            return endDate;
        }
    }
}
