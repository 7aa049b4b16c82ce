// Stand-in for the base library (kd.tmc.fbp): loan terms and working-day adjustment. Work calendars are stored
// objects of "bd_workcalendar" with entry "dateentry" (fields: date, isworkday); days not listed follow the
// default week (Saturday and Sunday off). With several calendars a day is a working day only in all of them.
package kd.tmc.fbp.common.helper;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class TermHelper {

    /**
     * 期限文本"{年}y{月}m{日}d"，如2024-01-15至2025-03-20为"1y2m5d"
     */
    public static String getTerm_ymd(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        Period period = Period.between(toLocalDate(start), toLocalDate(end));
        return period.getYears() + "y" + period.getMonths() + "m" + period.getDays() + "d";
    }

    /**
     * 按调整方法把日期调整到工作日；工作日原样返回
     *
     * @param calendars 多选基础资料"workcalendar"的行，fbasedataid为工作日历
     */
    public static Date callAdjustSettleDate(DynamicObjectCollection calendars, Date date, AdjustMethodEnum method) {
        if (date == null || method == null || method == AdjustMethodEnum.no_adjust) {
            return date;
        }
        List<Map<Date, Boolean>> calendarDays = loadCalendarDays(calendars);
        switch (method) {
            case following:
                return move(calendarDays, date, 1);
            case preceding:
                return move(calendarDays, date, -1);
            case modified_following:
                Date next = move(calendarDays, date, 1);
                return isSameMonth(next, date) ? next : move(calendarDays, date, -1);
            case modified_preceding:
                Date last = move(calendarDays, date, -1);
                return isSameMonth(last, date) ? last : move(calendarDays, date, 1);
            default:
                return date;
        }
    }

    private static Date move(List<Map<Date, Boolean>> calendarDays, Date date, int step) {
        Date day = date;
        // 最多移动一年，避免日历全为非工作日时死循环
        for (int i = 0; i < 366 && !isWorkDay(calendarDays, day); i++) {
            day = DateUtils.getNextDay(day, step);
        }
        return day;
    }

    private static boolean isWorkDay(List<Map<Date, Boolean>> calendarDays, Date date) {
        Date day = DateUtils.truncateDate(date);
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        int week = cal.get(Calendar.DAY_OF_WEEK);
        boolean defaultWork = week != Calendar.SATURDAY && week != Calendar.SUNDAY;
        for (Map<Date, Boolean> days : calendarDays) {
            if (!days.getOrDefault(day, defaultWork)) {
                return false;
            }
        }
        // 周末仅在所有日历都标为工作日时是工作日
        return defaultWork || !calendarDays.isEmpty();
    }

    private static List<Map<Date, Boolean>> loadCalendarDays(DynamicObjectCollection calendars) {
        List<Map<Date, Boolean>> result = new ArrayList<>();
        if (calendars == null) {
            return result;
        }
        for (DynamicObject row : calendars) {
            Object calendar = row.get("fbasedataid");
            Object calendarId = calendar instanceof DynamicObject ? ((DynamicObject) calendar).getPkValue() : calendar;
            if (calendarId == null) {
                continue;
            }
            Map<Date, Boolean> days = new HashMap<>();
            DynamicObjectCollection dayRows = QueryServiceHelper.query("bd_workcalendar", "dateentry.date,dateentry.isworkday",
                    new QFilter("id", "=", calendarId).toArray());
            for (DynamicObject dayRow : dayRows) {
                Date day = dayRow.getDate("dateentry.date");
                if (day != null) {
                    days.put(DateUtils.truncateDate(day), dayRow.getBoolean("dateentry.isworkday"));
                }
            }
            result.add(days);
        }
        return result;
    }

    private static boolean isSameMonth(Date a, Date b) {
        return toLocalDate(a).withDayOfMonth(1).equals(toLocalDate(b).withDayOfMonth(1));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
