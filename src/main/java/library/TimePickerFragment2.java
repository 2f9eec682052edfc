/*
 * Shows a time picker for MarkTime, opened at MarkTime.hr_pick_m and min_pick_m. Its title is
 * chosen by start_end_timepicker_mark. When the user confirms, the chosen time goes into
 * MarkTime's static hourOfDay_m and minute_m, and then set_start_end_mark runs on the hosting
 * activity.
 */
package library;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.rentera.stm.MarkTime;

public class TimePickerFragment2 extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog the_dialog = new TimePickerDialog(getActivity(), this, MarkTime.hr_pick_m, MarkTime.min_pick_m, DateFormat.is24HourFormat(getActivity()));

        // A value of 1 gives a start time title and 2 an end time title. Any other value shows no
        // title.
        if(MarkTime.start_end_timepicker_mark==1){
            the_dialog.setTitle("Start Time");
        }else if(MarkTime.start_end_timepicker_mark==2) {
            the_dialog.setTitle("End Time");
        }

        return the_dialog;

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        MarkTime.hourOfDay_m= hourOfDay;
        MarkTime.minute_m=minute;

        // The time fields are assigned first because set_start_end_mark reads them. The cast
        // throws ClassCastException if the host is not a MarkTime.
        MarkTime activity = (MarkTime) getActivity();
        activity.set_start_end_mark();
    }
}
