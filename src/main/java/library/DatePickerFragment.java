package library;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.rentera.stm.JobList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Opens at the day JobList shows, or today when none is shown yet.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar c = Calendar.getInstance();
        if (JobList.date_shown != null) {
            try {
                c.setTime(format.parse(JobList.date_shown));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // month counts from 0 here, so it is set on a Calendar before formatting as yyyy-MM-dd.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        JobList.from_date_picker(format.format(c.getTime()));
    }
}
