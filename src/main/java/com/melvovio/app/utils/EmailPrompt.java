/*
 * Opens the account module's EmailDialog over the fragment's activity, with the text for
 * messageKey looked up through Localization, so an unknown key is shown as it is.
 */
package com.melvovio.app.utils;

import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.account.dialogs.EmailDialog;
import com.melvovio.app.utils.localization.Localization;

/**
 * Asks for a new e-mail address, with the text of messageKey as the question.
 */
public final class EmailPrompt {

    private EmailPrompt() {
    }

    public static void show(Fragment fragment, String messageKey) {
        new EmailDialog(fragment.getActivity(), null,
                Localization.getString(fragment.getActivity(), messageKey)).show();
    }
}
