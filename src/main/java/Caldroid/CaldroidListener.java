package Caldroid;

import android.view.View;

import java.util.Date;

/**
 * Only onSelectDate must be implemented. The other callbacks have empty default bodies, so a
 * subclass overrides just the events it needs.
 */
public abstract class CaldroidListener {
    /**
     * Called when a date is selected.
     *
     * @param date Selected date
     * @param view View corresponding to the selected date
     */
    public abstract void onSelectDate(Date date, View view);

    /**
     * Called when the displayed month changes
     */
    public void onChangeMonth(int month, int year) {

    }

    /**
     * On long clicking a date, do this.
     *
     * @param date Selected date
     * @param view Date's cell view in caldroid grid
     */
    public void onLongClickDate(Date date, View view) {

    }

    /**
     * Called when the Caldroid is finished being created
     */
    public void onCaldroidViewCreated() {

    }
}
