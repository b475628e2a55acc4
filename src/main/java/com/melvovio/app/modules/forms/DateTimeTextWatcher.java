/*
 * Reports every text change of a date or time field to its host.
 */
package com.melvovio.app.modules.forms;

class DateTimeTextWatcher extends FieldTextWatcher {

    DateTimeTextWatcher(FormView.DateTimePickerInputField field) {
        super(field, null);
    }
}
