package com.obmenex.util.datepicker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatePickerUtils {

    public static String formatDate(long timeMillis, boolean withTime) {
        return new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").format(new Date(timeMillis));
    }
}
