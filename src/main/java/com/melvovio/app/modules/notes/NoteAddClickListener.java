/*
 * Opens the note editor through Navigation with the list fragment's eventid, plus its type and
 * typeid when both are set. Otherwise it uses the fixed type "note".
 */
package com.melvovio.app.modules.notes;

import android.content.Intent;
import android.view.View;

import com.melvovio.app.utils.Navigation;

class NoteAddClickListener implements View.OnClickListener
{
    final NotesListFragment fragment;

    NoteAddClickListener(NotesListFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
    	// Both fields must be non-null. One alone falls back to a plain note, the same rule as the
    	// add menu item in NotesListFragment.
    	if (fragment.typeName != null && fragment.typeId != null) {
    		Intent i = new Intent();
    		i.putExtra("type", fragment.typeName);
    		i.putExtra("typeid", fragment.typeId);
    		i.putExtra("eventid", fragment.eventId);
    		Navigation.navigate(fragment.getActivity(),i, Navigation.NOTE_EDIT, "");
    	} else {
    		Intent i = new Intent();
    		i.putExtra("type", "note");
    		i.putExtra("eventid", fragment.eventId);
    		Navigation.navigate(fragment.getActivity(), i, Navigation.NOTE_EDIT, "");
    	}
    }
}
