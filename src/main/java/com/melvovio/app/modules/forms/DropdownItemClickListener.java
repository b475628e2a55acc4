/*
 * Handles a tap in the option list that showOptions builds: the label at that position of the
 * adapter becomes the box's text, then the list dialog closes.
 */
package com.melvovio.app.modules.forms;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

/**
 * Puts the chosen option into the dropdown's box and closes the list.
 */
class DropdownItemClickListener implements AdapterView.OnItemClickListener {

    final FormView.DropdownInputField field;
    final FormView.DropdownInputField.DropDownAdapter adapter;
    final AlertDialog dialog;

    DropdownItemClickListener(FormView.DropdownInputField field, FormView.DropdownInputField.DropDownAdapter adapter, AlertDialog dialog) {
        this.field = field;
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Text is set before dismissing, so the box already holds the choice when the dialog goes.
        field.input.setText(adapter.getItem(position));
        dialog.dismiss();
    }
}
