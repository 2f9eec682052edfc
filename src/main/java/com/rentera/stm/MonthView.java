/*
 * Shows a Caldroid month calendar in the activity and marks dates on it. Today gets a yellow
 * background when the activity is created. Each month change reloads per-date counts from the
 * local saved-dates database and draws them as text drawables. One button switches the calendar
 * between a preset of limits, selections and disabled dates and its cleared state. A second button
 * opens a dialog calendar that uses the same listener. Both fragments save their state under fixed
 * bundle keys, and onCreate and the dialog button read those same keys back after a rotation.
 */
package com.rentera.stm;

import Caldroid.CaldroidFragment;
import Caldroid.CaldroidListener;
import Caldroid.TextDrawable;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

import library.SavedDatesDatabase;

public class MonthView extends AppCompatActivity {
    private static final String TAG = "Month View";

    private CaldroidFragment caldroidFragment;
    private CaldroidFragment dialogCaldroidFragment;
    private float dp_scale;
    //common format for DB
    SimpleDateFormat formatter_db = new SimpleDateFormat("yyyy-MM-dd");
    Calendar cal = Calendar.getInstance();
    Date currDate = cal.getTime();
    /**
     * These three values are computed once, when the activity object is built. If the activity
     * stays open past midnight, "today" remains the creation day for both the highlight and the
     * "today" drawable style.
     */
    String formated_today = formatter_db.format(currDate);

    private ImageView imageTest;

    /**
     * Flips on each press of the customize button. false means the next press applies the preset;
     * true means the next press clears it.
     */
    private boolean undo = false;



    // Setup custom drawable resource for dates
    private void setCustomResourceForDates() {
        if (caldroidFragment != null) {
            // Highlight today
            ColorDrawable colorDrawable = new ColorDrawable(Color.YELLOW);
            // drawFromLocalDB also sets a background for today's date whenever the database holds
            // a key for it.
            caldroidFragment.setBackgroundDrawableForDate(colorDrawable, this.currDate);



        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_view);
        final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
        // Setup caldroid fragment
        caldroidFragment = new CaldroidFragment();

        dp_scale = getResources().getDisplayMetrics().density;


        // If Activity is created after rotation
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState, or the month and settings
            // of the previous instance are not recovered.
            caldroidFragment.restoreStatesFromKey(savedInstanceState,
                    "CALDROID_SAVED_STATE");
        }
        // If activity is created from fresh
        else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so the +1 gives a month from 1 to 12. For example,
            // January's 0 is passed as 1.
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            args.putBoolean("sixWeeksInCalendar", true);

            caldroidFragment.setArguments(args);

        }


        // This runs before the fragment is attached. The drawable is stored on the fragment object
        // and shown once its view exists.
        setCustomResourceForDates();

        // Attach to the activity
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the calendar1 container rather than stacking a
        // second one on it.
        t.replace(R.id.calendar1, caldroidFragment);
        t.commit();

        // Setup listener
        final CaldroidListener listener = new CaldroidListener() {


            @Override
            public void onSelectDate(Date date, View view) {
                Toast.makeText(getApplicationContext(), formatter.format(date),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                String text = "month: " + month + " year: " + year;
                Toast.makeText(getApplicationContext(), text,
                        Toast.LENGTH_SHORT).show();

                // Every month change reloads and redraws all saved dates from the database, not
                // only those in the month now shown.
                drawFromLocalDB();
            }

            @Override
            public void onLongClickDate(Date date, View view) {
                Toast.makeText(getApplicationContext(),
                        "Long click " + formatter.format(date),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCaldroidViewCreated() {
                if (caldroidFragment.getLeftArrowButton() != null) {
                    Toast.makeText(getApplicationContext(),
                            "Caldroid view is created", Toast.LENGTH_SHORT)
                            .show();
                }
            }

        };

        // Setup Caldroid
        caldroidFragment.setCaldroidListener(listener);

        final TextView textView = findViewById(R.id.textview);
        final Button customizeButton = findViewById(R.id.customize_button);
        customizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Second press: removes every limit, selection and disabled date the first press
                // set. It also restores arrows and swiping, then redraws the calendar.
                if (undo) {
                    textView.setText("");

                    caldroidFragment.clearDisableDates();
                    caldroidFragment.clearSelectedDates();
                    // Passing null for the min and max dates lifts the range limits set by the
                    // other branch.
                    caldroidFragment.setMinDate(null);
                    caldroidFragment.setMaxDate(null);
                    caldroidFragment.setShowNavigationArrows(true);
                    caldroidFragment.setEnableSwipe(true);
                    caldroidFragment.refreshView();

                    undo = false;
                    return;
                }

                // The flag is set before the preset is built, so the next press takes the clearing
                // branch.
                undo = true;

                // Customize this dialog a bit
                // Min date is last 7 days
                Calendar calendar = Calendar.getInstance();
                // Each bound counts from a fresh Calendar at the current moment. If today is the
                // 10th, the minimum is the 3rd, the maximum the 24th, and the selection runs from
                // the 12th to the 13th. The disabled dates from the loop below are the 15th, 16th
                // and 17th.
                calendar.add(Calendar.DATE, -7);
                Date minDate = calendar.getTime();

                // Max date is next 14 days
                calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 14);
                Date maxDate = calendar.getTime();

                // Set selected dates
                // From Date
                calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 2);
                Date fromDate = calendar.getTime();

                // To Date
                calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 3);
                Date toDate = calendar.getTime();

                // Set disabled dates
                ArrayList<Date> disabledDates = new ArrayList<Date>();
                // i takes the values 5, 6 and 7, giving three disabled dates.
                for (int i = 5; i < 8; i++) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, i);
                    disabledDates.add(cal.getTime());
                }


                // Customize
                caldroidFragment.setMinDate(minDate);
                caldroidFragment.setMaxDate(maxDate);
                caldroidFragment.setDisableDates(disabledDates);

                caldroidFragment.setSelectedDates(fromDate, toDate);

                // Arrows and swiping are turned off so the user stays in the month of the preset.
                // The undo branch turns them back on.
                caldroidFragment.setShowNavigationArrows(false);
                caldroidFragment.setEnableSwipe(false);


                // The min, max, disabled and selected settings are only redrawn on screen after
                // refreshView.
                caldroidFragment.refreshView();

                // Update textview to show which dates are customized
                String text = "Today: " + formatter.format(new Date()) + "\n";
                text += "Min Date: " + formatter.format(minDate) + "\n";
                text += "Max Date: " + formatter.format(maxDate) + "\n";
                text += "Select From Date: " + formatter.format(fromDate)
                        + "\n";

                text += "Select To Date: " + formatter.format(toDate) + "\n";
                for (Date date : disabledDates) {
                    text += "Disabled Date: " + formatter.format(date) + "\n";
                }
                textView.setText(text);
            }
        });

        final Button showDialogButton = findViewById(R.id.show_dialog_button);
        showDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setup caldroid to use as dialog
                dialogCaldroidFragment = new CaldroidFragment();
                dialogCaldroidFragment.setCaldroidListener(listener);

                // If activity is recovered from rotation
                String dialogTag = "CALDROID_DIALOG_FRAGMENT";
                // savedInstanceState is the bundle onCreate received. After a rotation it stays
                // non-null for every press in that activity instance, not only the first.
                if (savedInstanceState != null) {
                    dialogCaldroidFragment.restoreDialogStatesFromKey(
                            getSupportFragmentManager(), savedInstanceState,
                            "DIALOG_CALDROID_SAVED_STATE", dialogTag);
                    Bundle args = dialogCaldroidFragment.getArguments();
                    // This makes sure the dialog fragment has a non-null arguments bundle before
                    // it is shown.
                    if (args == null) {
                        args = new Bundle();
                        dialogCaldroidFragment.setArguments(args);
                    }
                } else {
                    // Setup arguments
                    Bundle bundle = new Bundle();
                    dialogCaldroidFragment.setArguments(bundle);
                }

                // The tag must equal the one passed to restoreDialogStatesFromKey above for a
                // restored dialog to be matched.
                dialogCaldroidFragment.show(getSupportFragmentManager(),
                        dialogTag);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each fragment is saved only once it exists. The dialog key is absent until the dialog
        // button has been pressed at least once.
        if (caldroidFragment != null) {
            caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }

        if (dialogCaldroidFragment != null) {
            dialogCaldroidFragment.saveStatesToKey(outState,
                    "DIALOG_CALDROID_SAVED_STATE");
        }
    }

    private void drawFromLocalDB(){
        // A new database helper is created on each call.
        SavedDatesDatabase db_obj = new SavedDatesDatabase(MonthView.this);
        db_obj.getDataDetails();
        // The map is keyed by date string. Each value's toString becomes the text drawn on that
        // date.
        LinkedHashMap page_date = db_obj.getDateCount();

        // The keys are cast unchecked. A non-String key would fail with a ClassCastException when
        // the loop reads it.
        Set<String> keys = (Set<String>) page_date.keySet();
        for (String date1 : keys) {

            String[] date_parsed = date1.split("-");
            String templ = page_date.get(date1).toString();
            Date date = null;
            try {
                // A key that is not yyyy-MM-dd throws a ParseException. The catch below logs it
                // and skips that date, and the loop goes on with the rest.
                date = formatter_db.parse(date1);
                TextDrawable drawable;
                // Exact string match against today's key chooses the "today" style; every other
                // date uses "regular".
                if (formated_today.equals(date1)){
                    drawable = new TextDrawable(page_date.get(date1).toString(), "today");
                }else{
                    drawable = new TextDrawable(page_date.get(date1).toString(), "regular");
                }


                if (imageTest != null) {
                    imageTest.setImageDrawable(drawable);
                }
                // Each date gets its own drawable as its cell background in the main calendar
                // fragment.
                this.caldroidFragment.setBackgroundDrawableForDate(drawable, date);


            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

    }
}
