// Stand-in for the base library (kd.tmc.fbp): work calendars plus the rule for moving dates to working days.
package kd.tmc.fbp.common.model.interest;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.RateCycleWayEnum;

public class WorkCalendarAdjustParam {

    /** 多选基础资料"workcalendar"的行，fbasedataid为工作日历 */
    private DynamicObjectCollection workCalendars;

    private AdjustMethodEnum adjustMethod;

    private RateCycleWayEnum rateCycleWay;

    public static WorkCalendarAdjustParam build(DynamicObjectCollection workCalendars, AdjustMethodEnum adjustMethod) {
        WorkCalendarAdjustParam param = new WorkCalendarAdjustParam();
        param.workCalendars = workCalendars;
        param.adjustMethod = adjustMethod;
        return param;
    }

    /**
     * @param adjustRuleCode 调整规则编码，可为空
     */
    public static WorkCalendarAdjustParam build(DynamicObjectCollection workCalendars, String adjustRuleCode) {
        return build(workCalendars, AdjustMethodEnum.getEnumByValue(adjustRuleCode));
    }

    /**
     * 有调整方法(非不调整)且有工作日历时才可调整
     */
    public boolean isCanAdjust() {
        return adjustMethod != null && adjustMethod != AdjustMethodEnum.no_adjust
                && workCalendars != null && !workCalendars.isEmpty();
    }

    public DynamicObjectCollection getWorkCalendars() {
        return workCalendars;
    }

    public AdjustMethodEnum getAdjustMethod() {
        return adjustMethod;
    }

    public RateCycleWayEnum getRateCycleWay() {
        return rateCycleWay;
    }

    public WorkCalendarAdjustParam setRateCycleWay(RateCycleWayEnum rateCycleWay) {
        this.rateCycleWay = rateCycleWay;
        return this;
    }
}
