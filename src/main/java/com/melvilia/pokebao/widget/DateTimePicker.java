/*
 * A dialog that lets the user choose month, day, hour and minute for a Calendar that starts at the
 * current time. onCreateDialog inflates the layout and initViews seeds each NumberPicker from
 * mCalendar. Each picker's change listener writes its value straight back into mCalendar, and the
 * OK button hands that same Calendar instance to the change listener. setTimeInMillis and
 * updateDisplayMinutes only affect the pickers if called before the dialog is created. The year
 * field is never edited here.
 */
package com.melvilia.pokebao.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.melvilia.pokebao.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePicker extends DialogFragment implements NumberPicker.Formatter {

    private NumberPicker mMonthPicker;
    private NumberPicker mDayPicker;
    private NumberPicker mHourePicker;
    private NumberPicker mMinutePicker;
    private String[] mDisplayMinutes;
    private DateTimeChangeListener mChangeListener;
    private Date mDate;
    private Calendar mCalendar;

    public DateTimePicker() {
        super();
        mCalendar = Calendar.getInstance();
        mDate = mCalendar.getTime();
    }

    public interface DateTimeChangeListener {
        void onChanged(Calendar calendar);
    }

    /**
     * A null listener is ignored, so any earlier listener stays set.
     */
    public void setChangeListener(DateTimeChangeListener listener) {
        if (listener != null) {
            mChangeListener = listener;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        View view = LayoutInflater.from(context).inflate(R.layout.datetimepickerlayout, null);
        initViews(view);
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is told only on OK; edits made before the dialog is dismissed
                // otherwise still remain in mCalendar.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (mChangeListener != null) {
                        mChangeListener.onChanged(mCalendar);
                    }
                }
            }
        };

        build.setView(view).setPositiveButton(android.R.string.ok, listener);
        return build.create();
    }

    private void initViews(View view) {
        // 月份配置
        mMonthPicker = (NumberPicker) view.findViewById(R.id.dtp_month);
        mMonthPicker.setMaxValue(12);
        mMonthPicker.setFormatter(this);
        mMonthPicker.setMinValue(1);
        // Calendar months are 0-based, while the picker shows 1 to 12.
        mMonthPicker.setValue(mCalendar.get(Calendar.MONTH) + 1);
        mMonthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                int dateVal = mDayPicker.getValue();
                // The date is set to 1 before changing the month so a day such as 31 cannot roll
                // the calendar into the following month.
                mCalendar.set(Calendar.DATE, 1);
                mCalendar.set(Calendar.MONTH, newVal - 1);
                // Days in the newly chosen month of the calendar's year. For example, moving from
                // day 31 to April gives 30, so the day picker is clamped to 30 and the calendar's
                // date to match.
                int daysCount = mCalendar.getActualMaximum(Calendar.DATE);
                mDayPicker.setMaxValue(daysCount);
                if (dateVal > daysCount) {
                    mDayPicker.setValue(daysCount);
                }
                // The saved date, lowered to 1 above, is restored from the day picker.
                mCalendar.set(Calendar.DATE, mDayPicker.getValue());
            }
        });
        // 日期配置
        mDayPicker = (NumberPicker) view.findViewById(R.id.dtp_day);
        mDayPicker.setMinValue(1);
        mDayPicker.setMaxValue(mCalendar.getActualMaximum(Calendar.DATE));
        mDayPicker.setValue(mCalendar.get(Calendar.DATE));
        mDayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCalendar.set(Calendar.DATE, newVal);
            }
        });

        // 时间配置
        mHourePicker = (NumberPicker) view.findViewById(R.id.dtp_houre);
        mHourePicker.setMinValue(0);
        mHourePicker.setMaxValue(23);
        mHourePicker.setValue(mCalendar.get(Calendar.HOUR_OF_DAY));
        mHourePicker.setFormatter(this);
        mHourePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCalendar.set(Calendar.HOUR_OF_DAY, newVal);
            }
        });
        mMinutePicker = (NumberPicker) view.findViewById(R.id.dtp_minute);
        mMinutePicker.setFormatter(this);
        // With a minute list set, the picker works on indices 0 to length-1 and shows the strings.
        // Each entry must parse as an integer, and the calendar minute is reset to the first entry
        // rather than kept from the current time.
        if (mDisplayMinutes != null) {
            mMinutePicker.setDisplayedValues(mDisplayMinutes);
            mMinutePicker.setMinValue(0);
            mMinutePicker.setValue(0);
            mCalendar.set(Calendar.MINUTE, Integer.parseInt(mDisplayMinutes[0]));
            mMinutePicker.setMaxValue(mDisplayMinutes.length - 1);
        } else {
            mMinutePicker.setMinValue(0);
            mMinutePicker.setMaxValue(59);
            mMinutePicker.setValue(mCalendar.get(Calendar.MINUTE));
        }

        mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // With a list such as {"00","15","30","45"}, index 2 sets the minute to 30.
                if (mDisplayMinutes != null) {
                    mCalendar.set(Calendar.MINUTE, Integer.parseInt(mDisplayMinutes[newVal]));
                } else {
                    mCalendar.set(Calendar.MINUTE, newVal);
                }
            }
        });
    }

    public void updateDisplayMinutes(String[] minutes) {
        mDisplayMinutes = minutes;
    }

    @Override
    public String format(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    /**
     * This must be called before the dialog is shown, since the pickers read mCalendar only when
     * they are built.
     */
    public void setTimeInMillis(long timeInMillis) {
        mCalendar.setTimeInMillis(timeInMillis);
        mDate = mCalendar.getTime();
    }
}
