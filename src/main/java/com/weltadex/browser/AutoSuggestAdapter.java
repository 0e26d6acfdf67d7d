/*
 * Backs a text autocomplete dropdown with a case-insensitive substring filter over a fixed list of
 * strings. Each filter pass searches a snapshot taken at construction and collects matches on the
 * filter's worker thread. The results are then published on the UI thread, where they replace the
 * rows the adapter shows. Each row is a single TextView.
 */
package com.weltadex.browser;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoSuggestAdapter extends ArrayAdapter {
    private int resource;
    private Context context;
    private List<String> items, tempItems, suggestions;

    //ctor
    public AutoSuggestAdapter(Context context, int resource, List<String> items) {
        // The superclass gets its own copy of items, so its rows can be cleared and refilled
        // without changing the caller's list.
        super(context, resource, 0, new ArrayList<>(items));
        this.context = context;
        this.resource = resource;
        this.items = items;
        // Every filter pass searches this unchanging snapshot, never the shown rows, so narrowing
        // and widening a query both start from the full list.
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout's root view must be a TextView, because the cast below sets its text size
            // to 15sp.
            convertView = inflater.inflate(resource, parent, false);
            ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }

        // Get the data item into view
        String item = (String) getItem(position);

        if (item != null && convertView instanceof TextView) {
            // Get the TextView for item name and set item name
            ((TextView) convertView).setText(item);
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        // The chosen entry is already a String, so it goes into the text field unchanged.
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return (String) resultValue;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // a new list each pass: the last one may still be being published on the UI thread
                suggestions = new ArrayList<>();
                for (String suggestion : tempItems) {
                    // Both sides are lower-cased before contains, so the constraint "Ap" matches
                    // both "apple" and "Grape".
                    if (suggestion.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(suggestion);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint gives empty results with count 0, which publishResults
                // ignores.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<String> filterList = (ArrayList<String>) results.values;
            // When a pass has zero matches, the previous rows stay on screen rather than the list
            // being emptied.
            if (results != null && results.count > 0) {
                clear();
                for (String suggestion : filterList) {
                    add(suggestion);
                    notifyDataSetChanged();
                }
            }
        }
    };
}
