/*
 * Watches the "other" text of a radio field, gated by the other option's check.
 */
package com.melvovio.app.modules.forms;

import android.widget.ImageView;

class RadioOtherOptionWatcher extends FieldTextWatcher {

    RadioOtherOptionWatcher(FormView.RadioButtonField field, ImageView otherCheck) {
        super(field, otherCheck);
    }
}
