/*
 * Shows a time picker for DetailsActivity, opened at the hour and minute held in
 * DetailsActivity.hr_pick and min_pick. Its title is chosen by start_end_timepicker. When the user
 * confirms, the chosen time is written into DetailsActivity's static hourOfDay and minute, and
 * set_start_end is called on the hosting activity.
 */
package library;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.rentera.stm.DetailsActivity;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog the_dialog = new TimePickerDialog(getActivity(), this, DetailsActivity.hr_pick, DetailsActivity.min_pick, DateFormat.is24HourFormat(getActivity()));

        // A value of 1 titles the dialog as a start time and 2 as an end time. Any other value
        // leaves the dialog untitled.
        if(DetailsActivity.start_end_timepicker==1){
            the_dialog.setTitle("Start Time");
        }else if(DetailsActivity.start_end_timepicker==2) {
            the_dialog.setTitle("End Time");
        }

        return the_dialog;

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        DetailsActivity.hourOfDay= hourOfDay;
        DetailsActivity.minute=minute;

        // The static fields are set before set_start_end is called so it can read them. The cast
        // throws ClassCastException if this fragment is hosted by any other activity.
        DetailsActivity activity = (DetailsActivity) getActivity();
        activity.set_start_end();
    }
}
