/*
 * Chooses the picker on a tap: kind 2 opens the time picker and every other kind the date picker,
 * so kind 3 starts with the date.
 */
package com.melvovio.app.modules.forms;

import android.view.View;

/**
 * Opens the picker of the field's kind: date (1), time (2), or date then time (3).
 */
class DateTimeClickListener implements View.OnClickListener {

    final FormView.DateTimePickerInputField field;

    DateTimeClickListener(FormView.DateTimePickerInputField field) {
        this.field = field;
    }

    @Override
    public void onClick(View v) {
        if (2 == field.pickerType) {
            field.showTimePicker();
        } else {
            field.showDatePicker();
        }
    }
}
