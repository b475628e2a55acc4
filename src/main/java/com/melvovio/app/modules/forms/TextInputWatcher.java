/*
 * Reports every change of a single-line text field to its host.
 */
package com.melvovio.app.modules.forms;

class TextInputWatcher extends FieldTextWatcher {

    TextInputWatcher(FormView.TextInputField field) {
        super(field, null);
    }
}
