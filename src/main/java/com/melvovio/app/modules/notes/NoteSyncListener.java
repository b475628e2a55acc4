/*
 * Runs on the main thread after a sync; the isAdded check skips the reload when the fragment is no
 * longer attached.
 */
package com.melvovio.app.modules.notes;

/**
 * Reloads the notes list once NoteSync has merged the server's notes into the database.
 */
class NoteSyncListener {

    final NotesListFragment fragment;

    NoteSyncListener(NotesListFragment fragment) {
        this.fragment = fragment;
    }

    void onSynced() {
        if (fragment.isAdded()) fragment.loadList();
    }
}
