/*
 * Builds the dialog in code around one e-mail box prefilled with the saved address. OK checks the
 * trimmed text and then either marks the box with an error or saves, closes and calls back. Cancel
 * closes without saving.
 */
package com.melvovio.app.modules.account.dialogs;

import android.app.Activity;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.user.UserPrefs;

/**
 * Asks for the user's e-mail address. An empty or malformed address is refused and the dialog
 * stays; a valid one is saved in UserPrefs and reported to the listener.
 */
public class EmailDialog {

    public interface EmailDialogListener {
        void onEmailSaved();
    }

    private final Activity activity;
    private final EmailDialogListener listener;
    private final String message;

    public EmailDialog(Activity activity, EmailDialogListener listener, String message) {
        this.activity = activity;
        this.listener = listener;
        this.message = message;
    }

    public void show() {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Prefilled, so reopening the dialog shows the address saved last.
        input.setText(UserPrefs.getEmail(activity));
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Set after show, so that a refused address leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Trimmed first, so spaces around a typed address don't fail the pattern and aren't
            // saved.
            final String email = input.getText().toString().trim();
            // An empty box fails the pattern as well, so an empty address is never saved.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                input.setError(Localization.getString(activity, "form_error_invalid_email"));
                return;
            }
            UserPrefs.setEmail(activity, email);
            dialog.dismiss();
            // The listener may be null; the address is saved either way.
            if (null != listener) listener.onEmailSaved();
        });
    }
}
