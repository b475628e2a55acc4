/*
 * Callback for EmailDialog. When the dialog reports a saved address, it retries sending the list
 * fragment's notes, but only if UserPrefs now returns a non-null address.
 */
package com.melvovio.app.modules.notes;

import com.melvovio.app.modules.account.dialogs.EmailDialog;
import com.melvovio.app.utils.user.UserPrefs;

class NotesEmailListener implements EmailDialog.EmailDialogListener
{
    final NotesListFragment fragment;

    NotesEmailListener(NotesListFragment fragment)
    {
        this.fragment = fragment;
    }

	@Override
	public void onEmailSaved() {
		
		// Only send once an e-mail address is stored
		if (UserPrefs.getEmail(fragment.getActivity().getApplicationContext()) != null) {
			fragment.sendNotes();
		}
	}

}
