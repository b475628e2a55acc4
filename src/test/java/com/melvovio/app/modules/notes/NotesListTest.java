/*
 * Robolectric tests of the notes list, opened from launcher 1 with optional extras that narrow it
 * to an event or to one linked item. Setup seeds the launchers whose titles become section
 * headings. open waits until the adapter settles and lays out the list, so rows exist for swipes
 * and taps. The tests also check the editor started from the list, search, swipe-to-hide, mail and
 * e-mail dialogs, and sync, using stub to read and seed the notes server.
 */
package com.melvovio.app.modules.notes;

import static com.melvovio.app.TestSupport.find;
import static com.melvovio.app.TestSupport.row;
import static com.melvovio.app.TestSupport.settle;
import static com.melvovio.app.TestSupport.stub;
import static com.melvovio.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.melvovio.app.MainActivity;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.db.DB;
import com.melvovio.app.utils.user.UserPrefs;
import com.melvovio.intuitapp300000812.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The notes module as the app opens it from its launcher, with the notes server stub running.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesListTest {

    private ActivityController<MainActivity> controller;

    /**
     * Each launcher maps a module or note type to a title, which the grouped list uses as that
     * section's heading.
     */
    @Before
    public void launchers() {
        row("launchers", "id", "1", "eventid", "7", "moduletypeid", "35", "type", "notes", "title", "Notes");
        row("launchers", "id", "2", "eventid", "7", "moduletypeid", "60", "title", "Agenda");
        row("launchers", "id", "3", "eventid", "7", "moduletypeid", "15", "groupid", "g1", "title", "Exhibitors");
        row("launchers", "id", "4", "eventid", "7", "moduletypeid", "40", "type", "speakers", "title", "Speakers");
        row("launchers", "id", "5", "eventid", "7", "moduletypeid", "41", "type", "registrants", "title", "Attendees");
    }

    /**
     * Extras come as key/value pairs after the fixed launcherid, for example "type", "catalog",
     * "typeid", "c1".
     */
    private NotesListFragment open(String... extras) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("launcherid", "1");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final NotesListFragment fragment = (NotesListFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        // Settling first waits out the reloads after start and sync, so each test sees the final
        // adapter.
        settle(fragment);
        final ListView list = fragment.getListView();
        // An exact 480 by 800 measure and layout creates child rows, which the swipe and
        // translation checks read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return fragment;
    }

    private static List<String> shown(NotesListFragment fragment) {
        final List<String> rows = new ArrayList<>();
        final ListAdapter adapter = fragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    private static void swipe(ListView list, int position) {
        // Child views exist only for visible rows, so the list position is offset by the first
        // visible position.
        final View row = list.getChildAt(position - list.getFirstVisiblePosition());
        final float y = row.getTop() + row.getHeight() / 2f;
        final long time = SystemClock.uptimeMillis();
        // A drag from x 10 to 300 in two moves, 50 ms apart, at the row's vertical middle.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 300, y, 0));
    }

    private static AlertDialog answerEmailDialog(String email) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fills the first EditText in the latest dialog and presses its positive button, then
        // returns the dialog so the caller can see whether it stayed open.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void allNotesOfTheEventAreGroupedUnderSectionTitles() {
        row("note", "id", "1", "eventid", "7", "title", "Loose");
        row("note", "id", "2", "eventid", "7", "type", "note", "title", "Plain");
        row("note", "id", "3", "eventid", "7", "type", "registrants", "typeid", "r1", "title", "Meet");
        row("registrant", "id", "r1", "name", "Bob");
        row("note", "id", "4", "eventid", "7", "type", "session", "moduletypeid", "60", "title", "Talk");
        row("note", "id", "5", "eventid", "7", "type", "speakers", "typeid", "s1", "title", "Ask");
        row("speakers", "id", "s1", "firstname", "Ada", "name", "Lovelace");
        row("note", "id", "6", "eventid", "7", "type", "catalog", "typeid", "c1", "title", "Booth");
        row("catalog", "id", "c1", "name", "Booth 5");
        row("groups", "id", "g2", "parentid", "g1");
        // Reached through the launcher's group and its subgroup, the catalog note shows once.
        row("groupitems", "groupid", "g1", "itemid", "c1", "itemtable", "catalog");
        row("groupitems", "groupid", "g2", "itemid", "c1", "itemtable", "catalog");
        // Notes of event 9 must not appear when event 7 is chosen.
        row("note", "id", "8", "eventid", "9", "type", "note", "title", "Other event");

        assertEquals(List.of("Notes", "Loose Note", "Plain", "Attendees", "Meet Bob", "Agenda", "Talk",
                "Speakers", "Ask Ada Lovelace", "Exhibitors", "Booth Booth 5"), shown(open("eventid", "7")));
    }

    @Test
    public void theNotesOfOneLinkedItemComeNewestFirstWithoutTitles() {
        row("note", "id", "9", "eventid", "7", "type", "catalog", "typeid", "c1", "title", "Older");
        row("note", "id", "10", "eventid", "7", "type", "catalog", "typeid", "c1", "title", "Newer");
        row("note", "id", "11", "eventid", "7", "type", "catalog", "typeid", "c2", "title", "Elsewhere");

        // Id 10 comes before id 9, no headings are shown, and the note linked to c2 is left out.
        assertEquals(List.of("Newer", "Older"), shown(open("type", "catalog", "typeid", "c1")));
    }

    @Test
    public void theListShowsAgainWhenItsViewIsCreatedAnew() {
        row("note", "id", "1", "eventid", "7", "type", "note", "title", "Back");
        final NotesListFragment fragment = open("eventid", "7");
        final FragmentManager manager = controller.get().getSupportFragmentManager();
        // Detaching and attaching the fragment rebuilds its view, which must fill the list again.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        settle(fragment);
        assertEquals(List.of("Notes", "Back"), shown(fragment));
    }

    @Test
    public void withoutNotesTheEmptyTextShows() {
        // Without extras, no note matches, so the empty view shows its text.
        final NotesListFragment fragment = open();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.no_notes).getVisibility());
        assertEquals("No notes yet", ((TextView) fragment.getView().findViewById(R.id.noitems)).getText().toString());
    }

    @Test
    public void theAddButtonOpensTheEditorAndSavesANoteOfTheLinkedItem() {
        final NotesListFragment fragment = open("type", "catalog", "typeid", "c1");
        fragment.getView().findViewById(R.id.add_button).performClick();
        final Intent editor = shadowOf(controller.get()).getNextStartedActivity();
        // The add button starts MainActivity on the NOTE_EDIT screen.
        assertEquals(Navigation.NOTE_EDIT, editor.getIntExtra("screen", 0));

        final MainActivity edit = Robolectric.buildActivity(MainActivity.class, editor).setup().get();
        ((NoteEditFragment) edit.getSupportFragmentManager().getFragments().get(0)).noteText.setText("Ask for a price");
        // Menu item 1 of the editor saves and finishes it.
        shadowOf(edit).clickMenuItem(1);

        assertTrue(edit.isFinishing());
        // Pausing and resuming the list is what reloads it with the new note.
        controller.pause().resume();
        settle(fragment);
        assertEquals(List.of("Ask for a price"), shown(fragment));
        // The saved note is linked to c1 from the list's extras.
        assertEquals("c1", DB.getList("note", "title", "Ask for a price").get(0).get("typeid"));
    }

    @Test
    public void aTappedNoteOpensInTheEditorAndIsSavedBack() {
        row("note", "id", "1", "eventid", "7", "type", "note", "title", "Draft");
        final NotesListFragment fragment = open("eventid", "7");
        // Position 0 is the Notes heading, so position 1 is the note itself.
        shadowOf(fragment.getListView()).performItemClick(1);
        final Intent detail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Navigation.NOTE_DETAIL, detail.getIntExtra("screen", 0));
        assertEquals("Draft", detail.getStringExtra("title"));

        final MainActivity edit = Robolectric.buildActivity(MainActivity.class, detail).setup().get();
        final NoteEditFragment editor = (NoteEditFragment) edit.getSupportFragmentManager().getFragments().get(0);
        assertEquals("Draft", editor.noteText.getText().toString());
        // Menu item 2 clears the text before the new text is typed and saved.
        shadowOf(edit).clickMenuItem(2);
        assertEquals("", editor.noteText.getText().toString());
        editor.noteText.setText("Final");
        shadowOf(edit).clickMenuItem(1);

        assertEquals("Final", DB.getFirstObject("note", "id", "1").get("title"));
        // The edited note keeps its type.
        assertEquals("note", DB.getFirstObject("note", "id", "1").get("type"));
    }

    @Test
    public void searchFiltersTheListAsTheUserTypes() {
        row("note", "id", "1", "eventid", "7", "type", "note", "title", "Coffee");
        row("note", "id", "2", "eventid", "7", "type", "note", "title", "Slides");
        final NotesListFragment fragment = open("eventid", "7");
        // The search view is the action view of options menu item 1.
        final SearchView search = (SearchView) shadowOf(controller.get()).getOptionsMenu().getItem(1).getActionView();

        // Filtering runs off the main thread, so the test waits for the single match; "sli"
        // matching "Slides" shows that case does not matter.
        search.setQuery("sli", false);
        waitFor(() -> 1 == fragment.getListAdapter().getCount());
        assertEquals("Slides", fragment.getListAdapter().getItem(0).toString());
    }

    @Test
    public void aSwipedNoteIsHiddenATapBringsItBackAndPauseDeletesWhatStaysHidden() throws Exception {
        row("note", "id", "1", "eventid", "7", "type", "note", "title", "Drop");
        row("note", "id", "2", "eventid", "7", "type", "note", "title", "Keep");
        final NotesListFragment fragment = open("eventid", "7");
        final ListView list = fragment.getListView();
        final String user = UserPrefs.getUserId(controller.get());
        // The server already has the note before any swipe.
        assertTrue(stub("notes?userid=" + user, null).contains("Drop"));

        swipe(list, 1);
        swipe(list, 2);
        // A swiped row is moved right, not removed.
        assertTrue(list.getChildAt(1).getTranslationX() > 0);
        shadowOf(list).performItemClick(1);
        // Tapping a hidden row moves it back, and the note stays in the database until pause.
        assertEquals(0, list.getChildAt(1).getTranslationX(), 0);
        assertTrue(list.getChildAt(2).getTranslationX() > 0);
        assertNotNull(DB.getFirstObject("note", "id", "1").get("id"));

        controller.pause();
        // Pause deletes the note that stayed hidden and keeps the other.
        assertEquals(null, DB.getFirstObject("note", "id", "1").get("id"));
        assertEquals("Keep", DB.getFirstObject("note", "id", "2").get("title"));
        // The server delete happens in the background, so the test polls the server until the note
        // is gone.
        waitFor(() -> {
            try {
                return !stub("notes?userid=" + user, null).contains("Drop");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void mailAsksForAnAddressRefusesAnEmptyOneThenSendsTheNotes() throws Exception {
        // A unique title makes sure the outbox match comes from this run.
        final String title = "Mail me " + UUID.randomUUID();
        row("note", "id", "1", "eventid", "7", "type", "note", "title", title);
        final NotesListFragment fragment = open("eventid", "7");
        // Menu item 347 is mail.
        shadowOf(controller.get()).clickMenuItem(347);

        final AlertDialog refused = answerEmailDialog("");
        // An empty address keeps the dialog open and saves nothing.
        assertTrue(refused.isShowing());
        assertEquals("", UserPrefs.getEmail(controller.get()));

        final AlertDialog saved = answerEmailDialog("reader@example.com");
        assertFalse(saved.isShowing());
        assertEquals("reader@example.com", UserPrefs.getEmail(controller.get()));
        waitFor(() -> {
            try {
                // The outbox holds the mail as To, Subject, a blank line, then one "- " line per
                // note title.
                return stub("outbox", null).contains("To: reader@example.com\nSubject: Your notes\n\n- " + title);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        final Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("Your notes have been sent", ((TextView) sent.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void changeEmailAsksAndSavesTheNewAddress() {
        UserPrefs.setEmail(RuntimeEnvironment.getApplication(), "old@example.com");
        open("eventid", "7");
        // Menu item 234 asks for a new address; an invalid one keeps the old address.
        shadowOf(controller.get()).clickMenuItem(234);
        answerEmailDialog("not an address");
        assertEquals("old@example.com", UserPrefs.getEmail(controller.get()));
        answerEmailDialog("new@example.com");
        assertEquals("new@example.com", UserPrefs.getEmail(controller.get()));
    }

    @Test
    public void syncSendsLocalNotesAndBringsTheServersIntoTheList() throws Exception {
        final String user = UserPrefs.getUserId(RuntimeEnvironment.getApplication());
        // Seeds the server with a note for this user before the screen opens, so the first sync
        // brings it in.
        stub("sync", "{\"userid\": \"" + user + "\", \"notes\": [{\"id\": \"50\", \"eventid\": \"7\", \"type\": \"note\", \"title\": \"From the web\"}]}");
        row("note", "id", "1", "eventid", "7", "type", "note", "title", "From the phone");

        final NotesListFragment fragment = open("eventid", "7");
        // The server's note is listed before the local one, under the Notes heading.
        assertEquals(List.of("Notes", "From the web", "From the phone"), shown(fragment));
        // Sync also sends the local note to the server.
        assertTrue(stub("notes?userid=" + user, null).contains("From the phone"));
    }
}
