/*
 * Puts a collapsible SearchView into the menu of a ListFragment and sends each query change to the
 * list adapter's filter. The helper is its own query listener, so typing and submitting both end
 * in onQueryTextChange.
 */
package com.melvovio.app.views;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Filterable;
import android.widget.SearchView;

import androidx.fragment.app.ListFragment;

/**
 * Adds a search action to a list screen's menu that filters its list as the user types.
 */
public class SearchMenuHelper implements SearchView.OnQueryTextListener {

    private final ListFragment fragment;

    public SearchMenuHelper(ListFragment fragment) {
        this.fragment = fragment;
    }

    public void addSearchItem(Menu menu, MenuInflater inflater) {
        // The search view is built from the fragment's activity, so this must run while the
        // fragment is attached.
        final SearchView searchView = new SearchView(fragment.getActivity());
        searchView.setOnQueryTextListener(this);
        final MenuItem item = menu.add(android.R.string.search_go);
        item.setIcon(android.R.drawable.ic_menu_search);
        // Shows the action in the bar when there is room; the search view stays collapsed until
        // the item is tapped.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(searchView);
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // Adapters that are not Filterable leave the list as it is; filtering runs through the
        // adapter's own Filter.
        if (fragment.getListAdapter() instanceof Filterable) {
            ((Filterable) fragment.getListAdapter()).getFilter().filter(text);
        }
        // Returning true marks the query as handled here.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        // Submitting filters the same way as typing does.
        return onQueryTextChange(text);
    }
}
