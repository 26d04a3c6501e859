package com.elvator.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row of a list screen: its text, an optional description and icon, and what is spoken when
 * it gets the focus. A clickable row is read with the hint to activate it.
 */
public class ListItem {

    protected String getItem() {
        return null;
    }

    protected String getDescription() {
        return null;
    }

    protected Drawable getIcon() {
        return null;
    }

    protected String getSpeakString() {
        String description = getDescription();
        return description == null ? getItem() : getItem() + "," + description;
    }

    public boolean isClickable() {
        return true;
    }

    /**
     * Shows list items as rows of text, each with its description below and its icon at the left.
     */
    public static class ListAdapter extends BaseAdapter {
        private final Context context;
        private final List<ListItem> items;

        public ListAdapter(Context context, List<ListItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * What is read when the row gets the focus.
         */
        public String getSpeakText(int position) {
            return items.get(position).getSpeakString();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            ListItem item = items.get(position);
            String description = item.getDescription();
            view.setText(description == null ? item.getItem() : item.getItem() + "\n" + description);
            view.setTextSize(22);
            view.setPadding(24, 24, 24, 24);
            view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            return view;
        }
    }
}
