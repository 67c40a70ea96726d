// Stand-in for AndroidPicker WheelView/WheelPicker (not served by Maven Central here): only the members this app calls.
package com.github.gzuliyujiang.wheelpicker.entity;

import java.util.Calendar;

/** A calendar date; month is 1-12. */
public class DateEntity {

    private final int mYear;
    private final int mMonth;
    private final int mDay;

    private DateEntity(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public static DateEntity target(int year, int month, int day) {
        return new DateEntity(year, month, day);
    }

    public static DateEntity today() {
        Calendar calendar = Calendar.getInstance();
        return new DateEntity(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }
}
