// Stand-in for AndroidPicker WheelView/WheelPicker (not served by Maven Central here): only the members this app calls.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.github.gzuliyujiang.wheelpicker.contract.OnDateSelectedListener;
import com.github.gzuliyujiang.wheelpicker.entity.DateEntity;
import com.github.gzuliyujiang.wheelview.contract.OnWheelChangedListener;
import com.github.gzuliyujiang.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Year, month and day wheels side by side, limited to a date range; month and day follow the wheels before them. */
public class DateWheelLayout extends LinearLayout implements OnWheelChangedListener {

    private final WheelView mYearWheel;
    private final WheelView mMonthWheel;
    private final WheelView mDayWheel;
    private DateEntity mStart = DateEntity.target(1970, 1, 1);
    private DateEntity mEnd = DateEntity.today();
    private boolean mResetWhenLinkage = true;
    private int mYear;
    private int mMonth;
    private int mDay;
    private OnDateSelectedListener mListener;

    public DateWheelLayout(Context context) {
        this(context, null);
    }

    public DateWheelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mYearWheel = new WheelView(context);
        mMonthWheel = new WheelView(context);
        mDayWheel = new WheelView(context);
        for (WheelView wheel : new WheelView[]{mYearWheel, mMonthWheel, mDayWheel}) {
            wheel.setOnWheelChangedListener(this);
            addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        mYear = mStart.getYear();
        mMonth = mStart.getMonth();
        mDay = mStart.getDay();
        refreshWheels();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    /** Limits the wheels to start..end; the selection is kept when inside, else moved to the nearest end. */
    public void setRange(DateEntity start, DateEntity end) {
        mStart = start;
        mEnd = end;
        refreshWheels();
    }

    /** Selects the date (kept within the range) without telling the listener. */
    public void setDefaultValue(DateEntity date) {
        mYear = date.getYear();
        mMonth = date.getMonth();
        mDay = date.getDay();
        refreshWheels();
    }

    /** true: changing the year or month moves the wheels after it back to their first value; false: they keep theirs. */
    public void setResetWhenLinkage(boolean resetWhenLinkage) {
        mResetWhenLinkage = resetWhenLinkage;
    }

    public int getSelectedYear() {
        return mYear;
    }

    public int getSelectedMonth() {
        return mMonth;
    }

    public int getSelectedDay() {
        return mDay;
    }

    /** Rebuilds the three wheels' lists for the range and the selected date, clamping the date into them. */
    private void refreshWheels() {
        mYear = clamp(mYear, mStart.getYear(), mEnd.getYear());
        mYearWheel.setData(range(mStart.getYear(), mEnd.getYear()));
        mYearWheel.setDefaultPosition(mYear - mStart.getYear());

        int firstMonth = mYear == mStart.getYear() ? mStart.getMonth() : 1;
        int lastMonth = mYear == mEnd.getYear() ? mEnd.getMonth() : 12;
        mMonth = clamp(mMonth, firstMonth, lastMonth);
        mMonthWheel.setData(range(firstMonth, lastMonth));
        mMonthWheel.setDefaultPosition(mMonth - firstMonth);

        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mYear, mMonth - 1, 1);
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = mYear == mStart.getYear() && mMonth == mStart.getMonth() ? mStart.getDay() : 1;
        int lastDay = mYear == mEnd.getYear() && mMonth == mEnd.getMonth() ? Math.min(mEnd.getDay(), daysInMonth) : daysInMonth;
        mDay = clamp(mDay, firstDay, lastDay);
        mDayWheel.setData(range(firstDay, lastDay));
        mDayWheel.setDefaultPosition(mDay - firstDay);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static List<Integer> range(int from, int to) {
        List<Integer> values = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            values.add(i);
        }
        return values;
    }

    @Override
    public void onWheelSelected(WheelView wheelView, int position) {
        if (wheelView == mYearWheel) {
            mYear = (Integer) wheelView.getCurrentItem();
            if (mResetWhenLinkage) {
                mMonth = 1;
                mDay = 1;
            }
        } else if (wheelView == mMonthWheel) {
            mMonth = (Integer) wheelView.getCurrentItem();
            if (mResetWhenLinkage) {
                mDay = 1;
            }
        } else {
            mDay = (Integer) wheelView.getCurrentItem();
        }
        refreshWheels();
        if (mListener != null) {
            mListener.onDateSelected(mYear, mMonth, mDay);
        }
    }

    @Override
    public void onWheelScrolled(WheelView wheelView, int offset) {
    }

    @Override
    public void onWheelScrollStateChanged(WheelView wheelView, int state) {
    }

    @Override
    public void onWheelLoopFinished(WheelView wheelView) {
    }
}
