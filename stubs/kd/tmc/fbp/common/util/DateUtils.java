// Stand-in for the base library (kd.tmc.fbp): date arithmetic and formatting on java.util.Date.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentTime() {
        return new Date();
    }

    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String str, String pattern) {
        if (str == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(str);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 加n天(保留时间部分)
     */
    public static Date getNextDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, n);
    }

    /**
     * 减n天(保留时间部分)
     */
    public static Date getLastDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, -n);
    }

    public static Date getNextYear(Date date, int n) {
        return add(date, Calendar.YEAR, n);
    }

    /**
     * 同一天(忽略时间)；两者都为空视为同一天
     */
    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return truncateDate(a).equals(truncateDate(b));
    }

    /**
     * 截取到当天0点
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * @param isEnd false为当天0点，true为当天23:59:59.999
     */
    public static Date getDataFormat(Date date, boolean isEnd) {
        Date day = truncateDate(date);
        if (day == null || !isEnd) {
            return day;
        }
        return new Date(getNextDay(day, 1).getTime() - 1);
    }

    private static Date add(Date date, int field, int n) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, n);
        return cal.getTime();
    }
}
