/*
 * Lets the user mark a work interval by choosing a start and an end date and time. The pending
 * values are kept in the local database, a finished interval is sent to a server, and the user's
 * past intervals are shown in a list. Each picker handler records which end is being edited in
 * start_end_timepicker_mark and seeds the picker fields from the stored string. The
 * set_start_end_mark methods then merge the picked part with the existing date or time, save it
 * and redraw the labels. All state is static, so the static methods near the end can update
 * labels, the history list and dialogs without an activity instance. onCreate must run first,
 * because it binds the views, opens the database and loads the stored start and end strings.
 */
package com.rentera.stm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import library.AddToServer;
import library.DatabaseHandler;
import library.DatePickerFragment2;
import library.TimePickerFragment2;

import org.json.JSONArray;
import org.json.JSONException;

public class MarkTime extends AppCompatActivity {

    private static final String TAG = "MarkTime";

    /**
     * Views bound in onCreate and held statically so the static refresh and list-building methods
     * can reach them; any of those methods called before onCreate would find them null.
     */
    private static TextView start_job_time_label;
    private static TextView end_job_time_label;
    private static TextView start_job_date_label;
    private static TextView end_job_date_label;
    private static TextView start_job_date_edit;
    private static TextView end_job_date_edit;
    private static TextView progress_mt;
    /**
     * Hour and minute picked in the time picker. set_start_end_mark reads them, but nothing in
     * this class assigns them, so they must be written before it runs.
     */
    public static int hourOfDay_m;
    public static int minute_m;

    // Variables used to set the time and date
    public static Integer start_end_timepicker_mark;
    /**
     * Initial hour and minute for the time picker, taken from the stored start or end string, or
     * from calm when that string has none.
     */
    public static Integer hr_pick_m;
    public static Integer min_pick_m;

    /**
     * Initial date for the date picker. The month is 1 to 12, unlike Calendar's zero-based month,
     * which is why the fallbacks add 1.
     */
    public static Integer year_pick_m;
    public static Integer month_pick_m;
    public static Integer day_pick_m;

    /**
     * Pending start and end as "yyyy-MM-dd HH:mm:ss" strings, mirrored in the database by
     * update_mark_start_time and update_mark_end_time. A value that is not after unset_cutoff, or
     * that fails to parse, means that end has not been chosen yet.
     */
    private static String actual_start_m;
    private static String actual_end_m;

    private static Date unset_cutoff;

    /**
     * format1 compares calendar days and format3 parses and builds the stored strings; format2,
     * format2same and format2date are used only for display.
     */
    private static final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat format2 = new SimpleDateFormat("MMMM d, h:mm a");
    private static final SimpleDateFormat format2same = new SimpleDateFormat("h:mm a");
    private static final SimpleDateFormat format2date = new SimpleDateFormat("MMMM d");
    private static final SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");

    /**
     * Scratch calendar shared by many methods. Most set it before reading it, but the picker
     * fallbacks read whatever it last held.
     */
    private static Calendar calm;

    /**
     * Database handler created in onCreate; it supplies the clock-in time, the pending mark times
     * and the user details, and stores changes to the mark times.
     */
    private static DatabaseHandler dbm;
    /**
     * The activity, kept statically so static methods can build AlertDialogs.
     */
    private static Context context_m;

    /**
     * History rows in display order. Each element is a map with a single entry from the numeric
     * clock_id to its clock_in, clock_out and type fields, and positions in this list are the
     * indexes that delete_hist_selected takes.
     */
    public static LinkedList<HashMap<Integer, HashMap<String, String>>> linkedListHistoryTime = new LinkedList<>();
    /**
     * Container of the history list; build_linkedListHistoryTime resizes its height to fit the
     * rows.
     */
    private static View listFragmentMarkTime;
    private static String user_uid_m;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so the no-connection dialog in get_hist_times, which runs at
        // the end of onCreate, has a context.
        context_m = this;

        setContentView(R.layout.activity_mark_time);

        Toolbar tool_bar = findViewById(R.id.toolbar_main);

        listFragmentMarkTime = findViewById(R.id.listFragmentMarkTime);

        setSupportActionBar(tool_bar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        dbm = new DatabaseHandler(getApplicationContext());

        calm = Calendar.getInstance();
        // Fixed cutoff: any start or end time not after unset_cutoff counts as unset. The
        // placeholder "0000-00-00 00:00:00" parses leniently to a date far earlier, so it reads
        // as unset.
        calm.set(2012, 2, 5, 1, 1);
        unset_cutoff = calm.getTime();

        // Stays empty if the clock-in time fails to parse, so the label then shows empty
        // parentheses.
        String clocked_in_date = "";
        try{
            String date = dbm.getClockInTime();
            calm.setTime(format3.parse(date));
            // A clock-in on the same calendar day as now shows only the time, for example 9:05 AM;
            // any other day also shows the month and day.
            if (format1.format(calm.getTime()).equals(format1.format(new Date()))) {
                clocked_in_date = format2same.format(calm.getTime());
            } else {
                clocked_in_date = format2.format(calm.getTime());
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        ImageView work_stat_image = findViewById(R.id.work_status_image);
        TextView work_stat_label = findViewById(R.id.work_status_label);
        // Only "Y" counts as clocked in, and the GPS icon is chosen only in that case; both
        // JobList values must be non-null here because equals is called on them.
        if (JobList.clocked_in.equals("Y")) {
            work_stat_label.setText("Clocked In. (" + clocked_in_date + ")");
            if (JobList.gpsOnOff.equals("on")) {
                work_stat_image.setImageResource(R.drawable.gpso);
            } else {
                work_stat_image.setImageResource(R.drawable.workingo);
            }
        } else {
            work_stat_image.setImageResource(R.drawable.gps_off_rp);
            work_stat_label.setText("Clocked Out.");
        }


        // 0 means no picker is active. The set methods act only on 1 (start) or 2 (end) and then
        // reset this to 0.
        start_end_timepicker_mark = 0;

        start_job_time_label = findViewById(R.id.start_job_time_label);
        end_job_time_label = findViewById(R.id.end_job_time_label);
        start_job_date_label = findViewById(R.id.start_job_date_label);
        end_job_date_label = findViewById(R.id.end_job_date_label);
        start_job_date_edit = findViewById(R.id.start_job_date_edit);
        end_job_date_edit = findViewById(R.id.end_job_date_edit);

        progress_mt = findViewById(R.id.progress_load);

        // Loaded here, before onResume formats these strings through get_and_update_mark_times.
        actual_start_m = dbm.get_work_start_date();
        actual_end_m = dbm.get_work_end_date();

        HashMap<String, String> user = dbm.getUserDetails();
        user_uid_m = user.get("uid");

        // Fetches the history as soon as the screen opens; progress_mt must already be bound
        // because the online branch shows it.
        get_hist_times();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the labels each time the screen returns, so values saved while it was away are
        // shown.
        get_and_update_mark_times();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mark_time, menu);
        this.setTitle("Work Time");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button closes this screen
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens the time picker for the start. The stored string is used only if it is longer than 15
     * characters, which is enough for substring(14, 16); in "yyyy-MM-dd HH:mm:ss", characters 11
     * to 13 are the hour and 14 to 16 are the minute. Otherwise, or when a part is not numeric,
     * the values come from calm, which may still hold a date parsed earlier rather than the
     * current time.
     */
    public void showTimePickerDialog_start_mark(View v) {
        start_end_timepicker_mark = 1;
        if (actual_start_m.length() > 15) {
            try {
                hr_pick_m = Integer.parseInt(actual_start_m.substring(11, 13));
            } catch (NumberFormatException e) {
                hr_pick_m = calm.get(Calendar.HOUR_OF_DAY);
            }
            try{
                min_pick_m = Integer.parseInt(actual_start_m.substring(14, 16));
            } catch (NumberFormatException e) {
                min_pick_m = calm.get(Calendar.MINUTE);
            }
        } else {
            hr_pick_m = calm.get(Calendar.HOUR_OF_DAY);
            min_pick_m = calm.get(Calendar.MINUTE);
        }

        new TimePickerFragment2().show(getFragmentManager(), "timePicker");
    }
    /**
     * Same as showTimePickerDialog_start_mark, but seeded from actual_end_m and marking the end
     * (2).
     */
    public void showTimePickerDialog_end_mark(View v) {
        start_end_timepicker_mark = 2;
        if (actual_end_m.length() > 15) {
            try {
                hr_pick_m = Integer.parseInt(actual_end_m.substring(11, 13));
            } catch (NumberFormatException e) {
                hr_pick_m = calm.get(Calendar.HOUR_OF_DAY);
            }
            try{
                min_pick_m = Integer.parseInt(actual_end_m.substring(14, 16));
            } catch (NumberFormatException e) {
                min_pick_m = calm.get(Calendar.MINUTE);
            }
        } else {
            hr_pick_m = calm.get(Calendar.HOUR_OF_DAY);
            min_pick_m = calm.get(Calendar.MINUTE);
        }
        new TimePickerFragment2().show(getFragmentManager(), "timePicker");
    }

    /**
     * Opens the date picker for the start, reading the year from characters 0 to 4, the month from
     * 5 to 7 and the day from 8 to 10 of the stored string. In that branch a failed field falls
     * back to calm's current fields, which are not reset to today.
     */
    public void showDatePickerDialog_start_mark(View v) {
        start_end_timepicker_mark = 1;
        if (actual_start_m.length() > 15) {
            try {
                year_pick_m = Integer.parseInt(actual_start_m.substring(0, 4));
            } catch (NumberFormatException e) {
                year_pick_m = calm.get(Calendar.YEAR);
            }
            try {
                month_pick_m = Integer.parseInt(actual_start_m.substring(5, 7));
            } catch (NumberFormatException e) {
                month_pick_m = calm.get(Calendar.MONTH) + 1;
            }
            try {
                day_pick_m = Integer.parseInt(actual_start_m.substring(8, 10));
            } catch (NumberFormatException e) {
                day_pick_m = calm.get(Calendar.DAY_OF_MONTH);
            }
        } else {
            // calm still holds the last date parsed, so it is set to today first.
            calm.setTime(new Date());
            year_pick_m = calm.get(Calendar.YEAR);
            month_pick_m = calm.get(Calendar.MONTH) + 1;
            day_pick_m = calm.get(Calendar.DAY_OF_MONTH);
        }
        new DatePickerFragment2().show(getFragmentManager(), "datePicker");
    }

    /**
     * Same as showDatePickerDialog_start_mark, but seeded from actual_end_m and marking the end
     * (2).
     */
    public void showDatePickerDialog_end_mark(View v) {
        start_end_timepicker_mark = 2;
        if (actual_end_m.length() > 15) {
            try {
                year_pick_m = Integer.parseInt(actual_end_m.substring(0, 4));
            } catch (NumberFormatException e) {
                year_pick_m = calm.get(Calendar.YEAR);
            }
            try {
                month_pick_m = Integer.parseInt(actual_end_m.substring(5, 7));
            } catch (NumberFormatException e) {
                month_pick_m = calm.get(Calendar.MONTH) + 1;
            }
            try {
                day_pick_m = Integer.parseInt(actual_end_m.substring(8, 10));
            } catch (NumberFormatException e) {
                day_pick_m = calm.get(Calendar.DAY_OF_MONTH);
            }
        } else {
            // calm still holds the last date parsed, so it is set to today first.
            calm.setTime(new Date());
            year_pick_m = calm.get(Calendar.YEAR);
            month_pick_m = calm.get(Calendar.MONTH) + 1;
            day_pick_m = calm.get(Calendar.DAY_OF_MONTH);
        }
        new DatePickerFragment2().show(getFragmentManager(), "datePicker");
    }


    /**
     * Applies a picked time to whichever end start_end_timepicker_mark names. Hour and minute are
     * zero-padded and the seconds are always 00, so hour 9 and minute 5 give "09:05:00". The date
     * part is kept from the existing value when it parses and is after unset_cutoff; otherwise
     * today's date is used. The result is saved to the database and the labels are redrawn.
     */
    public void set_start_end_mark() {
        String m_hrOfDay = String.valueOf(hourOfDay_m);
        if (m_hrOfDay.length() == 1) {
            m_hrOfDay = "0" + m_hrOfDay;
        }
        String m_minute = String.valueOf(minute_m);
        if (m_minute.length() == 1) {
            m_minute = "0" + m_minute;
        }

        // Default date, replaced below only by an existing valid date.
        String yyyyMMdd = format1.format(new Date());

        if (start_end_timepicker_mark == 1) {
            try {
                calm.setTime(format3.parse(actual_start_m));
                if (calm.getTime().after(unset_cutoff)) {
                    yyyyMMdd = format1.format(calm.getTime());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            actual_start_m = yyyyMMdd + " " + m_hrOfDay + ":" + m_minute + ":00";
            dbm.update_mark_start_time(actual_start_m);
        } else if (start_end_timepicker_mark == 2) {
            try {
                calm.setTime(format3.parse(actual_end_m));
                if (calm.getTime().after(unset_cutoff)) {
                    yyyyMMdd = format1.format(calm.getTime());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            actual_end_m = yyyyMMdd + " " + m_hrOfDay + ":" + m_minute + ":00";
            dbm.update_mark_end_time(actual_end_m);
        }

        // Reset so that a later call changes neither value until a picker sets the mark again.
        start_end_timepicker_mark = 0;

        get_and_update_mark_times();
    }

    /**
     * Applies a picked date. Month and day are zero-padded, so month 3 and day 7 give "-03-07",
     * while the year is used as it is. The time of day is kept from the existing value when it
     * parses and is after unset_cutoff; otherwise the current clock time is used. The result is
     * saved and the labels are redrawn.
     */
    public void set_start_end_mark_datepicker() {
        String m_yr = String.valueOf(year_pick_m);
        String m_mo = String.valueOf(month_pick_m);
        String m_day = String.valueOf(day_pick_m);

        if (m_mo.length() == 1) {
            m_mo = "0" + m_mo;
        }
        if (m_day.length() == 1) {
            m_day = "0" + m_day;
        }

        String yyyyMMdd = m_yr + "-" + m_mo + "-" + m_day;

        // Default time, the current HH:mm:ss in 24-hour form.
        String HHmmss = formatTime.format(new Date());

        if (start_end_timepicker_mark == 1) {
            try {
                calm.setTime(format3.parse(actual_start_m));
                if (calm.getTime().after(unset_cutoff)) {
                    HHmmss = formatTime.format(calm.getTime());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            actual_start_m = yyyyMMdd + " " + HHmmss;
            dbm.update_mark_start_time(actual_start_m);
        } else if (start_end_timepicker_mark == 2) {
            try {
                calm.setTime(format3.parse(actual_end_m));
                if (calm.getTime().after(unset_cutoff)) {
                    HHmmss = formatTime.format(calm.getTime());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            actual_end_m = yyyyMMdd + " " + HHmmss;
            dbm.update_mark_end_time(actual_end_m);
        }

        start_end_timepicker_mark = 0;

        get_and_update_mark_times();
    }


    /**
     * Redraws the start and end labels. A value on today's calendar day shows "Today" plus the
     * time, and any other parsed date after unset_cutoff shows the month, day and time. Anything
     * else, including a parse failure, shows the placeholder text and hides the edit control. It
     * touches only static views, so it works from static methods once onCreate has bound them.
     */
    public static void get_and_update_mark_times() {
        String date_string, new_date_str;
        try{
            calm.setTime(format3.parse(actual_start_m));
            date_string = format1.format(calm.getTime());
            new_date_str = format1.format(new Date());
            // Made visible first because an earlier unset state may have hidden the edit control.
            start_job_date_label.setVisibility(View.VISIBLE);
            start_job_date_edit.setVisibility(View.VISIBLE);
            if (date_string.equals(new_date_str)) {
                date_string = format2same.format(calm.getTime());
                start_job_date_label.setText("Today");
                start_job_time_label.setText(date_string);
            } else if (calm.getTime().after(unset_cutoff)) {
                start_job_date_label.setText(format2date.format(calm.getTime()));
                start_job_time_label.setText(format2same.format(calm.getTime()));
            } else {
                start_job_date_label.setText("Start Time");
                start_job_time_label.setText("(00:00)");
                start_job_date_edit.setVisibility(View.INVISIBLE);
            }
        } catch (ParseException e) {
            start_job_date_label.setText("Start Time");
            start_job_time_label.setText("(00:00)");
            start_job_date_edit.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }


        try{
            calm.setTime(format3.parse(actual_end_m));
            date_string = format1.format(calm.getTime());
            new_date_str = format1.format(new Date());
            end_job_date_label.setVisibility(View.VISIBLE);
            end_job_date_edit.setVisibility(View.VISIBLE);
            if (date_string.equals(new_date_str)) {
                date_string = format2same.format(calm.getTime());
                end_job_date_label.setText("Today");
                end_job_time_label.setText(date_string);
            } else if (calm.getTime().after(unset_cutoff)) {
                end_job_date_label.setText(format2date.format(calm.getTime()));
                end_job_time_label.setText(format2same.format(calm.getTime()));
            } else {
                end_job_date_label.setText("End Time");
                end_job_time_label.setText("(00:00)");
                end_job_date_edit.setVisibility(View.INVISIBLE);
            }
        } catch (ParseException e) {
            end_job_date_label.setText("End Time");
            end_job_time_label.setText("(00:00)");
            end_job_date_edit.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }


    /**
     * Button handler. It parses both pending values and sends them with type "EM" only when both
     * are set and the end is after the start; otherwise it shows one of two dialogs.
     */
    public void saveMarkedTime(View v) {
        // Save Marked Time
        Date cal_start, cal_end;
        cal_start = unset_cutoff;
        cal_end = unset_cutoff;
        try{
            calm.setTime(format3.parse(actual_start_m));
            cal_start = calm.getTime();
        } catch (ParseException e) {
        }
        try{
            calm.setTime(format3.parse(actual_end_m));
            cal_end = calm.getTime();
        } catch (ParseException e) {
        }

        // Both dates default to unset_cutoff, so an unset or unparseable value fails this check.
        if( !cal_start.after(unset_cutoff) || !cal_end.after(unset_cutoff)) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MarkTime.this);
            builder1.setTitle("Please enter valid start and end times.");
            builder1.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Nothing
                }
            });
            builder1.show();
        } else if(cal_end.after(cal_start)){
            send_clock_mark_time("EM", actual_start_m, actual_end_m);
        } else {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(MarkTime.this);
            builder1.setTitle("End time should be after start time.");
            builder1.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Nothing
                }
            });
            builder1.show();
        }
    }


    /**
     * Asks for the user's history only when there is an active, connected network, and shows
     * progress_mt; build_linkedListHistoryTime is the method here that hides it again. When
     * offline it shows only a dialog and leaves the list as it was.
     */
    public void get_hist_times() {

        boolean isOnline;

        ConnectivityManager cmd = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // ni is null when there is no active network, and that case counts as offline.
        NetworkInfo ni = cmd.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            isOnline = true;
        } else {
            isOnline = false;
        }

        if (isOnline) {
            List<Pair<String, String>> userData = new ArrayList<>();
            userData.add(new Pair<>("uid", user_uid_m));
            progress_mt.setVisibility(View.VISIBLE);
            AddToServer ad_serv_mark = new AddToServer();
            ad_serv_mark.getHistoryMarkTimes(userData);

        } else {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context_m);
            builder1.setTitle("NO INTERNET CONNECTION");
            builder1.setMessage("Please try later. Make sure you have internet connection on your phone.");
            builder1.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Nothing
                }
            });
            builder1.show();
        }
    }

    /**
     * Sends one interval as name-value pairs: the user id, the type and the two "yyyy-MM-dd
     * HH:mm:ss" strings. It uses the same connectivity check and offline dialog as get_hist_times.
     */
    public void send_clock_mark_time(String type, String clock_in, String clock_out) {

        boolean isOnline;

        ConnectivityManager cmd = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cmd.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            isOnline = true;
        } else {
            isOnline = false;
        }

        if (isOnline) {
            List<Pair<String, String>> userData = new ArrayList<>();
            userData.add(new Pair<>("uid", user_uid_m));
            userData.add(new Pair<>("type", type));
            userData.add(new Pair<>("clock_in", clock_in));
            userData.add(new Pair<>("clock_out", clock_out));
            progress_mt.setVisibility(View.VISIBLE);
            AddToServer ad_serv_mark = new AddToServer();
            ad_serv_mark.addMarkTime(userData);

        } else {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context_m);
            builder1.setTitle("NO INTERNET CONNECTION");
            builder1.setMessage("Please try later. Make sure you have internet connection on your phone.");
            builder1.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Nothing
                }
            });
            builder1.show();
        }
    }

    /**
     * Clears the pending interval: it deletes the stored mark times, resets both strings to the
     * placeholder so the labels show "Start Time" and "End Time", then rebuilds the list from the
     * given history. It needs dbm and the views, so it cannot run before onCreate.
     */
    public static void marked_time_saved(JSONArray clock_hist) {
        dbm.delete_mark_work_times();
        actual_start_m = "0000-00-00 00:00:00";
        actual_end_m = "0000-00-00 00:00:00";
        get_and_update_mark_times();
        build_linkedListHistoryTime(clock_hist);
    }

    /**
     * Rebuilds the list without touching the pending start and end.
     */
    public static void marked_time_hist(JSONArray clock_hist) {
        build_linkedListHistoryTime(clock_hist);
    }

    /**
     * Replaces linkedListHistoryTime with the entries of clock_hist and resizes the list
     * container. An entry with a non-numeric clock_id is skipped. A missing field throws
     * JSONException, which also skips only that entry, because the catch is inside the loop.
     */
    public static void build_linkedListHistoryTime(JSONArray clock_hist) {
        // Hidden first, so the indicator clears even when clock_hist is empty.
        progress_mt.setVisibility(View.INVISIBLE);

        // Cleared so that repeated calls do not append duplicate rows.
        linkedListHistoryTime.clear();
        int row_count = 1;
        for (int i = 0; i<clock_hist.length(); i++){
            HashMap<Integer, HashMap<String, String>> hist_entry = new HashMap<>();
            HashMap<String, String> hist_fields = new HashMap<>();
            try {
                String clock_id_s = clock_hist.getJSONObject(i).getString("clock_id");
                Integer hist_clock_id = 0;
                boolean successful = true;
                String hist_clock_in = "0000-00-00 00:00:00";
                String hist_clock_out = "0000-00-00 00:00:00";
                String hist_type = "";
                try {
                    hist_clock_id = Integer.parseInt(clock_id_s);
                    hist_clock_in = clock_hist.getJSONObject(i).getString("clock_in");
                    hist_clock_out = clock_hist.getJSONObject(i).getString("clock_out");
                    hist_type = clock_hist.getJSONObject(i).getString("type");
                } catch (NumberFormatException e) {successful = false;}
                if (successful) { // entries with a non-numeric clock_id are skipped
                    hist_fields.put("clock_in", hist_clock_in);
                    hist_fields.put("clock_out", hist_clock_out);
                    hist_fields.put("type", hist_type);
                    hist_entry.put(hist_clock_id, hist_fields);
                    linkedListHistoryTime.add(hist_entry);
                    row_count += 1;
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listFragmentMarkTime.getLayoutParams();
        // Height grows with the kept entries. row_count starts at 1 for one extra row,
        // so three entries give 4 * 140 = 560 pixels.
        params.height = (row_count * 140);
        listFragmentMarkTime.setLayoutParams(params);

        // Change the list
        ListContentMarkTime new_list = new ListContentMarkTime();
        // The same list object is passed each time after being refilled above, so its positions
        // match the indexes later given to delete_hist_selected.
        new_list.changeList(linkedListHistoryTime);
    }

    /**
     * Shown when a marked interval overlaps saved history; it uses context_m, so it needs no
     * activity instance.
     */
    public static void time_exists() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context_m);
        builder1.setTitle("MARKED TIME EXISTS ALREADY");
        builder1.setMessage("All or part of your marked time is already saved in Work Time History. Adjust your time or delete time from Work Time History and save again.");
        builder1.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Nothing
            }
        });
        builder1.show();
    }

    /**
     * Looks up the history row at index, which must be a valid position in linkedListHistoryTime.
     * The row's single entry gives the clock_id, the type and both times, and each time is
     * reformatted as month, day and time, or left raw if it fails to parse. Only rows of type "EM"
     * get a delete confirmation; rows of other types, or an empty row, do nothing.
     */
    public static void delete_hist_selected(Integer index) {
        Integer clock_id_hist = null;
        String type_hist = null;
        String clock_in_hist = "0000-00-00 00:00:00";
        String clock_out_hist = "0000-00-00 00:00:00";

        // Each row holds one entry, so this loop runs once and its values are the ones used below.
        for (Map.Entry<Integer, HashMap<String, String>> entry : linkedListHistoryTime.get(index).entrySet()) {
            clock_id_hist = entry.getKey();
            HashMap<String, String> map = new HashMap<>();
            map = entry.getValue();
            type_hist = map.get("type");
            clock_in_hist = map.get("clock_in");
            try{
                calm.setTime(format3.parse(clock_in_hist));
                clock_in_hist = format2.format(calm.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            clock_out_hist = map.get("clock_out");
            try{
                calm.setTime(format3.parse(clock_out_hist));
                clock_out_hist = format2.format(calm.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (clock_id_hist == null || type_hist == null) {
            return;
        }

        // Held in a local that is never reassigned so the click listener can capture it.
        String clock_id_final = clock_id_hist.toString();

        if (type_hist.equals("EM")) {
            AlertDialog.Builder builder_delete = new AlertDialog.Builder(context_m);
            builder_delete.setTitle("Delete Marked Time?");
            builder_delete.setMessage("Time from " + clock_in_hist + " to " + clock_out_hist + " will be deleted.");
            builder_delete.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Runs only when Delete is pressed; it sends the uid and clock_id and shows
                    // progress_mt while the request is made.
                    List<Pair<String, String>> userData = new ArrayList<>();
                    userData.add(new Pair<>("uid", user_uid_m));
                    userData.add(new Pair<>("clock_id", clock_id_final));
                    progress_mt.setVisibility(View.VISIBLE);
                    AddToServer ad_serv_mark = new AddToServer();
                    ad_serv_mark.deleteMarkTime(userData);
                }
            });
            builder_delete.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Nothing
                }
            });
            builder_delete.show();
        }
    }
}
