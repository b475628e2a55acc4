/*
 * Handles the time picker's result: hour and minute go into the calendar, keeping any date set
 * before, and the box shows "HH:mm", or "yyyy-MM-dd HH:mm" for kind 3.
 */
package com.melvovio.app.modules.forms;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Puts the picked time into the field's calendar and box, after the date for date and time (3).
 */
class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    final FormView.DateTimePickerInputField field;

    TimeSetListener(FormView.DateTimePickerInputField field) {
        this.field = field;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        field.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        field.calendar.set(Calendar.MINUTE, minute);
        // HH is the 24-hour clock, so 2 pm shows as 14:05.
        final String pattern = 3 == field.pickerType ? "yyyy-MM-dd HH:mm" : "HH:mm";
        field.input.setText(new SimpleDateFormat(pattern, Locale.US).format(field.calendar.getTime()));
    }
}
