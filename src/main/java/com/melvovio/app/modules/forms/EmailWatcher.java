/*
 * Reports every change of an e-mail field's text to its host.
 */
package com.melvovio.app.modules.forms;

class EmailWatcher extends FieldTextWatcher {

    EmailWatcher(FormView.EmailField field) {
        super(field, null);
    }
}
