// Stand-in for AndroidPicker WheelView/WheelPicker (not served by Maven Central here): only the members this app calls.
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnDateSelectedListener {

    /** The user picked a date; month is 1-12. */
    void onDateSelected(int year, int month, int day);
}
