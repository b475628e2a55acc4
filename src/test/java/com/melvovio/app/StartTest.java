/*
 * Robolectric test of the way into the app: it seeds two launchers for event 7, a one-field form
 * and one note, then builds MainActivity and reads the launcher titles from its list. Each tap on
 * a row starts an intent, and the helper builds a fresh MainActivity from that intent and returns
 * its first fragment. The notes launcher must open a notes list, and the form launcher a form
 * whose first field shows its label.
 */
package com.melvovio.app;

import static com.melvovio.app.TestSupport.row;
import static com.melvovio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.forms.FormHostFragment;
import com.melvovio.app.modules.notes.NotesListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the home screen lists the launchers, and each opens its module.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeListsTheLaunchersAndOpensEachModule() {
        // Module type 35 opens the notes list, and type 50 opens the form named by formid f1.
        row("launchers", "id", "1", "eventid", "7", "moduletypeid", "35", "title", "My notes");
        row("launchers", "id", "2", "eventid", "7", "moduletypeid", "50", "title", "Feedback", "formid", "f1");
        row("formscreens", "id", "s1", "formid", "f1", "sortorder", "1");
        // Form f1 has screen s1, and s1 has one field of type 1 labelled "Your name".
        row("formfields", "id", "q1", "formscreenid", "s1", "sortorder", "1", "formfieldtypeid", "1", "label", "Your name");
        row("note", "id", "10", "eventid", "7", "type", "note", "title", "Bring slides");

        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher list is taken as the first child of the activity's content view.
        final ListView launchers = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < launchers.getCount(); i++) {
            titles.add((String) launchers.getItemAtPosition(i));
        }
        System.out.println("Home screen lists: " + titles);
        // The expected order puts Feedback before My notes, which is not the launchers' id order.
        assertEquals(List.of("Feedback", "My notes"), titles);

        final NotesListFragment notes = (NotesListFragment) open(home, launchers, 1);
        // The notes load after the screen starts, so the test drives the main looper until two
        // rows show: a section heading and the note.
        waitFor(() -> null != notes.getListAdapter() && 2 == notes.getListAdapter().getCount());
        // The section heading carries the launcher's title.
        assertEquals("My notes", notes.getListAdapter().getItem(0));
        assertEquals("Bring slides", notes.getListAdapter().getItem(1).toString());

        final Fragment form = open(home, launchers, 0);
        assertTrue(form instanceof FormHostFragment);
        assertEquals("Your name", ((TextView) form.getView().findViewById(com.melvovio.intuitapp300000812.R.id.tv_label)).getText().toString());
    }

    /**
     * Taps one launcher row, builds the module screen from the intent that tap started, and checks
     * that the new screen is titled like the tapped row.
     */
    private static Fragment open(MainActivity home, ListView launchers, int position) {
        shadowOf(launchers).performItemClick(position);
        final Intent next = shadowOf(home).getNextStartedActivity();
        final MainActivity module = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(launchers.getItemAtPosition(position), module.getTitle().toString());
        return module.getSupportFragmentManager().getFragments().get(0);
    }
}
