/*
 * Builds a single EditText as the screen, filled from the note's title, and adds Save and Clear to
 * the options menu. Save copies the stored note's values, or starts a new row when none were
 * found, puts the text in as title and saves through Database before closing the activity.
 */
package com.melvovio.app.modules.notes;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.db.DB;
import com.melvovio.app.utils.database.Database;
import com.melvovio.app.utils.localization.Localization;

import java.util.HashMap;
import java.util.Map;

/**
 * The editor of one note: the note given by argument "id", or a new note tied to the arguments
 * "type", "typeid" and "eventid". Save writes it to the note table and closes the screen.
 */
public class NoteEditFragment extends Fragment {

    EditText noteText;

    /**
     * Menu ids; as constant finals they can serve as switch labels.
     */
    private final int saveItemId = 1;
    private final int clearItemId = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        noteText = new EditText(getActivity());
        noteText.setGravity(Gravity.TOP | Gravity.START);
        // The note's text is kept in its title column; a note with no title opens empty.
        noteText.setText(DB.getFirstObject("note", "id", getArguments().getString("id")).getOrDefault("title", ""));
        return noteText;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, saveItemId, 0, Localization.getString(getActivity(), "note_action_save"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, clearItemId, 0, Localization.getString(getActivity(), "note_action_clear"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case saveItemId:
                save();
                // finish closes the whole activity, since MainActivity hosts this editor alone.
                getActivity().finish();
                return true;
            case clearItemId:
                new ClearTextRunnable(this).run();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        final Bundle args = getArguments();
        // Copied into a new map, so the values it was read from aren't changed by the puts below.
        final Map<String, String> note = new HashMap<>(DB.getFirstObject("note", "id", args.getString("id")).values);
        // Empty values mean no note was found, so a new one is made with an id from the clock in
        // milliseconds and the type, typeid and eventid arguments.
        if (note.isEmpty()) {
            note.put("id", String.valueOf(System.currentTimeMillis()));
            note.put("type", args.getString("type"));
            note.put("typeid", args.getString("typeid"));
            note.put("eventid", args.getString("eventid"));
        }
        note.put("title", noteText.getText().toString());
        Database.save("note", note);
    }
}
