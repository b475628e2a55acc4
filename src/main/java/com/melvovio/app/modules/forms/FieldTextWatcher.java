/*
 * Shared by all the form's text watchers; subclasses only choose the field and whether an option
 * check gates the reports.
 */
package com.melvovio.app.modules.forms;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

/**
 * Reports a field's validity and data to its FormHostFragment as its text changes, as the click
 * handlers in FormView do. For the text of an "other" option, only while that option is selected,
 * and the data only while the option's flag tag is true (setData clears it while restoring).
 */
class FieldTextWatcher implements TextWatcher {

    final FormView.FormField field;
    final ImageView optionCheck;

    FieldTextWatcher(FormView.FormField field, ImageView optionCheck) {
        this.field = field;
        this.optionCheck = optionCheck;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A watcher without an option check always reports; one with a check stays silent while
        // its option is not selected.
        if (null != optionCheck && !optionCheck.isSelected()) return;
        final FormHostFragment host = (FormHostFragment) field.fragmentRef.get();
        // The host may no longer be there, and then nothing is reported.
        if (null == host) return;
        // The fields' own isRequired counts a malformed address or an empty "other" as required.
        host.setFieldValid(field.fieldData.get("id"), !field.isRequired() || field.isValid());
        // Data is always sent for watchers with no option check; with one, only when the check's
        // tag under its own id is true.
        if (null == optionCheck || Boolean.TRUE.equals(optionCheck.getTag(optionCheck.getId()))) {
            host.onFieldDataChanged(field.fieldData, field.getData());
        }
    }
}
