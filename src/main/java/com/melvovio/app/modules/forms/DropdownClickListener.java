/*
 * Opens the dropdown's option list when its box is tapped; the list itself comes from showOptions.
 */
package com.melvovio.app.modules.forms;

import android.view.View;

class DropdownClickListener implements View.OnClickListener {

    final FormView.DropdownInputField field;

    DropdownClickListener(FormView.DropdownInputField field) {
        this.field = field;
    }

    @Override
    public void onClick(View v) {
        field.showOptions();
    }
}
