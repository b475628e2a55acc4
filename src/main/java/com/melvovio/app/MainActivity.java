/*
 * Chooses what the activity shows from its intent extras: with "screen" the note editor, with
 * "launcherid" a fragment picked from that launcher's row, and otherwise the launcher list. The
 * chosen fragment gets all extras as its arguments, including the event and form ids copied from
 * the launcher. A tap in the list starts another MainActivity that takes the launcherid path.
 * Permission results are passed on to any form screen.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.forms.FormHostFragment;
import com.melvovio.app.modules.notes.NoteEditFragment;
import com.melvovio.app.modules.notes.NotesListFragment;
import com.melvovio.app.utils.DataObject;
import com.melvovio.app.utils.database.Database;

import java.util.List;

/**
 * The app's start: lists the launchers by title, and opens a launcher's module (extra
 * "launcherid") or a screen that Navigation names (extra "screen") in a new MainActivity.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // The title extra, set by a tap in the launcher list, names the screen; without it the
        // default title stays.
        if (null != intent.getStringExtra("title")) setTitle(intent.getStringExtra("title"));
        final Fragment fragment;
        if (intent.hasExtra("screen")) {
            // Any value of "screen" opens the note editor.
            fragment = new NoteEditFragment();
        } else if (intent.hasExtra("launcherid")) {
            final DataObject launcher = Database.findFirst("launchers", "id = ?",
                    new String[]{intent.getStringExtra("launcherid")});
            // A launcher whose moduletypeid is "35" opens the notes list before formid is looked
            // at, so it wins even when a form is set.
            if ("35".equals(launcher.get("moduletypeid"))) {
                fragment = new NotesListFragment();
            } else if (launcher.has("formid")) {
                fragment = new FormHostFragment();
            } else {
                // Any other launcher adds no fragment, and the activity stays empty.
                return;
            }
            intent.putExtra("eventid", launcher.get("eventid"));
            intent.putExtra("formid", launcher.get("formid"));
        } else {
            showLaunchers();
            return;
        }
        // On recreation the fragment manager brings back the fragment already added, so adding it
        // again would stack a second copy.
        if (null != savedInstanceState) return;
        fragment.setArguments(intent.getExtras());
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    private void showLaunchers() {
        final List<DataObject> launchers = Database.query("SELECT * FROM launchers ORDER BY title");
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (DataObject launcher : launchers) {
            adapter.add(launcher.getOrDefault("title", ""));
        }
        final ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, MainActivity.class)
                .putExtra("launcherid", launchers.get(position).get("id"))
                .putExtra("title", launchers.get(position).get("title"))));
        setContentView(list);
    }

    /**
     * FormView asks for permissions through this activity; the result goes to the form screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FormHostFragment) {
                ((FormHostFragment) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
