/*
 * Watches the "other" text of a checkbox field, gated by that option's check.
 */
package com.melvovio.app.modules.forms;

import android.widget.ImageView;

class OtherOptionWatcher extends FieldTextWatcher {

    OtherOptionWatcher(FormView.MultiCheckboxField field, ImageView otherCheck) {
        super(field, otherCheck);
    }
}
