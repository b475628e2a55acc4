/*
 * Static helper that shows a titled alert with one OK button; when finishOnClose is set, pressing
 * OK also finishes the activity that hosts the dialog.
 */
package com.melvovio.app.views;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public final class ColorUtils {

    /**
     * Private constructor, so the class is used only through its static method.
     */
    private ColorUtils() {
    }

    /**
     * Shows a message with an OK button; with finishOnClose, OK also closes the activity.
     */
    public static void showAlert(final Activity activity, boolean finishOnClose, String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message);
        if (finishOnClose) {
            // The listener finishes the activity only when OK is pressed; a null listener on the
            // other branch lets OK just close the dialog.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finish());
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }
}
