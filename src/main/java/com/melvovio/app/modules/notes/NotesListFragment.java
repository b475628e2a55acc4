/*
 * Shows an event's notes as a list. It shows either only the notes linked to one item by type and
 * typeid, or all notes grouped under section titles. onActivityCreated starts a note sync and
 * reads the arguments, and each onResume runs LoadListTask. That task builds items, a mix of title
 * Strings and TCListObject rows, in the background and binds it to the adapter on the UI thread.
 * Rows in hiddenItems are filtered out on load and restored by a tap, and each one still held is
 * deleted in onPause. Menu actions add a note, mail all notes, or change the stored e-mail.
 */
package com.melvovio.app.modules.notes;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.account.dialogs.EmailDialog;
import com.melvovio.app.utils.ColorConfig;
import com.melvovio.app.utils.DrawableUtils;
import com.melvovio.app.utils.EmailPrompt;
import com.melvovio.app.utils.ModuleTitles;
import com.melvovio.app.utils.NameUtils;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.ScreenTracking;
import com.melvovio.app.utils.Stats;
import com.melvovio.app.utils.SwipeDismissListener;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.db.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.user.UserPrefs;
import com.melvovio.app.views.ColorUtils;
import com.melvovio.app.views.SearchMenuHelper;
import com.melvovio.intuitapp300000812.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotesListFragment extends BaseListFragment
{
    /**
     * Section titles (String) and note rows (TCListObject) in display order. addToSection and
     * onListItemClick tell the two apart by type.
     */
    private List<Object> items;

    /*
     * 'type' and 'typeid' link the shown notes to one item (e.g. a catalog item),
     * 'eventid' is the event the notes belong to
     */
    String typeName, typeId, eventId;
    /**
     * Inflated once and reused by later onCreateView calls.
     */
    private View rootView;

	private TCListObject.TCListObjectAdapter adapter;
    /**
     * These are final ints with constant initializers, so they are constant expressions and can
     * serve as case labels in onOptionsItemSelected.
     */
    private final int addItemId = 325;
    private final int mailItemId = 347;
    private final int changeEmailItemId = 234;
    /**
     * Rows set aside from the list. Each load removes them from items, a tap restores one, and
     * onPause deletes every one still here.
     */
    List<Object> hiddenItems = new ArrayList<Object>();
    
    /**
     * Replaced on each onResume; reset is called on it after a hidden row is restored.
     */
    SwipeDismissListener touchListener;

    /**
     * Doubles single quotes so a value can sit inside a '...' SQL literal; for example, O'Brien
     * becomes O''Brien. String.valueOf turns null into the text "null" instead of throwing.
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }
    
    /**
     * An empty stored address opens EmailDialog, whose listener calls back here after a save. Any
     * other address mails the notes through NoteSync, tracks the send and shows a confirmation.
     */
    final void sendNotes() {
    	String email = UserPrefs.getEmail(getActivity().getApplicationContext());
    	if(email.equals("")) {
			new EmailDialog(getActivity(), new NotesEmailListener(this), "").show();
		} else {
    		NoteSync.mailNotes(getActivity());
    		Stats.tracker.track("sendnotes", "note", getArguments().getString("launcherid", null), email);
			ColorUtils.showAlert(getActivity(), false, "", Localization.getString(getActivity(), "note_alert_message_notes_sent"));
    	}
    }

    /**
     * Fills items in doInBackground and leaves all view work to onPostExecute; each loadList call
     * starts a new task.
     */
    private class LoadListTask extends AsyncTask<Void, Void, Void> 
    {
    	
    	/**
    	 * Appends each catalog note of the given group that is not already in notes, as judged by
    	 * TCObject.equals, so a note reached through several groups appears once. It returns the
    	 * same list it was given.
    	 */
    	private List<TCObject> addGroupNotes(String groupid, List<TCObject> notes) {
        	List<TCObject> groupnotes = DB.query(String.format("SELECT note.* FROM note INNER JOIN groupitems ON groupitems.itemid == catalog.id INNER JOIN catalog ON note.typeid == catalog.id WHERE groupitems.itemtable == 'catalog' AND note.type == 'catalog' AND groupitems.groupid == '%1$s'", 
					escapeLiteral(groupid)));
        	for (TCObject n : groupnotes) {
        		if (!notes.contains(n)) {
        			notes.add(n);
        		}
        	}
        	return notes;
        }
        
        /**
         * Walks the group tree depth first: this group's notes, then recursively those of each
         * group whose parentid is this id, all gathered into the one list.
         */
        private List<TCObject> collectGroupNotes(String groupid, List<TCObject> notes) {
        	notes = addGroupNotes(groupid, notes);
        	List<TCObject> subgroups = DB.query(String.format("SELECT id FROM groups WHERE parentid == '%1$s'", escapeLiteral(groupid)));
        	for (TCObject g : subgroups) {
        		notes = collectGroupNotes(g.get("id"), notes);
        	}
        	return notes;
        }

        /**
         * Adds the row after the rows already under its section title, so that the notes of one
         * section stay together in whatever order they come.
         */
        private void addToSection(String title, Object row) {
        	// Callers add the title before the row. Example: items [A, r1, r2, B]; adding to A
        	// starts at 1, skips r1 and r2 to 3, and inserts before B. If the title were missing,
        	// indexOf gives -1, so the row lands after any leading rows.
        	int at = items.indexOf(title) + 1;
        	while (at < items.size() && items.get(at) instanceof TCListObject) at++;
        	items.add(at, row);
        }
    	
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread, so it only reads the database and fills items.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
        	// If no 'typename' or 'typename' is 'eventid', a list must be shown of all notes
        	if (typeName != null && !typeName.equals("eventid")) {
            	items = new ArrayList<Object>();
            	// The condition ends with the column eventid, and eventId is passed alongside it.
            	// id+0 sorts ids as numbers, so 10 comes before 9 in descending order.
            	List<TCObject> notes = DB.getSortedList("note", "typeid ='"+ escapeLiteral(typeId) + "' AND type ='"+ escapeLiteral(typeName) + "' AND eventid", eventId, "id+0 DESC");
            	for (TCObject a : notes) {
            		// These rows get no subtitle, since all of them share the one linked item.
            		items.add(new TCListObject(a.get("id"), a.get("title"), null, null));
            	}

            } else {
                // Each section title is added only once, before its first row; later rows join it.
                items = new ArrayList<Object>();

            	// 1. Notes that are not linked to a catalog item, grouped under a section title
            	List<TCObject> notes = DB.getSortedList("note", "(type != 'catalog' OR type IS NULL) AND eventid", eventId, "type, id+0 DESC");
            	// Rows come ordered by type, then newest first. addToSection still puts each row
            	// under its own title when module and type sections interleave.
            	for (TCObject a : notes) {
            		// Stays empty for module-grouped notes, and for plain notes when the activity
            		// is gone.
            		String subtitle = "";
            		String section;

                    // A moduletypeid of "0" counts as no module, so such a note falls through to
                    // the type check.
                    if (a.has("moduletypeid") && !"0".equals(a.get("moduletypeid"))) { // Group by module
                        section = ModuleTitles.getTitleForModuleType(a.get("moduletypeid"), eventId);
                        // contains compares text, so notes from different modules whose titles are
                        // equal share one section.
                        if (!items.contains(section)) items.add(section);
                    } else if (a.has("type")) { // Group by the linked type
                		String type = a.get("type");
                		// A plain "note" type is filed under the title of module type 35, the code
                		// this screen also uses for tracking.
                		if ("note".equals(type)) {
                			section = ModuleTitles.getTitleForModuleType("35", eventId);
                		} else {
                			section = ModuleTitles.getTitleForType(type, eventId);
                		}
                		if (!items.contains(section)) items.add(section);

                        // The table for registrants is named 'registrant'
                		if ("registrants".equals(type)) type = "registrant";

                		// The linked row is read from the table named by type and used without a
                		// null check, so the row named by typeid must exist there.
                		TCObject res = DB.getFirstObject(type, "id", a.get("typeid"));
                		// Speakers show first name plus name. Other types use name, then title,
                		// then an empty string.
                		if ("speakers".equalsIgnoreCase(type)) {
                			subtitle = NameUtils.getFullName(res.get("firstname"), res.get("name"));
                		} else {
                			subtitle = res.getOrDefault("name", res.getOrDefault("title", ""));
                		}
                	} else {
                		// Notes with neither a moduletypeid nor a type go under the title for
                		// "notes".
                		section = ModuleTitles.getTitleForType("notes", eventId);
                		if (!items.contains(section)) items.add(section);

                		// Because this runs in the background, the fragment may already be
                		// detached and getActivity null; the subtitle then stays empty.
                		if(getActivity() != null)
                            subtitle = Localization.getString(getActivity(), "note_label_note");
                	}

                    TCListObject t = new TCListObject(a.get("id"), a.get("title"), subtitle, null);
                    t.setSubtitle(subtitle);
                    // Placing the row after its section's existing rows keeps each section in
                    // query order, even when other sections were added in between.
                    addToSection(section, t);
            	}

            	// 2. Catalog notes, found through the groups of each launcher with module type 15
            	List<TCObject> launchers = DB.getList("launchers", "moduletypeid", "15");
            	for (TCObject lnc : launchers) {
            		// A fresh list per launcher means a note reachable from two launchers is
            		// listed under each of their titles.
            		List<TCObject> groupnotes = collectGroupNotes(lnc.get("groupid"), new ArrayList<TCObject>());
            		// The launcher title becomes a section only when it has notes, and only once
            		// if two launchers share a title.
            		if (groupnotes.size() > 0 && !items.contains(lnc.get("title"))) {
            			items.add(lnc.get("title"));
            		}
            		for (TCObject gn : groupnotes) {
            			// The catalog item for the note's typeid must exist, since its name or
            			// title is read without a null check.
            			TCObject catalog = DB.getFirstObject("catalog", "id", gn.get("typeid"));
                        final String subtitle = catalog.getOrDefault("name", catalog.getOrDefault("title", ""));
                        TCListObject t = new TCListObject(gn.get("id"), gn.get("title"), subtitle, null);
                        t.setSubtitle(subtitle);
            			addToSection(lnc.get("title"), t);
            		}
            	}
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The fragment may have been detached while the task ran, so the views and activity
            // used below would not be available.
            if (!isAdded()) return;
            // Remove the hidden items, here on the UI thread that swipes and taps change them on.
            if (hiddenItems.size() != 0)
                items.removeAll(hiddenItems);
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            adapter = new TCListObject.TCListObjectAdapter(getActivity(), items, 0);
            setListAdapter(adapter);

            // An empty list fills the localized no-items text and shows no_notes; a non-empty list
            // hides no_notes.
            if (items.size() == 0) {
                Localization.setText(getView(), R.id.noitems, "note_label_no_items");

                // If no items
        		View emptyText =  rootView.findViewById(R.id.no_notes);
        		emptyText.setVisibility(View.VISIBLE);
            } else {
                // If items, make the empty text invisible
        		View emptyText =  rootView.findViewById(R.id.no_notes);
        		emptyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each call starts a new LoadListTask, which replaces items and the adapter when it finishes.
     */
    final void loadList() {
        new LoadListTask().execute();
    }

    @Override
    public void onPause() {
        // The iterator is passed in so that removeNote can drop the current entry through it while
        // this loop runs.
        for (Iterator<Object> iterator = hiddenItems.iterator(); iterator.hasNext();) {
            removeNote((TCListObject) iterator.next(), iterator);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Stats.tracker.track("launcher", getArguments().getString("launcherid", null));
        // Reloading on every resume picks up notes added or edited on other screens.
        loadList();
        
        final ListView lv = getListView();
        // A new swipe listener, bound to this fragment through NoteDismissCallback, is made on
        // each resume.
        touchListener =  new SwipeDismissListener(lv, new NoteDismissCallback(this));

        lv.setOnTouchListener(touchListener);
        lv.setOnScrollListener(touchListener.makeScrollListener());
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Without this, onCreateOptionsMenu is not called and the mail, search and e-mail actions
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The sync starts with the user id from UserPrefs, and its listener is bound to this
        // fragment.
        NoteSync.sync(getActivity(), UserPrefs.getUserId(getActivity()), new NoteSyncListener(this));

        final Bundle args = getArguments();
        // Any argument may be absent and then null. A null type makes the load task list all
        // notes.
        typeName = args.getString("type");
        typeId = args.getString("typeid");
        eventId = args.getString("eventid");

        final ImageView addButton = getView().findViewById(R.id.add_button);
        addButton.setVisibility(View.VISIBLE);

        // The round add button is filled with navbarColor. On a white navbar, the icon becomes the
        // no_notes drawable tinted with navigationColor.
        final ShapeDrawable addButtonBackground = new ShapeDrawable(new OvalShape());
        addButtonBackground.getPaint().setColor(ColorConfig.getColor("navbarColor"));

        if (ColorConfig.getColor("navbarColor") == Color.WHITE) {
            addButton.setImageDrawable(DrawableUtils.getTinted(getActivity(), R.drawable.no_notes, ColorConfig.getColor("navigationColor")));
        }

        addButton.setBackgroundDrawable(addButtonBackground);
        addButton.setContentDescription(Localization.getString(getContext(), "note_action_add_note"));
        addButton.setOnClickListener(new NoteAddClickListener(this));

        ScreenTracking.track(this, ScreenTracking.createScreen("35", "list", null));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Object o = l.getItemAtPosition(position);
        // Section titles are Strings and are ignored. getClass equality also excludes any subclass
        // of TCListObject.
        if (o.getClass() == TCListObject.class) {
        	final TCListObject t = (TCListObject) o;

            // The whole list is scanned, so if several hidden rows share the id, the last one
            // found is used.
            final Iterator<Object> iterator = hiddenItems.iterator();
        	TCListObject hidden = new TCListObject(); // Don't use null there, just use a default instance with no values at all.
        	boolean found = false;

            while (iterator.hasNext()) { // Find the hidden item with the same id:
                final TCListObject x = (TCListObject) iterator.next();
                if(x.getId() == t.getId())
                {
                    hidden = x;
                    found = true;
                }
            }

            if (found) { // Restore a hidden item:
                // Once out of hiddenItems, the row is no longer deleted in onPause or filtered out
                // on the next load.
                hiddenItems.remove(hidden);
                touchListener.reset();
            }
            else {
                // A row that is not hidden opens the note's detail screen with its id, titled by
                // the note title.
                final Intent intent = new Intent();
                intent.putExtra("id", t.getId());
                Navigation.navigate(getActivity(),intent, Navigation.NOTE_DETAIL, t.getTitle());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every case breaks to the super call, so the return value always comes from the
    	// superclass.
    	switch (item.getItemId()) {
    	case addItemId:
    		if (typeName != null && typeId != null) {
        		Intent i = new Intent();
        		i.putExtra("type", typeName);
        		i.putExtra("typeid", typeId);
        		i.putExtra("eventid", eventId);
        		Navigation.navigate(getActivity(), i,  Navigation.NOTE_EDIT, "");
        	} else {
        		Intent i = new Intent();
        		i.putExtra("type", "note");
        		i.putExtra("eventid", eventId);
        		Navigation.navigate(getActivity(),i,  Navigation.NOTE_EDIT, "");
        	}
    		break;
    	case mailItemId:
			sendNotes();
			break;
    	case changeEmailItemId:
    		// Asks for an e-mail address, using the notes-specific prompt text.
    		EmailPrompt.show(this, "general_alert_label_need_email_notes");
           	break;
    	}
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// The mail action shows as a tinted icon when the action bar has room.
    	MenuItem mailItem = menu.add(0, mailItemId, 0, Localization.getString(getActivity(), "note_action_mail"));
    	mailItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	mailItem.setIcon(DrawableUtils.getTinted(getActivity(), R.drawable.icon_email, ColorConfig.getColor("navigationColor")));

        // Add the search action only when no 'type' is given
        if (getArguments().getString("type") == null) {
            new SearchMenuHelper(this).addSearchItem(menu, inflater);
        }
        
        // This action carries only the with-text flag and no if-room or always flag, so it stays
        // in the overflow menu.
        MenuItem changeEmailItem = menu.add(0, changeEmailItemId, 0, Localization.getString(getActivity(), "note_action_change_email"));
    	changeEmailItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    /**
     * Reads the note's row before removing it, because NoteSync.deleteNote is given that row and
     * DB.remove deletes it. The note is then dropped from hiddenItems, items and the adapter.
     * adapter is set only in onPostExecute, so this needs a finished load.
     */
    private void deleteNote(TCListObject note) { 	
		// Remove from the database
		NoteSync.deleteNote(getActivity(),
				DB.getFirstObject("note", "id", note.getId()));
		DB.remove("note", "id", note.getId());

        // Also remove this item from the hidden items list.
        for (Iterator<Object> iterator = hiddenItems.iterator(); iterator.hasNext();) {
            if (((TCListObject) iterator.next()).getId() == note.getId())  iterator.remove();
        }
        
		items.remove(note);
		adapter.remove(note);
		adapter.notifyDataSetChanged();

		// Save the stats
		Stats.tracker.track("deletenotes", "note", getArguments().getString("launcherid", null));
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// A kept rootView is detached from its old parent first, if it still has one, because a view
    	// can have only one parent.
    	if (rootView == null)
        	rootView = inflater.inflate(R.layout.listview_notes, container, false);
    	else if (rootView.getParent() != null)
    		((ViewGroup) rootView.getParent()).removeView(rootView);
        return rootView;
    }

    /**
     * Deletes a hidden note through NoteSync and the note table, then drops the current entry
     * through the caller's iterator, which must stand on t, as in onPause. Unlike deleteNote, it
     * leaves items and the adapter alone.
     */
    private void removeNote(TCListObject t, Iterator<Object> hiddenIterator) {
    	NoteSync.deleteNote(getActivity(),
                DB.getFirstObject("note", "id", t.getId()));
        DB.remove("note", "id", t.getId());

        // Removing item
        hiddenIterator.remove();

        // Also remove this item from the hidden items list.
        for (Iterator<Object> iterator = hiddenItems.iterator(); iterator.hasNext();) {
            TCListObject hidden = (TCListObject) iterator.next();
            if (hidden.getId() == t.getId())  hiddenItems.remove(hidden);

        }
        // Each deleted note is tracked separately, with the launcher id from the arguments.
        Stats.tracker.track("deletenotes", "note", getArguments().getString("launcherid", null));
    }
}
