/*
 * Reports every text change of a dropdown field to its host.
 */
package com.melvovio.app.modules.forms;

class DropdownTextWatcher extends FieldTextWatcher {

    DropdownTextWatcher(FormView.DropdownInputField field) {
        super(field, null);
    }
}
