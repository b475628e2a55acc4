/*
 * Handles the date picker's result for a date field, writing "yyyy-MM-dd" with US digits, or
 * handing over to the time picker when the field takes date and time.
 */
package com.melvovio.app.modules.forms;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Puts the picked date into the field's calendar and box; for date and time (3) the time picker
 * follows.
 */
class DateSetListener implements DatePickerDialog.OnDateSetListener {

    final FormView.DateTimePickerInputField field;

    DateSetListener(FormView.DateTimePickerInputField field) {
        this.field = field;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // month comes zero-based from the picker, which is what Calendar.set expects, so it goes
        // in unchanged.
        field.calendar.set(year, month, dayOfMonth);
        if (3 == field.pickerType) {
            field.showTimePicker();
        } else {
            field.input.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(field.calendar.getTime()));
        }
    }
}
