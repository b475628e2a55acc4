/*
 * Reports every change of a multi-line text field to its host.
 */
package com.melvovio.app.modules.forms;

class MultiLineTextWatcher extends FieldTextWatcher {

    MultiLineTextWatcher(FormView.TextInputMultiLineField field) {
        super(field, null);
    }
}
