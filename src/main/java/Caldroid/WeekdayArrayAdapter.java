/*
 * Supplies the weekday header cells. Each string item is shown in a TextView inflated through an
 * inflater cloned into a ContextThemeWrapper of the given theme resource, so the cells take that
 * theme's styling. Every position reports itself disabled, so header cells cannot be selected or
 * clicked.
 */
package Caldroid;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentera.stm.R;

import java.util.List;

/**
 * WeekdayArrayAdapter is custom ArrayAdapter to handle Caldroid's weekday
 * header
 *
 */
public class WeekdayArrayAdapter extends ArrayAdapter<String> {
    LayoutInflater localInflater;

    public WeekdayArrayAdapter(Context context, int textViewResourceId,
                               List<String> objects, int themeResource) {
        super(context, textViewResourceId, objects);
        this.localInflater = getLayoutInflater(this.getContext(), themeResource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call instead of reusing convertView, and the layout's
        // root must be a TextView for the cast below.
        convertView = localInflater.inflate(R.layout.caldroid_weekday_textview, null);
        TextView textView = (TextView) convertView;
        textView.setText(getItem(position));
        return convertView;
    }

    private LayoutInflater getLayoutInflater(Context context, int resource) {
        // Create context and use context to create a LayoutInflater
        Context contextThemeWrapper = new ContextThemeWrapper(context, resource);
        LayoutInflater localInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        localInflater = localInflater.cloneInContext(contextThemeWrapper);
        return localInflater;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Returns false for every position, which agrees with areAllItemsEnabled returning false.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
