package com.obmenex.util.datepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 在 begin 与 end 之间选择日期与时间 (时间格式 "yyyy-MM-dd HH:mm"): 先选日期, 再选时间,
 * 选定后把毫秒数交给 DateSelectListener
 */
public class DateRangePickerDialog {

    public interface DateSelectListener {
        void onDateSelected(long timeMillis);
    }

    private static final String FORMAT = "yyyy-MM-dd HH:mm";

    private final Context context;
    private final DateSelectListener listener;
    private final long beginTime;
    private final long endTime;
    private boolean startDate, endDate, time, confirm;
    private boolean showYear, showMonth, showDay, showTime;
    private Dialog dialog;

    public DateRangePickerDialog(Context context, DateSelectListener listener, String begin, String end) {
        this.context = context;
        this.listener = listener;
        this.beginTime = parse(begin);
        this.endTime = parse(end);
    }

    public void enableStartDate(boolean enable) { startDate = enable; }
    public void enableEndDate(boolean enable) { endDate = enable; }
    public void enableTime(boolean enable) { time = enable; }
    public void enableConfirm(boolean enable) { confirm = enable; }
    public void setShowYear(boolean show) { showYear = show; }
    public void setShowMonth(boolean show) { showMonth = show; }
    public void setShowDay(boolean show) { showDay = show; }
    public void setShowTime(boolean show) { showTime = show; }

    public void setSelectedDate(String date) {
        setDefaultDate(date);
    }

    /**
     * 显示选择框, 预选 date
     */
    public void setDefaultDate(String date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(parse(date));
        DatePickerDialog datePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(year, month, day);
                dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        listener.onDateSelected(Math.max(beginTime, Math.min(endTime, calendar.getTimeInMillis())));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                dialog.show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.getDatePicker().setMinDate(beginTime);
        datePicker.getDatePicker().setMaxDate(endTime);
        dialog = datePicker;
        dialog.show();
    }

    public void release() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static long parse(String date) {
        try {
            return new SimpleDateFormat(FORMAT).parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
