/*
 * Formats timestamps with SimpleDateFormat, defaulting to Locale.US, and answers day-of-month,
 * same-day and timezone-offset questions against the device's default timezone.
 */
package com.example.pdfmaker.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    public static final String DD = "dd";
    public static final String HHMM = "HH:mm";
    public static final String MDHM = "MM-dd HH:mm";
    public static final String YMDHMS = "yyyy-MM-dd HH:mm:ss";  // 24小时制
    public static final String YYMMDD = "yyyyMMdd";


    public static String formatDate(long date, String pattern){
        return formatDate(date, pattern, Locale.US);
    }

    public static String formatDate(long date, String pattern, Locale locale){
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // callers or threads.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        return sdf.format(date);
    }

    public static String formatDate(Date date, String pattern){
        return formatDate(date, pattern, Locale.US);
    }

    public static String formatDate(Date date, String pattern, Locale locale){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        return sdf.format(date);
    }

    /**
     * 返回指定时间戳中的天
     */
    public static int getDay(long dateTime){
        // %td gives the two-digit day of month in the default timezone, for example "07", which
        // parseInt turns into 7.
        Formatter formatter = new Formatter(Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTime);
        String s = formatter.format("%1$td",calendar).toString();
        return Integer.parseInt(s);
    }

    public static String getGmtTimeZone(){
        TimeZone tz = TimeZone.getDefault();
        // The offset includes any daylight saving in force now and is truncated to whole hours:
        // +5:30 is 19800000 ms, which gives "5"; a negative offset keeps its sign, as in "-8".
        int offset = tz.getOffset(System.currentTimeMillis());
        offset = offset / (1000 * 60 * 60);
        return String.valueOf(offset);
    }


    /**
     * 判断时间戳是否为今天
     */
    public static boolean isToDay(long mills){
        long currentMills = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.US);
        String curStr = sdf.format(new Date(currentMills));
        String comStr = sdf.format(new Date(mills));
        // Year and month are compared first because a day number alone repeats every month; the
        // day of month is compared only when both match.
        if (!curStr.equals(comStr)){
            return false;
        }
        int currentDay = getDay(currentMills);
        int comDay = getDay(mills);
        return currentDay == comDay;
    }
}
