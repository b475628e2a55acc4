/*
 * Holds rows for a sectioned list and the adapter that draws them. Items are either plain
 * section-title strings or TCListObjects, and the adapter picks a bold banner or a two-line row by
 * type. toString feeds ArrayAdapter's filter, while equals and hashCode compare ids only, so a row
 * can be found by id whatever its text.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row of a list: an id, a title and a subtitle. Rows with the same id are equal.
 */
public class TCListObject {

    private final String id;
    private final String title;
    private String subtitle;

    public TCListObject() {
        // Every field is null; such rows equal each other, since their ids both compare as "null".
        this(null, null, null, null);
    }

    /**
     * The list shows no data of its own, so data is not kept.
     */
    public TCListObject(String id, String title, String subtitle, Object data) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf makes null ids comparable, so two null ids are equal, and changing the
        // subtitle never affects equality.
        return o instanceof TCListObject && String.valueOf(id).equals(String.valueOf(((TCListObject) o).id));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }

    /**
     * What the list's filter matches: the title and the subtitle.
     */
    @Override
    public String toString() {
        // E.g. title "Room 1" and subtitle "Floor 2" give "Room 1 Floor 2"; without a subtitle
        // only the title is used.
        return title + (StringUtil.isEmpty(subtitle) ? "" : " " + subtitle);
    }

    /**
     * Shows String items as section titles and TCListObject items as rows of title and subtitle,
     * in the given row layout (0 for the two-line default) with text1 and text2.
     */
    public static class TCListObjectAdapter extends ArrayAdapter<Object> {

        private final int rowLayout;

        public TCListObjectAdapter(Context context, List<Object> items, int rowLayout) {
            // Resource 0 is passed because getView builds every view itself.
            super(context, 0, items);
            this.rowLayout = 0 == rowLayout ? android.R.layout.simple_list_item_2 : rowLayout;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the list recycle section views and row views apart, so
            // convertView is always of the kind getView expects and the casts hold.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof TCListObject ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Object item = getItem(position);
            if (!(item instanceof TCListObject)) {
                final TextView section = null == convertView ? new TextView(getContext()) : (TextView) convertView;
                // Padding is 16 dp on the left and 8 dp elsewhere, converted with the system
                // density.
                final int padding = UiUtil.dpToPx(8);
                section.setPadding(padding * 2, padding, padding, padding);
                section.setTypeface(null, Typeface.BOLD);
                section.setBackgroundColor(Color.parseColor("#E0E0E0"));
                section.setTextColor(ThemeColors.get("textcolor"));
                section.setText(String.valueOf(item));
                return section;
            }
            // The row layout must contain TextViews with ids text1 and text2, as
            // simple_list_item_2 does.
            final View row = null == convertView
                    ? LayoutInflater.from(getContext()).inflate(rowLayout, parent, false) : convertView;
            final TCListObject object = (TCListObject) item;
            ((TextView) row.findViewById(android.R.id.text1)).setText(object.title);
            ((TextView) row.findViewById(android.R.id.text2)).setText(object.subtitle);
            return row;
        }
    }
}
