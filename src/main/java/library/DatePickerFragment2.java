package library;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.rentera.stm.MarkTime;

public class DatePickerFragment2 extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * The initial date comes from MarkTime's static fields, whose month counts from 1. Any value
     * other than 1 or 2 leaves the dialog untitled.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog the_dialog = new DatePickerDialog(getActivity(), this, MarkTime.year_pick_m, MarkTime.month_pick_m - 1, MarkTime.day_pick_m);

        if(MarkTime.start_end_timepicker_mark==1){
            the_dialog.setTitle("Start Date");
        }else if(MarkTime.start_end_timepicker_mark==2) {
            the_dialog.setTitle("End Date");
        }

        return the_dialog;

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // The statics are written before set_start_end_mark_datepicker is called, so that method
        // reads the new date. The picker's month counts from 0, MarkTime's from 1.
        MarkTime.year_pick_m = year;
        MarkTime.month_pick_m = month + 1;
        MarkTime.day_pick_m = day;

        // The host activity must be MarkTime, or this cast throws.
        MarkTime activity = (MarkTime) getActivity();
        activity.set_start_end_mark_datepicker();
    }
}
