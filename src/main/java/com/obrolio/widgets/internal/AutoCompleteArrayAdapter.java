package com.obrolio.widgets.internal;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter of GnAutoCompleteTextView. It shows the items whose text contains what was typed (any
 * case) and keeps the full list, reachable through getOriginalCount/getOriginalItem.
 */
public class AutoCompleteArrayAdapter<T> extends ArrayAdapter<T> {

    private final List<T> originalItems;
    private final List<T> shownItems;
    private Filter filter;

    public AutoCompleteArrayAdapter(Context context, int resource, List<T> items) {
        super(context, resource, new ArrayList<T>(items));
        this.originalItems = new ArrayList<>(items);
        this.shownItems = new ArrayList<>(items);
    }

    public int getOriginalCount() {
        return originalItems.size();
    }

    public T getOriginalItem(int position) {
        return originalItems.get(position);
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<T> matches = new ArrayList<>();
                    if (constraint == null || constraint.length() == 0) {
                        matches.addAll(originalItems);
                    } else {
                        String typed = constraint.toString().toLowerCase(Locale.ROOT);
                        for (T item : originalItems) {
                            if (item != null && item.toString().toLowerCase(Locale.ROOT).contains(typed))
                                matches.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    shownItems.clear();
                    if (results.values != null)
                        shownItems.addAll((List<T>) results.values);
                    if (results.count > 0)
                        notifyDataSetChanged();
                    else
                        notifyDataSetInvalidated();
                }
            };
        }
        return filter;
    }
}
