/*
 * Answers the swipe listener for the notes list: swiped notes are added to the fragment's
 * hiddenItems, and isDismissed reports whether a row is among them.
 */
package com.melvovio.app.modules.notes;

import android.widget.ListView;

import com.melvovio.app.utils.SwipeDismissListener;
import com.melvovio.app.utils.TCListObject;

/**
 * A swiped note joins the fragment's hidden items, which onPause deletes; section titles can't be
 * swiped away.
 */
class NoteDismissCallback implements SwipeDismissListener.DismissCallback {

    final NotesListFragment fragment;

    NoteDismissCallback(NotesListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(ListView listView, int position) {
        final Object item = listView.getItemAtPosition(position);
        // Only TCListObject rows count as notes, and a note already hidden is not added twice.
        if (item instanceof TCListObject && !fragment.hiddenItems.contains(item)) {
            fragment.hiddenItems.add(item);
        }
    }

    @Override
    public boolean isDismissed(ListView listView, int position) {
        return fragment.hiddenItems.contains(listView.getItemAtPosition(position));
    }
}
