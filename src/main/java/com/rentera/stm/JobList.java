/*
 * Shows one day of jobs, either for one employee or for every employee sorted by start time, with
 * a map of numbered job markers, and runs clock in and clock out with optional location tracking.
 * Job data sits in static nested maps (date, then employee name, then cal_id, then row index, then
 * field map). They are filled first from the local SavedDatesDatabase and then replaced by server
 * results, after which after_info_from_async redraws the current date and name. Navigation
 * handlers (date and name arrows, today, calendar dialog, date picker, intents carrying a user_id)
 * go through jobListOnLoad when the date is in memory and through loadOutsideRangeDay when it is
 * not. Both reach setNameDate, which redraws the header. Because all of this state is static and
 * shared, the flags check_offline, show_last_load and currently_loading decide which banner text
 * appears and whether the map is drawn.
 */
package com.rentera.stm;

import Caldroid.CaldroidFragment;
import Caldroid.CaldroidListener;
import Caldroid.TextDrawable;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import library.AddToServer;
import library.DatabaseHandler;
import library.DatePickerFragment;
import library.GetMonthJobCount;
import library.JSONParserJobList;
import library.JobListFunctions;
import library.SavedDatesDatabase;
import library.UserFunctions;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Nearly all state is static, so the public static methods can redraw the list without an
 * instance; each onCreate rebinds the views and resets the flags those methods read.
 * OnMapReadyCallback delivers the map to onMapReady.
 */
public class JobList extends ControlActivity implements OnMapReadyCallback {

    private static final String TAG = "JobList";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * resume the pending location action.
     */
    private static final int MY_PERMISSIONS_REQUEST_GPS = 62;

    /**
     * The views are static, so the static methods below write to whichever activity instance bound
     * them last in onCreate.
     */
    private static TextView name_view;
    private static TextView date_view;
    private static LinearLayout linear_name;
    private static LinearLayout linear_day;
    private static ImageView prev_date_view;
    private static ImageView next_date_view;
    private static ImageView prev_name_view;
    private static ImageView next_name_view;
    private static TextView jbl_today_view;
    private static TextView jbl_month_view;
    private static TextView no_schedules_view;
    private static ProgressBar progress;
    private static TextView offline_view;
    private static View mapFooter;

    /**
     * Saved instance bundle from the last onCreate; open_caldroid uses it to restore the calendar
     * dialog's state.
     */
    private static Bundle state;

    private static CaldroidFragment dialogCaldroidFragment;
    private static CaldroidListener cal_listener;

    private static JSONParserJobList jsonParser;
    private static View fragmentview;

    public static GoogleMap mMap;
    /**
     * Marker number, counting from 1 in list order, mapped to the fields mapOnGoogle needs:
     * needs_geo, cmp, job_id, cal_id, lat, lng, a single-line address and cust_name.
     */
    private static LinkedHashMap<Integer, HashMap<String, String>> google_map;
    /**
     * "Y" while cached data is on screen; setNameDate then works out how old the last save is and
     * may show "loaded N minutes ago".
     */
    private static String show_last_load;
    /**
     * "Y" from the start of a server load until after_info_from_async; setNameDate keeps the
     * yellow "updating" banner up while it is set.
     */
    private static String currently_loading = "Y";

    private static DatabaseHandler db;
    private static SavedDatesDatabase saveData;
    /**
     * Date string to job count for the month shown in the calendar dialog; cleared by
     * getDayNumbers and read by drawDayNumbers.
     */
    public static LinkedHashMap<String, String> jobs_month_count;
    /**
     * yyyy-MM-dd form of the day onCreate ran; used as "today" for the first load, the calendar
     * counts and the fallback in nothingToShow.
     */
    private static String formatted;

    public static String user_email;
    public static String manager;
    public static String jbl_view;
    private static String user_uid;
    /**
     * The logged-in user's name, taken once by after_info_from_async and then set to null, so only
     * the first finished load forces the list back to this user.
     */
    private static String user_name_first_load;
    private static String main_user_name;
    public static Context context_view;
    /**
     * Shape is date (yyyy-MM-dd), then employee name, then cal_id, then row index, then field map;
     * row 0 holds the job fields read here (title, hours, address lines, cmp, comments, lat, lng
     * and so on).
     */
    public static LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> dates_map;
    /**
     * Copy source the arrows and today button restore dates_map from; usingLocalDatabase seeds it
     * the first time it runs.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> dates_map_dates_saved;
    /**
     * Dates whose jobs are currently in dates_map; reset to a single date when only one day is
     * fetched.
     */
    public static LinkedList<String> dates_loaded;
    /**
     * Dates covered by the full saved range; starts with only today. The arrows, today and
     * calendar selection test it to decide between cached data and a separate fetch.
     */
    public static LinkedList<String> dates_to_save;
    /**
     * Employee name to colour hex; iteration order sets the order the name arrows walk and which
     * name is the fallback.
     */
    public static LinkedHashMap<String, String> all_names;
    public static LinkedHashMap<Integer, HashMap<String, String>> images_map;
    public static LinkedHashMap<Integer, HashMap<String, String>> images_map_today;

    /**
     * List position (0-based) to the full row map of that job; send_sms and openJobFromFCM read
     * it.
     */
    public static LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> employee_day_map;
    /**
     * 1 while data from the local database is shown, 0 after server data. At 1 the map is not
     * drawn and the offline banner stays yellow.
     */
    private static int check_offline;

    public static String date_shown;
    public static String name_shown;
    /**
     * null until a load starts, 0 for a full-range load, 1 for a one-day load; setNameDate only
     * hides the map footer offline once it is non-null.
     */
    public static Integer first_load;
    /**
     * Job count printed in brackets after the date in the header; reset before each navigation and
     * recomputed while a day is built.
     */
    private static Integer no_of_jobs;
    /**
     * "1" when the month-count request succeeded; any other value or null makes drawDayNumbers
     * show the server problem text.
     */
    public static String caldroid_success;

    private static String fcm_user_id;
    private static String fcm_date;
    private static String fcm_cal_id;
    private static String fcm_M_D_J_view;
    /**
     * Array of employee objects with "id" and "name", searched by openFCMdestination to turn a
     * user id into a name.
     */
    public static JSONArray empl;

    /**
     * Key format for every date string in the maps and lists, e.g. a day becomes "yyyy-MM-dd".
     */
    private static final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Header format; the doubled quote gives a literal apostrophe before the two-digit year.
     */
    private static final SimpleDateFormat format2 = new SimpleDateFormat("EEEE, MMM d ''yy");
    /**
     * Timestamp format for clock-in and clock-out records.
     */
    private static final SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Calendar cal;

    public static String request_date_async;
    public static String request_name;
    /**
     * 1 tells the next onResume to skip reloading, because onCreateOptionsMenu or onRestart has
     * already started one.
     */
    private static Integer wasOnCreateInitial;
    /**
     * Becomes 1 in onMapReady; the list builders draw markers only once it is 1 and mMap is set.
     */
    private static Integer map_ready;
    /**
     * Set to 1 when moving the camera throws IllegalStateException; onMapReady then redraws the
     * markers and clears it.
     */
    private static Integer camera_was_not_ready;
    /**
     * 0 means nothing pending. 1 and 2 mean the user was sent to location settings, and onResume
     * then calls clockInGPS. 2 also makes GPS_on_continue skip the database clock-in call and the
     * server send.
     */
    private static Integer return_from_location_enabling;

    public static String allow_clock_in;
    public static String allow_gps;
    public static String allow_mark_time;
    /**
     * "Y" or "N"; compared with equals, so it must be set from the user record before the menu is
     * prepared.
     */
    public static String clocked_in;
    /**
     * "on" when background tracking should run; onPrepareOptionsMenu restarts or stops the tracker
     * service to match.
     */
    public static String gpsOnOff;
    /**
     * Pending location action: "GPS_ONCE" for a one-location clock-in, "GPS_IN" for tracking,
     * "GPS_OUT" for the one-shot send at clock-out.
     */
    public static String gps_request_type;
    public static MenuItem gps_on_button;
    public static MenuItem gps_off_button;
    public static MenuItem clock_in_button;
    public static MenuItem clock_out_button;

    static int check_press;

    /**
     * Pixels per dp; mapOnGoogle multiplies its dp sizes by it.
     */
    static float dp_scale;

    /**
     * Each new instance replaces the shared static parser.
     */
    public JobList() {
        jsonParser = new JSONParserJobList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = savedInstanceState;

        // The user record must hold job_list_view, manager, clocked_in and gpsOnOff, because later
        // code calls equals on them without a null check.
        db = new DatabaseHandler(getApplicationContext());
        HashMap<String,String> user = db.getUserDetails();

        cal = Calendar.getInstance();
        formatted = format1.format(cal.getTime());

        user_uid = user.get("uid");
        user_email = user.get("email");
        Waiter.setLoggedIn(true);
        manager = user.get("manager");
        jbl_view = user.get("job_list_view");
        user_name_first_load = user.get("name");
        main_user_name = user.get("name");

        allow_clock_in = user.get("allow_clock_in");
        allow_gps = user.get("allow_gps");
        allow_mark_time = user.get("allow_mark_time");
        clocked_in = user.get("clocked_in");
        gpsOnOff = user.get("gpsOnOff");
        gps_request_type = user.get("gps_request_type");

        // Statics outlive the activity, so every flag is reset here; otherwise values left by an
        // earlier instance would change this one's first load.
        show_last_load = "N";
        currently_loading = "N";

        first_load = null;

        // Makes the first onResume skip checkLoadJobs, since onCreateOptionsMenu starts the first
        // load itself.
        wasOnCreateInitial = 1;

        map_ready = 0;

        camera_was_not_ready = 0;

        return_from_location_enabling = 0;

        setContentView(R.layout.activity_job_list);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; onCreateOptionsMenu adds it as the job list's footer.
        mapFooter = inflater.inflate(R.layout.map_footer, null);


        name_view = findViewById(R.id.name_view);
        date_view = findViewById(R.id.date_view);
        linear_name = findViewById(R.id.linear_name);
        linear_day = findViewById(R.id.linear_day);
        prev_date_view = findViewById(R.id.prev_date);
        next_date_view = findViewById(R.id.next_date);
        prev_name_view = findViewById(R.id.prev_name);
        next_name_view = findViewById(R.id.next_name);
        jbl_today_view = findViewById(R.id.jbl_today);
        jbl_month_view = findViewById(R.id.jbl_month);
        progress = findViewById(R.id.cover_progress);
        no_schedules_view = findViewById(R.id.no_schedules);
        fragmentview = findViewById(R.id.listFragment);
        offline_view = findViewById(R.id.offline);

        // Everything starts hidden and is shown by jobListByName, jobListByTime, no_scheduled_jobs
        // or nothingToShow once there is something to display.
        offline_view.setVisibility(View.INVISIBLE);
        name_view.setVisibility(View.INVISIBLE);
        date_view.setVisibility(View.INVISIBLE);
        no_schedules_view.setVisibility(View.INVISIBLE);
        fragmentview.setVisibility(View.INVISIBLE);
        prev_date_view.setVisibility(View.INVISIBLE);
        next_date_view.setVisibility(View.INVISIBLE);
        prev_name_view.setVisibility(View.INVISIBLE);
        next_name_view.setVisibility(View.INVISIBLE);
        jbl_month_view.setVisibility(View.INVISIBLE);
        // Same colour setNameDate uses behind the header when today is shown.
        jbl_today_view.setTextColor(Color.parseColor("#FFDB58"));

        // The time view lists every employee together, so the name bar with its arrows is removed.
        if(jbl_view.equals("jbl_time")){
            LinearLayout linear_name = findViewById(R.id.linear_name);
            linear_name.setVisibility(View.GONE);
        }

        dp_scale = this.getResources().getDisplayMetrics().density;

        // Steps back one day from the shown date, keeping the same name.
        prev_date_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // date_shown must be in yyyy-MM-dd form; a ParseException is only printed and
                    // nothing changes.
                    cal.setTime(format1.parse(date_shown));
                    cal.add(Calendar.DATE, -1);
                    String day_key = format1.format(cal.getTime());
                    no_of_jobs = 0;
                    // Dates inside the saved range are redrawn from a fresh top-level copy of the
                    // saved map with show_last_load set, so the header states how old the data is.
                    // Other dates go through loadOutsideRangeDay.
                    if(JobList.dates_to_save.contains(day_key)){
                        dates_map = pass_by_value(dates_map_dates_saved);
                        images_map = images_map_today;
                        JobList.show_last_load = "Y";
                        jobListOnLoad(day_key, name_shown);
                    } else {
                        loadOutsideRangeDay(day_key, name_shown);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same as the previous-day handler, one day forward.
        next_date_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    cal.setTime(format1.parse(date_shown));
                    cal.add(Calendar.DATE, 1);
                    String day_key = format1.format(cal.getTime());
                    no_of_jobs = 0;
                    if(JobList.dates_to_save.contains(day_key)){
                        dates_map = pass_by_value(dates_map_dates_saved);
                        images_map = images_map_today;
                        JobList.show_last_load = "Y";
                        jobListOnLoad(day_key, name_shown);
                    } else {
                        loadOutsideRangeDay(day_key, name_shown);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Walks all_names in order, remembering the key before the current one, and loads that
        // name for the same date. On the first name previous_name is still null, so nothing
        // happens.
        prev_name_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String previous_name = null;
                for (Map.Entry<String, String> entry : all_names.entrySet()) {
                    String name_res = entry.getKey();
                    if(name_res.equals(name_shown)){
                        if (previous_name != null) {
                            jobListOnLoad(date_shown, previous_name);
                        }
                        break;
                    } else {
                        previous_name = name_res;
                    }
                }
            }
        });

        // Sets a flag at the current name and loads the next key seen after it. On the last name
        // the loop ends without loading.
        next_name_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Boolean name_next = false;
                for (Map.Entry<String, String> entry : all_names.entrySet()) {
                    String name_res = entry.getKey();
                    if(name_res.equals(name_shown)){
                        name_next = true;
                    } else {
                        if(name_next.equals(true)) {
                            jobListOnLoad(date_shown, name_res);
                            break;
                        }
                    }
                }
            }
        });

        // Jumps to the device's current date, using cached data when it is in the saved range.
        jbl_today_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal2 = Calendar.getInstance();
                String day_key = format1.format(cal2.getTime());
                no_of_jobs = 0;
                if(JobList.dates_to_save.contains(day_key)){
                    dates_map = pass_by_value(dates_map_dates_saved);
                    images_map = images_map_today;
                    JobList.show_last_load = "Y";
                    jobListOnLoad(day_key, name_shown);
                } else {
                    loadOutsideRangeDay(day_key, name_shown);
                }
            }
        });

        // Listener for the month calendar dialog; a chosen date is loaded the same way as the
        // arrows, and each month change asks the server for per-day job counts.
        cal_listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {

                String day_key = format1.format(date);
                if(JobList.dates_to_save.contains(day_key)){
                    dates_map = pass_by_value(dates_map_dates_saved);
                    images_map = images_map_today;
                    JobList.show_last_load = "Y";
                    jobListOnLoad(day_key, name_shown);
                } else {
                    loadOutsideRangeDay(day_key, name_shown);
                }
                // Dismissed after the load has been started, so the list shows the new date under
                // the closing dialog.
                dialogCaldroidFragment.dismiss();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // The month is zero-padded and the day fixed at 05 to make a date inside that
                // month for the count request, e.g. month 3 becomes "<year>-03-05".
                String mon = String.valueOf(month), date;
                if(month < 10) {
                    mon = '0' + String.valueOf(month);
                }
                date = String.valueOf(year) + '-'  + mon + '-' + "05";

                getDayNumbers(date);
            }

            @Override
            public void onLongClickDate(Date date, View view) {

            }

            @Override
            public void onCaldroidViewCreated() {
                dialogCaldroidFragment.getLeftArrowButton();
            }

        };

        jbl_month_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open_caldroid();
            }
        });

        // Only today is in the saved range and in the loaded dates at start; refreshData and
        // loadOutsideRangeDay change dates_loaded later.
        dates_to_save = new LinkedList<>();
        String date_today = format1.format(cal.getTime());
        dates_to_save.add(date_today);

        dates_loaded = new LinkedList<>();
        dates_loaded.add(date_today);



        // Stored statically so the static methods can reach system services and start activities.
        context_view = this;


        Toolbar toolbar = findViewById(R.id.toolbar_main);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_launcher);
        }

        // The map arrives later in onMapReady; until then the list builders skip drawing markers.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.f_map);
        mapFragment.getMapAsync(this);

        saveData = new SavedDatesDatabase(context_view);

    }

    @Override
    public void onRestart() {
        super.onRestart();
        if(dates_map == null || date_shown == null || name_shown == null){
            recreate();
        } else {
            checkLoadJobs();
            wasOnCreateInitial = 1;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells GPStracker whether this screen is between onStart and onStop.
        GPStracker.JobList_running = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        GPStracker.JobList_running = 1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        MenuItem go_to_sm = menu.findItem(R.id.go_to_webView);
        MenuItem go_to_call = menu.findItem(R.id.action_phone_menu);
        MenuItem go_to_sms = menu.findItem(R.id.action_sms);
        MenuItem jbl_default = menu.findItem(R.id.JB_job_list_all_default_button);
        MenuItem jbl_time = menu.findItem(R.id.JB_job_list_all_time_button);

        gps_on_button = menu.findItem(R.id.action_gps_on_button);
        gps_off_button = menu.findItem(R.id.action_gps_off_button);
        clock_in_button = menu.findItem(R.id.action_clock_in);
        clock_out_button = menu.findItem(R.id.action_clock_out);

        String gpsServiceRunning = "N";

        // Without fine location permission a running tracker service is stopped, and
        // gpsServiceRunning stays "N".
        if(just_Location_permission()) {
            if (isMyServiceRunning(GPStracker.class)) {
                gpsServiceRunning = "Y";
            }
        } else {
            if (isMyServiceRunning(GPStracker.class)) {
                stopService(new Intent(getApplicationContext(), GPStracker.class));
            }
        }

        // Clocked in with tracking on but no service running: the service is restarted when
        // location is on and allowed. Otherwise the user is sent to settings (flag 2, so onResume
        // reopens clockInGPS) or clocked out on Cancel. When the service is already running the
        // buttons are left as they are.
        if(clocked_in.equals("Y")){

            if(gpsOnOff.equals("on")){
                if(gpsServiceRunning.equals("N")){
                    if (isLocationServiceEnabled() && just_Location_permission()) {
                        startService(new Intent(getApplicationContext(), GPStracker.class));
                        gps_on_button.setVisible(true);
                        gps_off_button.setVisible(false);
                        clock_in_button.setVisible(false);
                        clock_out_button.setVisible(true);
                    } else {
                        gps_off_button.setVisible(false);
                        gps_on_button.setVisible(false);
                        clock_in_button.setVisible(true);
                        clock_out_button.setVisible(false);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle("Location service is disabled for WorkPlanner app.");
                        alertDialogBuilder.setMessage("Can not clock in and send Location. You need to enable Location service for WorkPlanner app in your phone settings.");
                        alertDialogBuilder.setPositiveButton("Go to Settings",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return_from_location_enabling = 2;
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context_view.startActivity(intent);
                            }
                        });
                        alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clockOut();

                            }
                        });
                        alertDialogBuilder.show();
                    }
                }
            } else {

                // Clocked in without tracking: any running tracker is stopped and the "GPS off"
                // and clock-out buttons are shown.
                if(gpsServiceRunning.equals("Y")){
                    stopService(new Intent(getApplicationContext(), GPStracker.class));
                }

                gps_on_button.setVisible(false);
                gps_off_button.setVisible(true);
                clock_in_button.setVisible(false);
                clock_out_button.setVisible(true);

            }

        } else {

            // Clocked out: no tracker should run, and only the clock-in button is visible.
            if(gpsServiceRunning.equals("Y")) {
                stopService(new Intent(getApplicationContext(), GPStracker.class));
            }
            gps_off_button.setVisible(false);
            gps_on_button.setVisible(false);
            clock_in_button.setVisible(true);
            clock_out_button.setVisible(false);
        }

        // Managers get the web view, SMS and call items; in the time view the two view-switch
        // items get swapped titles so the current view is marked.
        if(manager.equals("Y")){

            go_to_sm.setVisible(true);
            go_to_sms.setVisible(true);
            go_to_call.setVisible(true);

            if(jbl_view.equals("jbl_time")) {

                jbl_default.setTitle(R.string.view_jbl_default);
                jbl_time.setTitle(R.string.view_current_jbl_sort_by_time);
            }

        } else {
            go_to_sm.setVisible(false);
            go_to_sms.setVisible(false);
            go_to_call.setVisible(false);
            jbl_default.setVisible(false);
            jbl_time.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        setTitle("");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.job_list, menu);

        // ListContent.list_jobs must already exist when the menu is created; the footer holding
        // the map goes under the job rows.
        ListContent.list_jobs.addFooterView(mapFooter);
        
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        show_last_load = "N";


        if (networkInfo != null && networkInfo.isConnected()) {

            SavedDatesDatabase saveData = new SavedDatesDatabase(context_view);

            // Calls the four SavedDatesDatabase row-count methods for this user before checking
            // whether to reload.
            saveData.getCommRowCount(user_uid);
            saveData.getUpdateRowCount(user_uid);
            saveData.get_clock_in_clock_out_row_count(user_uid);
            saveData.get_gps_estimate_row_count(user_uid);

            checkLoadJobs();
            
        } else {

            // Offline: a yellow banner names the last save time, and the list is built from the
            // local database only.
            String lastSavedTime = saveData.getLastSavedTime();
            offline_view.setBackgroundColor(Color.YELLOW);
            offline_view.setVisibility(View.VISIBLE);
            offline_view.setText("NO DATA SERVICE. You are viewing jobs that were downloaded on "+ lastSavedTime);
            usingLocalDatabase();
 
        }
        return true;
    }

    /**
     * Reloads from the server when the last save is more than 180 minutes old. Otherwise it shows
     * the saved copy for today, preferring the shown name, then the logged-in user, then the first
     * resource name.
     */
    private void checkLoadJobs(){

        DateFormat lastSavedTimeFormat = new SimpleDateFormat("EEEE, MMM d ''yy, HH:mm");

        try {

            // The saved time must match "EEEE, MMM d ''yy, HH:mm"; a missing or unparsable value
            // lands in the catch and forces a server load.
            Date lastSavedTime = lastSavedTimeFormat.parse(saveData.getLastSavedTime());

            Calendar three_hours_ago = Calendar.getInstance();
            three_hours_ago.add(Calendar.MINUTE, -180);

            Date second_date = three_hours_ago.getTime();

            // Example: saved at 09:00 and now 12:30 gives a cut-off of 09:30, which is after
            // 09:00, so loadInitial runs; at 11:30 the cut-off is 08:30 and the cache is used.
            if(second_date.after(lastSavedTime)) {
                loadInitial();
            } else {

                show_last_load = "Y";
                dates_map = pass_by_value(dates_map_dates_saved);
                images_map = images_map_today;
                all_names = saveData.getResources();

                // No employees stored means nothing can be listed, so only the empty-day state is
                // shown.
                if(all_names.isEmpty()) {

                    nothingToShow(formatted);

                } else if (dates_map.isEmpty()) {

                    loadInitial();

                } else {

                    String rq_name;

                    if(name_shown != null){
                        rq_name = name_shown;
                        request_name = rq_name;
                    } else if (main_user_name != null) {
                        rq_name = main_user_name;
                        request_name = rq_name;
                    } else {
                        // Last resort is the first name in all_names; request_name is left
                        // unchanged on this path.
                        rq_name = all_names.keySet().iterator().next();
                    }

                    jobListOnLoad(formatted, rq_name);

                }
            }

        } catch (Exception e) {

            // Any failure while reading the cache falls back to a fresh server load.
            loadInitial();
        }

    }

    /**
     * Shows local data straight away under an "updating" banner, then asks the server for the
     * jobs. usingLocalDatabase sets check_offline to 1, so no markers are drawn until the server
     * data arrives.
     */
    private void loadInitial() {

        offline_view.setBackgroundColor(Color.YELLOW);
        offline_view.setVisibility(View.VISIBLE);
        String lastSavedTime = saveData.getLastSavedTime();
        offline_view.setText("updating, last load: "+ lastSavedTime);

        usingLocalDatabase();

        // Marks a full-range load, as opposed to the one-day load refreshData and
        // loadOutsideRangeDay start with first_load 1.
        first_load = 0;

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<>("uid", user_uid));
        params.add(new Pair<>("date", formatted));

        // "date" is the day onCreate ran, while "curr_date" is the device date at request time;
        // the two differ only after midnight.
        String curr_date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

        params.add(new Pair<>("curr_date", curr_date));

        // Stays "Y" until after_info_from_async, so setNameDate keeps the updating banner visible
        // meanwhile.
        currently_loading = "Y";

        JSONParserJobList.getJSONforJobList("https://www.app-host.example/mobile/get_mob_jobs_events_one_day.php",
                params);


    }

    @Override
    public void onMapReady(GoogleMap map){
        mMap = map;
        map_ready = 1;
        if(camera_was_not_ready == 1){
            mapOnGoogle();
            camera_was_not_ready = 0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){
            case R.id.action_clock_out:
                clock_in_out();
                return true;
            case R.id.action_clock_in:
                clock_in_out();
                return true;
            case R.id.action_logout:
                UserFunctions logout = new UserFunctions();
                logout.logoutUser(context_view);
                return true;
            case R.id.action_refresh:
                refreshData();
                return true;
            case R.id.action_phone_menu:
                call_employee();
                return true;
            case R.id.action_sms:
                send_sms();
                return true;
            case R.id.go_to_date_menu:
                showDatePickerDialog(null);
                return true;
            case R.id.go_to_webView:
                Intent webView = new Intent(context_view, WebViewSM.class);
                startActivity(webView);
                return true;
            case R.id.JB_job_list_all_default_button:
                // Switching views stores the choice, then finishes and restarts with the same
                // intent so onCreate reads the new job_list_view.
                db.setJobListView("default");
                finish();
                startActivity(getIntent());
                return true;
            case R.id.JB_job_list_all_time_button:
                db.setJobListView("jbl_time");
                finish();
                startActivity(getIntent());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Offers the actions that fit the current clock state. The Cancel entries have no case, so
     * choosing them only closes the dialog.
     */
    public void clock_in_out(){

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        if(clocked_in.equals("Y")) {
            alertDialogBuilder.setTitle("Currently Clocked IN and Working");
            final CharSequence[] options_clock = {"Clock OUT", "Mark work time", "Cancel"};
            alertDialogBuilder.setItems(options_clock, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item_clicked) {
                    // Positions: 0 clock out, 1 mark work time, 2 cancel.
                    switch (item_clicked) {
                        case 0:
                            clockOut();
                            break;
                        case 1:
                            Intent clockMarkTimeIntent = new Intent(context_view, MarkTime.class);
                            startActivity(clockMarkTimeIntent);
                            break;
                    }
                }
            });
        } else {
            alertDialogBuilder.setTitle("Currently Clocked OUT");
            final CharSequence[] options_clock = {"Clock IN", "Send Clock IN location only", "Clock IN with GPS tracking", "Mark work time", "Cancel"};
            alertDialogBuilder.setItems(options_clock, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item_clicked) {
                    // Positions: 0 plain clock-in, 1 one location sent at clock-in, 2 clock-in
                    // with background tracking, 3 mark work time, 4 cancel.
                    switch (item_clicked){
                        case 0:
                            clockInRegular();
                            break;
                        case 1:
                            clockInOneLocation();
                            break;
                        case 2:
                            clockInGPS();
                            break;
                        case 3:
                            Intent clockMarkTimeIntent = new Intent(context_view, MarkTime.class);
                            startActivity(clockMarkTimeIntent);
                            break;
                    }
                }
            });
        }

        alertDialogBuilder.show();
    }

    public void clockInOneLocation(){
        // The request type is set before the permission check so onRequestPermissionsResult can
        // resume the same action after the user answers.
        gps_request_type = "GPS_ONCE";
        check_GPS_permission();
    }

    public void clockInGPS(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Location Use In Background.");
        alertDialogBuilder.setMessage("If you Clock IN with GPS tracking, WorkPlanner app collects location data to enable your managers to see your location even when the app is closed or not in use. Background location tracking will be disabled after you Clock OUT.");
        alertDialogBuilder.setPositiveButton("Continue",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                gps_request_type = "GPS_IN";
                check_GPS_permission();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Clocks in with location once location services are on and permission is granted. It starts
     * the tracker, saves the clock-in locally and in the user record, and sends it to the server
     * when online. Otherwise it sends the user to location settings, and onResume reopens
     * clockInGPS afterwards.
     */
    public void GPS_on_continue(){

        if(isLocationServiceEnabled() && just_Location_permission()) {

            startService(new Intent(getApplicationContext(), GPStracker.class));
            clock_in_button.setVisible(false);
            clock_out_button.setVisible(true);

            // Starts as "G" for tracking and becomes "CL" below for a one-location clock-in; the
            // local record is saved with "G" in both cases.
            String clock_in_type = "G";
            Calendar cal = Calendar.getInstance();
            String clock_in = format3.format(cal.getTime());

            SavedDatesDatabase saveData = new SavedDatesDatabase(getApplicationContext());
            saveData.save_clock_in_clock_out_time("clock_in", clock_in, "0000-00-00 00:00:00", "G");

            clocked_in = "Y";

            Date date_loc = new Date();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String now_date = simpleDateFormat.format(date_loc);

            // One-location clock-in leaves tracking off and shows the "GPS off" button; the
            // tracker service was still started above.
            if("GPS_ONCE".equals(gps_request_type)){
                db.db_clock_in_GPS_once(now_date);
                gps_on_button.setVisible(false);
                gps_off_button.setVisible(true);
                gpsOnOff = "off";
                clock_in_type = "CL";
            } else {
                // When returning from settings (flag 2) the database clock-in call is skipped, and
                // the branch below also skips the server send; the flag is cleared afterwards.
                if(return_from_location_enabling != 2){
                    db.db_clock_in_GPS(now_date);
                }
                gpsOnOff = "on";
                gps_off_button.setVisible(false);
                gps_on_button.setVisible(true);
            }

            if(return_from_location_enabling == 2){

                return_from_location_enabling = 0;

            } else {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {

                    List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                    params.add(new Pair<>("type", "clock_in"));
                    params.add(new Pair<>("clock_in", clock_in));
                    params.add(new Pair<>("clock_out", "0000-00-00 00:00:00"));
                    params.add(new Pair<>("gps_type", clock_in_type));
                    params.add(new Pair<>("uid", user_uid));

                    AddToServer add_time = new AddToServer();
                    add_time.add_clock_in_out(params);
                }
            }

        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Location service is disabled for WorkPlanner app.");
            alertDialogBuilder.setMessage("Can not clock in and send Location. You need to enable Location service for WorkPlanner app in your phone settings.");
            // Keeps an existing 2 instead of lowering it to 1, so the skip rules above still apply
            // when the user comes back.
            alertDialogBuilder.setPositiveButton("Go to Settings",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(return_from_location_enabling != 2){
                        return_from_location_enabling = 1;
                    }
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context_view.startActivity(intent);
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling drops any pending return, so onResume will not reopen the
                    // tracking dialog.
                    return_from_location_enabling = 0;
                }
            });
            alertDialogBuilder.show();
        }

    }

    /**
     * Clocks in without location: buttons first, then the local record with type "R", the server
     * send when online, and finally the user record and clocked_in.
     */
    public void clockInRegular(){

        gps_off_button.setVisible(true);
        gps_on_button.setVisible(false);
        clock_in_button.setVisible(false);
        clock_out_button.setVisible(true);

        String clock_in_type = "R";
        Calendar cal = Calendar.getInstance();
        String clock_in = format3.format(cal.getTime());
        SavedDatesDatabase saveData = new SavedDatesDatabase(getApplicationContext());
        // The local save happens whether or not there is a network, so the record exists even when
        // the server send is skipped.
        saveData.save_clock_in_clock_out_time("clock_in", clock_in, "0000-00-00 00:00:00", "R");

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<>("type", "clock_in"));
            params.add(new Pair<>("clock_in", clock_in));
            params.add(new Pair<>("clock_out", "0000-00-00 00:00:00"));
            params.add(new Pair<>("gps_type", clock_in_type));
            params.add(new Pair<>("uid", user_uid));

            AddToServer add_time = new AddToServer();
            add_time.add_clock_in_out(params);

        }

        Date date_loc = new Date();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now_date = simpleDateFormat.format(date_loc);

        db.db_clock_in(now_date);
        clocked_in = "Y";
    }

    /**
     * Ends a shift. After a one-location clock-in it switches to "GPS_OUT" and goes through the
     * permission check, which starts the tracker again; in every other case the tracker is
     * stopped.
     */
    public void clockOut(){

        if("GPS_ONCE".equals(gps_request_type)){
            gps_request_type = "GPS_OUT";
            check_GPS_permission();
        } else {
            stopService(new Intent(getApplicationContext(), GPStracker.class));
        }


        gps_off_button.setVisible(false);
        gps_on_button.setVisible(false);
        clock_in_button.setVisible(true);
        clock_out_button.setVisible(false);

        Calendar cal = Calendar.getInstance();
        String clock_out = format3.format(cal.getTime());

        SavedDatesDatabase saveData = new SavedDatesDatabase(getApplicationContext());
        // Saved with clock-in set to the zero timestamp and type "R", the reverse of the clock-in
        // record.
        saveData.save_clock_in_clock_out_time("clock_out", "0000-00-00 00:00:00", clock_out, "R");

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<>("type", "clock_out"));
            params.add(new Pair<>("clock_in", "0000-00-00 00:00:00"));
            params.add(new Pair<>("clock_out", clock_out));
            params.add(new Pair<>("uid", user_uid));

            AddToServer add_time = new AddToServer();
            add_time.add_clock_in_out(params);
        }

        db.db_clock_out();
        // gpsOnOff goes back to "off" so onPrepareOptionsMenu does not restart tracking for a
        // clocked-out user.
        clocked_in = "N";
        gpsOnOff = "off";
    }

    /**
     * Called only on the "GPS_OUT" path, after permission is confirmed.
     */
    public void clock_out_GPS_once(){
        startService(new Intent(getApplicationContext(), GPStracker.class));
    }

    /**
     * Compares class names of the services ActivityManager reports as running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when either the GPS or the network provider is enabled; a provider that throws counts
     * as disabled.
     */
    public boolean isLocationServiceEnabled() {

        LocationManager lm = (LocationManager)context_view.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}
        catch(Exception ex) {}
        try {network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}
        catch(Exception ex) {}

        if(gps_enabled || network_enabled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks fine location only; coarse location alone counts as not granted.
     */
    private Boolean just_Location_permission(){

            Boolean has_permission = false;

            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                has_permission = true;
            }

        return has_permission;
    }

    /**
     * Without permission the action waits for onRequestPermissionsResult; with it, "GPS_OUT" sends
     * the clock-out location and every other type continues the clock-in.
     */
    private void check_GPS_permission() {
        // Check if we have Location permission
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_GPS);
        } else {
            if("GPS_OUT".equals(gps_request_type)) {
                clock_out_GPS_once();
            } else {
                GPS_on_continue();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_GPS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if ("GPS_OUT".equals(gps_request_type)) {
                        clock_out_GPS_once();
                    } else {
                        GPS_on_continue();
                    }
                } else {
                    // A denied clock-in offers the settings page with flag 2, so onResume reopens
                    // clockInGPS. A denied "GPS_OUT" does nothing more, since clockOut has already
                    // finished the clock-out.
                    if("GPS_ONCE".equals(gps_request_type) || "GPS_IN".equals(gps_request_type)) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle("Location service is disabled for WorkPlanner app.");
                        alertDialogBuilder.setMessage("Can not clock in and send Location. You need to enable Location service for WorkPlanner app in your phone settings.");
                        alertDialogBuilder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return_from_location_enabling = 2;
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context_view.startActivity(intent);
                            }
                        });
                        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialogBuilder.show();
                    }
                }
        }
    }

    @Override
    protected void onNewIntent(Intent intent){

        if(intent.getStringExtra("user_id") != null) {

            fcm_user_id = intent.getStringExtra("user_id");
            fcm_date = intent.getStringExtra("date");
            fcm_cal_id = intent.getStringExtra("cal_id");
            fcm_M_D_J_view = intent.getStringExtra("M_D_J_view");

            intent.removeExtra("user_id");

            openFCMdestination();

        }
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {

        if(wasOnCreateInitial == 1){
            wasOnCreateInitial = 0;
        } else {
            // reload jobs, depending on when they were last saved
            checkLoadJobs();
        }

        // Both pending values reopen the tracking dialog after the user comes back from location
        // settings, then clear the flag.
        if(return_from_location_enabling == 1){
            clockInGPS();
            return_from_location_enabling = 0;
        } else if(return_from_location_enabling == 2){
            clockInGPS();
            return_from_location_enabling = 0;
        }
        super.onResume();
        check_press = 0;
    }

    /**
     * Reloads from the server when online. If the shown date is in the saved range it fetches the
     * full list from today; otherwise it fetches just the shown day. Offline, it reloads from the
     * local database once per offline stretch.
     */
    public static void refreshData() {

        show_last_load = "N";

        offline_view.setBackgroundColor(Color.YELLOW);
        offline_view.setVisibility(View.VISIBLE);
        String lastSavedTime = saveData.getLastSavedTime();
        offline_view.setText("updating, last load: "+ lastSavedTime);
        
        ConnectivityManager connMgr = (ConnectivityManager) context_view.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();


        if (networkInfo != null && networkInfo.isConnected()) {
            String date = JobList.date_shown;
            check_offline = 0;
            JobListFunctions jobList = new JobListFunctions();
            Calendar cal2 = Calendar.getInstance();
            String day_key = format1.format(cal2.getTime());

            // day_key is the device's current date, not the shown one; the full-range request
            // starts from today.
            if(dates_to_save.contains(date)){

                first_load = 0;

                SavedDatesDatabase saveData = new SavedDatesDatabase(context_view);
                saveData.getCommRowCount(user_uid);
                saveData.getUpdateRowCount(user_uid);
                saveData.get_clock_in_clock_out_row_count(user_uid);
                saveData.get_gps_estimate_row_count(user_uid);

                currently_loading = "Y";
                jobList.getJobList(user_uid, day_key);

            } else {

                first_load = 1;

                // The one-day fetch only runs when dates_loaded exists; that list is first reset
                // to the shown date so after_info_from_async can find it.
                if(dates_loaded!= null){
                    dates_loaded.clear();
                    dates_loaded.add(date);


                SavedDatesDatabase saveData = new SavedDatesDatabase(context_view);
                saveData.getCommRowCount(user_uid);
                saveData.getUpdateRowCount(user_uid);
                saveData.get_clock_in_clock_out_row_count(user_uid);
                saveData.get_gps_estimate_row_count(user_uid);

                jobList.getJobListOneDay(user_uid, date);
                    }
                else{
                    Log.e(TAG, "nothing was saved");
                    }

            }
        } else {

            // Offline the loaded dates become the saved range, and the local data is read only
            // while check_offline is still 0.
            dates_loaded = new LinkedList<>(dates_to_save);

            if(check_offline == 0){
                dates_loaded = new LinkedList<>(dates_to_save);
                check_offline = 1;
                all_names = saveData.getResources();
                dates_map = saveData.getDataDetails();
            }
        }
    }


    /**
     * Shows a date that is not in memory. The header updates at once and the list is hidden.
     * Online, a date in the saved range reloads the full range from today with local data shown
     * meanwhile, and any other date is fetched alone behind the spinner. Offline, it draws from
     * the local database.
     */
    public static void loadOutsideRangeDay(String request_date, String name){


        setNameDate(request_date, name);
        fragmentview.setVisibility(View.INVISIBLE);
        no_schedules_view.setVisibility(View.INVISIBLE);

        ConnectivityManager connMgr = (ConnectivityManager) context_view.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();


        if (networkInfo != null && networkInfo.isConnected()) {
            // Only the requested date counts as loaded, so after_info_from_async redraws that date
            // once the server answers.
            dates_loaded.clear();
            dates_loaded.add(request_date);
            check_offline = 0;
            JobListFunctions jobList = new JobListFunctions();
            Calendar cal2 = Calendar.getInstance();
            String day_key = format1.format(cal2.getTime());

            if(dates_to_save.contains(request_date)){

                first_load = 0;

                Waiter.time_reset();

                String lastSavedTime = saveData.getLastSavedTime();
                offline_view.setText("... Last load: "+ lastSavedTime);

                usingLocalDatabase();

                currently_loading = "Y";
                // As in refreshData, day_key is today, so the full saved range is requested.
                jobList.getJobList(user_uid, day_key);

            } else {

                progress.setVisibility(View.VISIBLE);

                first_load = 1;
                jobList.getJobListOneDay(user_uid, request_date);

            }
        } else {

            // The first offline call loads names and jobs from the local database; later calls
            // reuse them until check_offline returns to 0.
            if(check_offline == 0){
                dates_loaded = new LinkedList<>(dates_to_save);
                check_offline = 1;
                all_names = saveData.getResources();
                dates_map = saveData.getDataDetails();
            }

            String lastSavedTime = saveData.getLastSavedTime();

            offline_view.setText("NO DATA SERVICE. You are viewing jobs that were downloaded on "+ lastSavedTime);
            jobListOnLoad(request_date, name);
        }
    }


    /**
     * Looks the date up in dates_map and hands that day to jobListNewDate. The empty state is
     * drawn once at the first non-matching date and replaced if a later key matches, so a date
     * absent from the map ends in "no jobs".
     */
    public static void jobListOnLoad(String request_date, String name) {
        // Cleared first so send_sms and openJobFromFCM never see the previous day's jobs when this
        // day is empty.
        employee_day_map = new LinkedHashMap<>();

        if (dates_map == null) {
            no_scheduled_jobs(request_date, name);
        } else {
            if (!dates_map.isEmpty()) {
                Integer check = 1;
                for (Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> new_date : dates_map.entrySet()) {

                    String new_date_name = new_date.getKey();
                    LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> new_date_map = new_date.getValue();

                    if(new_date_name.equals(request_date)){
                        jobListNewDate(new_date_name, name, new_date_map);
                        break;
                    } else {
                        if(check.equals(1)) {
                            no_of_jobs = 0;
                            no_scheduled_jobs(request_date, name);
                            check = 2;
                        }
                    }
                }
            } else {
                no_of_jobs = 0;
                no_scheduled_jobs(request_date, name);
            }
        }
    }


    /**
     * In the default view it counts the jobs of every employee that day for the header, then
     * builds the list for the requested name. A name with no jobs that day ends in the empty
     * state. The time view builds one list for everyone.
     */
    public static void jobListNewDate(String date, String name, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> display) {
        no_of_jobs = 0;

        if(!jbl_view.equals("jbl_time")) {
            // Example: Ann with 3 jobs and Bob with 2 give a header count of 5 even while only
            // Ann's list is shown.
            for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> check_jobs : display.entrySet()) {

                LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> new_date_map = check_jobs.getValue();
                no_of_jobs = no_of_jobs + new_date_map.size();

            }

            Integer check = 0;
            for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> new_date_name : display.entrySet()) {

                String new_name_found = new_date_name.getKey();
                LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> new_date_map_one_name = new_date_name.getValue();

                if (new_name_found.equals(name)) {
                    jobListByName(date, new_name_found, new_date_map_one_name);
                    break;
                } else {
                    // Same pattern as jobListOnLoad: the empty state is drawn once and replaced if
                    // the name turns up later in the loop.
                    if (check == 0) {
                        progress.setVisibility(View.INVISIBLE);
                        jbl_month_view.setVisibility(View.VISIBLE);
                        date_view.setVisibility(View.VISIBLE);
                        name_view.setVisibility(View.VISIBLE);
                        no_scheduled_jobs(date, name);
                        check = 1;
                    }
                }
            }
        } else {
            jobListByTime(date, name, display);
        }
    }

    /**
     * Turns one employee's jobs into list rows with a multi-line address and a status code,
     * records each job's rows by position, collects marker data when online, then shows the list
     * and draws the map.
     */
    public static void jobListByName(String date, String request_name, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> display) {

        LinkedList<HashMap<Integer, HashMap<String, String>>> new_list = new LinkedList<>();

        // Marker numbers start at 1 and go up by one per job, so marker N is the N-th list row.
        Integer map_count = 1;
        google_map = new LinkedHashMap<>();
        employee_day_map = new LinkedHashMap<>();

        Integer list_position = 0;
        for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> new_date_one_name : display.entrySet()) {


            HashMap<Integer, HashMap<String, String>> map_data_cal = new HashMap<>();
            HashMap<String, String> map_info_cal = new HashMap<>();
            HashMap<String, String> map_info_cal_helper = new HashMap<>();

            Integer cal_id = new_date_one_name.getKey();
            HashMap<Integer, HashMap<String, String>> data_set = new_date_one_name.getValue();

            // Each job must have row 0, which holds the fields read here.
            HashMap<String, String> data = data_set.get(0);

            String address1 = data.get("address1");
            String address2 = data.get("address2");
            String address3 = data.get("address3");

            if (address2 != null && !address2.isEmpty()) {
                address1 = address1 + "\r\n" + address2;
            }

            if (address3 != null && !address3.isEmpty()) {
                address1 = address1 + "\r\n" + address3;
            }

            String city = data.get("city");
            String state = data.get("state");
            String zip = data.get("zip");

            address1 = address1 + "\r\n" + city + " " + state + " " + zip;

            // "1" becomes "wo" when a customer or job comment exists and "wr" when a calendar
            // comment exists, the latter winning. Other values except "2" become "fo" or "fr" the
            // same way. Example: cmp "0" with job_com "x" and empty cal_com gives "fo".
            String completed = data.get("cmp");
            if (completed.equals("1")) {

                String cust_com = data.get("cust_com");
                String job_com = data.get("job_com");
                String cal_com = data.get("cal_com");

                if (cust_com != null && !cust_com.isEmpty()) {
                    completed = "wo";
                } else if (job_com != null && !job_com.isEmpty()) {
                    completed = "wo";
                }

                if (cal_com != null && !cal_com.isEmpty()) {
                    completed = "wr";
                }

            } else if (!completed.equals("2")) {

                String cust_com = data.get("cust_com");
                String job_com = data.get("job_com");
                String cal_com = data.get("cal_com");

                if (cust_com != null && !cust_com.isEmpty()) {
                    completed = "fo";
                } else if (job_com != null && !job_com.isEmpty()) {
                    completed = "fo";
                }

                if (cal_com != null && !cal_com.isEmpty()) {
                    completed = "fr";
                }
            }

            String photo = data.get("image");

            map_info_cal.put("start", data.get("hours"));
            map_info_cal.put("employee", request_name);
            map_info_cal.put("jbl_view", jbl_view);
            map_info_cal.put("date", date);
            map_info_cal.put("name", data.get("title"));
            map_info_cal.put("address", address1);
            map_info_cal.put("cmp", completed);
            map_info_cal.put("cal_type", data.get("cal_type"));
            map_info_cal.put("notes_id", data.get("notes_id"));
            map_info_cal.put("photo", photo);

            map_data_cal.put(cal_id, map_info_cal);
            new_list.add(map_data_cal);

            // Positions match list row order, so a row's position is its key here.
            employee_day_map.put(list_position, data_set);
            list_position++;

            // Offline the helper stays empty but is still added, keeping marker numbers in line
            // with list rows; mapOnGoogle is not called while offline.
            if (check_offline == 0) {

                // The map's search address starts again from the first line; address1 holds the
                // list's lines by now.
                address1 = data.get("address1");

                if (address2 != null && !address2.isEmpty()) {
                    address1 = address1 + " " + address2;
                }

                if (address3 != null && !address3.isEmpty()) {
                    address1 = address1 + " " + address3;
                }

                address1 = address1 + " " + city + " " + state + " " + zip;

                map_info_cal_helper.put("needs_geo", data.get("needs_geo"));
                map_info_cal_helper.put("cmp", data.get("cmp"));
                map_info_cal_helper.put("job_id", data.get("job_id"));
                map_info_cal_helper.put("cal_id", data.get("cal_id"));
                map_info_cal_helper.put("lat", data.get("lat"));
                map_info_cal_helper.put("lng", data.get("lng"));
                map_info_cal_helper.put("address", address1);
                map_info_cal_helper.put("cust_name", data.get("cust_name"));
            }

            google_map.put(map_count, map_info_cal_helper);
            map_count++;
        }

        setNameDate(date, request_name);
        // The list is replaced before the views are shown, so the new day never appears with the
        // old rows.
        new ListContent().changeList(new_list);
        no_schedules_view.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.INVISIBLE);
        jbl_month_view.setVisibility(View.VISIBLE);
        date_view.setVisibility(View.VISIBLE);
        name_view.setVisibility(View.VISIBLE);
        prev_date_view.setVisibility(View.VISIBLE);
        next_date_view.setVisibility(View.VISIBLE);
        jbl_today_view.setVisibility(View.VISIBLE);
        fragmentview.setVisibility(View.VISIBLE);

        // Markers need server data, a map from onMapReady and map_ready set; without them the map
        // keeps its previous markers.
        if(check_offline == 0) {

            if (mMap != null && map_ready == 1) {

                mapOnGoogle();

            }
        }


    }

    /**
     * Merges every employee's jobs for the date into one list ordered by the sorted key text, then
     * rebuilds employee_day_map and, when online, the marker data in that same order.
     */
    public static void jobListByTime(String date, String name, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> new_date_map) {

        no_of_jobs = 0;
        LinkedList<HashMap<Integer, HashMap<String, String>>> new_list = new LinkedList<>();
        Integer map_count = 1;
        google_map = new LinkedHashMap<>();
        employee_day_map = new LinkedHashMap<>();

        // Keys are start, cal_id and employee name joined by underscores, so two employees sharing
        // a cal_id still get separate rows.
        HashMap<String, HashMap<String, String>> map_data_cal = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> new_date_one_name : new_date_map.entrySet()) {

            String name_from_db = new_date_one_name.getKey();
            LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> data_set_to_map = new_date_one_name.getValue();

            for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> new_date_one_name_cal : data_set_to_map.entrySet()) {
                HashMap<String, String> map_info_cal = new HashMap<>();
                no_of_jobs++;

                Integer cal_id = new_date_one_name_cal.getKey();
                HashMap<Integer, HashMap<String, String>> data_set = new_date_one_name_cal.getValue();

                // Row 0 of each job must hold the fields read below, as in jobListByName.
                HashMap<String, String> data = data_set.get(0);

                String address1 = data.get("address1");
                String address2 = data.get("address2");
                String address3 = data.get("address3");

                if (address2 != null && !address2.isEmpty()) {
                    address1 = address1 + "\r\n" + address2;
                }

                if (address3 != null && !address3.isEmpty()) {
                    address1 = address1 + "\r\n" + address3;
                }

                String city = data.get("city");
                String state = data.get("state");
                String zip = data.get("zip");

                address1 = address1 + "\r\n" + city + " " + state + " " + zip;

                String completed = data.get("cmp");
                if(completed.equals("1")){

                    String cust_com = data.get("cust_com");
                    String job_com = data.get("job_com");
                    String cal_com = data.get("cal_com");

                    if(cust_com != null && !cust_com.isEmpty()){
                        completed = "wo";
                    } else if (job_com != null && !job_com.isEmpty()){
                        completed = "wo";
                    }

                    if(cal_com != null && !cal_com.isEmpty()){
                        completed = "wr";
                    }

                } else if (!completed.equals("2")){

                    String cust_com = data.get("cust_com");
                    String job_com = data.get("job_com");
                    String cal_com = data.get("cal_com");

                    if(cust_com != null && !cust_com.isEmpty()){
                        completed = "fo";
                    } else if (job_com != null && !job_com.isEmpty()){
                        completed = "fo";
                    }

                    if(cal_com != null && !cal_com.isEmpty()){
                        completed = "fr";
                    }
                }

                String photo = data.get("image");

                map_info_cal.put("start", data.get("hours"));
                map_info_cal.put("employee", name_from_db);
                map_info_cal.put("jbl_view", jbl_view);
                map_info_cal.put("date", date);
                map_info_cal.put("name", data.get("title"));
                map_info_cal.put("address", address1);
                map_info_cal.put("cmp", completed);
                map_info_cal.put("cal_type", data.get("cal_type"));
                map_info_cal.put("notes_id", data.get("notes_id"));
                map_info_cal.put("photo", photo);
                // cal_id goes into the row as text so the second pass can find the job again after
                // sorting.
                map_info_cal.put("cal_id", String.valueOf(cal_id));

                // key sorts the jobs by start time
                map_data_cal.put(data.get("start") +"_"+cal_id+"_"+name_from_db, map_info_cal);
            }
        }

        HashMap<String, String> map_info_cal_helper;

        Object[] keys = map_data_cal.keySet().toArray();
        // Keys are sorted as strings, character by character. Example: "08:00_12_Ann" comes before
        // "13:30_7_Bob" because '0' sorts before '1'.
        Arrays.sort(keys);

        int key;

        for (int i = 0; i < keys.length; i++) {

            // The sorted index becomes the list position used as the key in employee_day_map.
            key = i;

            HashMap<Integer, HashMap<String, String>> map_data_cal_mini = new HashMap<>();

            map_info_cal_helper = map_data_cal.get(keys[i]);



            String calendar_id = map_info_cal_helper.get("cal_id");
            String name_one = map_info_cal_helper.get("employee");

            Integer cal_id_to_get = Integer.valueOf(calendar_id);

            map_data_cal_mini.put(cal_id_to_get, map_info_cal_helper);

            new_list.add(map_data_cal_mini);

            // Starts empty for each key; if no job matches the name and cal_id, an empty map is
            // stored for that position.
            HashMap<Integer, HashMap<String, String>> map_info_cal_helper_2 = new HashMap<>();

            for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> new_date_one_name : new_date_map.entrySet()) {

                String name_from_db = new_date_one_name.getKey();

                if(name_one.equals(name_from_db)) {
                    LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> cal_id_of_name = new_date_one_name.getValue();

                    for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> new_date_one_name_cal : cal_id_of_name.entrySet()) {

                        Integer cal_id_checking = new_date_one_name_cal.getKey();

                        if (cal_id_to_get.equals(cal_id_checking)) {
                            map_info_cal_helper_2 = new_date_one_name_cal.getValue();

                            // Marker data is built only when online, numbered in sorted order so
                            // marker N matches the N-th row.
                            if (check_offline == 0) {

                                HashMap<String, String> map_info_cal_actual = new HashMap<>();
                                HashMap<String, String> data = map_info_cal_helper_2.get(0);

                                String address1 = data.get("address1");
                                String address2 = data.get("address2");
                                String address3 = data.get("address3");

                                if (address2 != null && !address2.isEmpty()) {
                                    address1 = address1 + "\r\n" + address2;
                                }

                                if (address3 != null && !address3.isEmpty()) {
                                    address1 = address1 + "\r\n" + address3;
                                }

                                String city = data.get("city");
                                String state = data.get("state");
                                String zip = data.get("zip");

                                address1 = address1 + "\r\n" + city + " " + state + " " + zip;

                                // The map's search address starts again from the first line.
                                address1 = data.get("address1");

                                if (address2 != null && !address2.isEmpty()) {
                                    address1 = address1 + " " + address2;
                                }

                                if (address3 != null && !address3.isEmpty()) {
                                    address1 = address1 + " " + address3;
                                }

                                address1 = address1 + " " + city + " " + state + " " + zip;

                                map_info_cal_actual.put("needs_geo", data.get("needs_geo"));
                                map_info_cal_actual.put("cmp", data.get("cmp"));
                                map_info_cal_actual.put("job_id", data.get("job_id"));
                                map_info_cal_actual.put("cal_id", data.get("cal_id"));
                                map_info_cal_actual.put("lat", data.get("lat"));
                                map_info_cal_actual.put("lng", data.get("lng"));
                                map_info_cal_actual.put("address", address1);
                                map_info_cal_actual.put("cust_name", data.get("cust_name"));

                                google_map.put(map_count, map_info_cal_actual);

                                map_count++;
                            }
                        }

                    }

                }
            }

            // Holds the full rows of the job matched for this sorted key.
            employee_day_map.put(key, map_info_cal_helper_2);

        }

        new ListContent().changeList(new_list);
        no_schedules_view.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.INVISIBLE);
        jbl_month_view.setVisibility(View.VISIBLE);
        date_view.setVisibility(View.VISIBLE);
        prev_date_view.setVisibility(View.VISIBLE);
        next_date_view.setVisibility(View.VISIBLE);
        jbl_today_view.setVisibility(View.VISIBLE);
        fragmentview.setVisibility(View.VISIBLE);

        // The header uses the requested name even though the list covers everyone.
        setNameDate(date, name);

        if(check_offline == 0) {

            if (mMap != null && map_ready == 1) {

                mapOnGoogle();

            }
        }

    }


    /**
     * Empty-day state: arrows, date and name stay usable so the user can move on, and the list is
     * hidden behind the "no schedules" text.
     */
    public static void no_scheduled_jobs(String what_date, String name){
        prev_date_view.setVisibility(View.VISIBLE);
        next_date_view.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
        jbl_month_view.setVisibility(View.VISIBLE);
        date_view.setVisibility(View.VISIBLE);
        name_view.setVisibility(View.VISIBLE);
        no_schedules_view.setVisibility(View.VISIBLE);
        fragmentview.setVisibility(View.INVISIBLE);
        setNameDate(what_date, name);
    }

    /**
     * Records the shown date and name and redraws the header: date text with job count, colours by
     * weekday or today, name colour, arrow visibility and the banner text.
     */
    public static void setNameDate(String date, String name){

        date_shown = date;
        name_shown = name;

        // Online, the banner stays blank unless cached data is shown and is more than 10 minutes
        // old, and the map footer is visible.
        if(check_offline == 0){

            if(show_last_load.equals("Y")){

                DateFormat lastSavedTimeFormat = new SimpleDateFormat("EEEE, MMM d ''yy, HH:mm");

                try {

                    Date lastSavedTime = lastSavedTimeFormat.parse(saveData.getLastSavedTime());
                    Date currentTime = Calendar.getInstance().getTime();

                    long max_load_diff_min = 10;

                    long diff = currentTime.getTime() - lastSavedTime.getTime();

                    // Whole minutes by integer division. Example: 659,999 ms gives 10, which is
                    // not above the limit, so no age text; 25 minutes shows "loaded 25 minutes
                    // ago".
                    long diff_minutes = diff / (60 * 1000);

                    if(diff_minutes > max_load_diff_min) {
                        offline_view.setVisibility(View.VISIBLE);
                        offline_view.setText("loaded " + diff_minutes + " minutes ago.");
                    }
                } catch (Exception e) {
                    offline_view.setText("");
                }
            } else {
                offline_view.setText("");
            }

            offline_view.setBackgroundColor(Color.TRANSPARENT);
            mapFooter.setVisibility(View.VISIBLE);
        } else {
            // Offline the banner is yellow, and the map footer hides once a load has started,
            // since no markers are drawn.
            offline_view.setVisibility(View.VISIBLE);
            offline_view.setBackgroundColor(Color.YELLOW);
            if(first_load != null) {
                mapFooter.setVisibility(View.INVISIBLE);
            }
        }

        Calendar cal = Calendar.getInstance();
        String datetoday = format1.format(cal.getTime());

        // Today gets the yellow header with "TODAY (n)"; other dates get the formatted date and
        // count.
        if(datetoday.equals(date_shown)){
            date_view.setTextColor(Color.DKGRAY);
            linear_day.setBackgroundColor(Color.parseColor("#FFDB58"));
            String date_for_day_name = "TODAY  (" + no_of_jobs + ")";
            date_view.setText(date_for_day_name);
        } else {
            try {
                cal.setTime(format1.parse(date));
                // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Sunday gets a light
                // background with gray text, and weekdays alternate between two grays with white
                // text.
                Integer dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                String hex;
                date_view.setTextColor(Color.WHITE);
                if (dayOfWeek.equals(1)) {
                    hex = "#E0E0E0";
                    date_view.setTextColor(Color.GRAY);
                } else if (dayOfWeek.equals(2)) {
                    hex = "#888888";
                } else if (dayOfWeek.equals(3)) {
                    hex = "#484848";
                } else if (dayOfWeek.equals(4)) {
                    hex = "#888888";
                } else if (dayOfWeek.equals(5)) {
                    hex = "#484848";
                } else if (dayOfWeek.equals(6)) {
                    hex = "#888888";
                } else if (dayOfWeek.equals(7)) {
                    hex = "#484848";
                } else {
                    hex = "#FFFFFF";
                    date_view.setTextColor(Color.GRAY);
                }
                linear_day.setBackgroundColor(Color.parseColor(hex));
                String the_print_date = format2.format(cal.getTime()) + "   (" + no_of_jobs + ")";
                date_view.setText(the_print_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        name_view.setText(name);
        String color = null;
        // Colours come from all_names; when it is null the name keeps its old colour and the
        // arrows keep their old visibility.
        if(all_names != null) {
            color = all_names.get(name);

            // Names on these darker colours get white text, all others black.
            String[] dark_colors = new String[]{"#4986E7", "#006400", "#556B2F", "#000000", "#696969", "#191970", "#8B4513", "#800000", "#800080"};
            List<String> dark_color_list = Arrays.asList(dark_colors);

            if (dark_color_list.contains(color)) {
                name_view.setTextColor(Color.WHITE);
            } else {
                name_view.setTextColor(Color.BLACK);
            }

            prev_name_view.setVisibility(View.VISIBLE);
            next_name_view.setVisibility(View.VISIBLE);

            // name_position ends as the 1-based position of name in all_names. The prev arrow
            // hides at position 1 and the next arrow at the last position. A name missing from the
            // map ends at the size, which also hides next.
            Integer name_position = 0;
            Integer name_count = all_names.size();
            for (Map.Entry<String, String> entry : all_names.entrySet()) {
                name_position++;
                String name_key = entry.getKey();
                if (name_key.equals(name)) {
                    break;
                }
            }

            if (name_position.equals(1)) {
                prev_name_view.setVisibility(View.INVISIBLE);
            }

            if (name_position.equals(name_count)) {
                next_name_view.setVisibility(View.INVISIBLE);
            }

            if (color != null) {
                linear_name.setBackgroundColor(Color.parseColor(color));
            }
        }

        // Checked last so a running load's banner replaces whatever text was set above.
        if(currently_loading.equals("Y")){

            offline_view.setBackgroundColor(Color.YELLOW);
            offline_view.setVisibility(View.VISIBLE);
            String lastSavedTime = saveData.getLastSavedTime();
            offline_view.setText("updating, last load: "+ lastSavedTime);
        }
    }

    /**
     * Shows the empty state for a date, choosing the name from name_shown, then the first entry in
     * all_names, then the stored user name.
     */
    public static void nothingToShow(String what_date) {
        progress.setVisibility(View.INVISIBLE);
        jbl_month_view.setVisibility(View.VISIBLE);
        if (name_shown != null && !name_shown.isEmpty()){
            no_scheduled_jobs(what_date, name_shown);
        } else if (all_names != null) {
            // all_names must not be empty here, as iterator().next() throws on an empty map.
            Map.Entry<String,String> entry = all_names.entrySet().iterator().next();
            String name = entry.getKey();
            no_scheduled_jobs(what_date, name);
        } else {
            Map<String,String> user = db.getUserDetails();
            String name = user.get("name");
            no_scheduled_jobs(what_date, name);
        }
        name_view.setVisibility(View.VISIBLE);
        date_view.setVisibility(View.VISIBLE);
        prev_date_view.setVisibility(View.VISIBLE);
        next_date_view.setVisibility(View.VISIBLE);
        jbl_today_view.setVisibility(View.VISIBLE);
    }


    /**
     * Switches to local data. check_offline becomes 1, names and jobs come from the local
     * database, and when both are present today's jobs are drawn for the shown name, the logged-in
     * user or the first stored name.
     */
    public static void usingLocalDatabase(){

        check_offline = 1;
        all_names = saveData.getResources();
        dates_map = saveData.getDataDetails();
        // Only the first call seeds the saved copy; later calls leave it as it is.
        if(dates_map_dates_saved == null) dates_map_dates_saved = dates_map;

        if(!all_names.isEmpty() && !dates_map.isEmpty()){

            String rq_name;

            if(name_shown != null){
                rq_name = name_shown;
                request_name = rq_name;
            } else if (main_user_name != null) {
                rq_name = main_user_name;
                request_name = rq_name;
            } else {
                rq_name = all_names.keySet().iterator().next();
            }

            jobListOnLoad(formatted, rq_name);
            offline_view.setVisibility(View.VISIBLE);
            offline_view.setBackgroundColor(Color.YELLOW);
        }
    }

    /**
     * Redraws every marker from google_map as a numbered coloured disc. Jobs without coordinates
     * are geocoded, written back into dates_map and sent to the server. The camera is then fitted
     * to all markers.
     */
    private static void mapOnGoogle(){

        // Sizes in dp scaled to pixels. Example: at dp_scale 2 the discs have radius 28 and 26
        // centred at (28, 28) in a 72 px bitmap, and the number is 32 px text on baseline 42.
        int big_radius = (int) (14 * dp_scale);
        int small_radius = (int) (13 * dp_scale);
        int text_size = (int) (16 * dp_scale);
        int text_coord = (int) (21 * dp_scale);

        // Old markers are removed first; every call redraws the whole day.
        mMap.clear();

        final Paint empRed = new Paint();
        empRed.setColor(Color.RED);

        final Paint empYellow = new Paint();
        empYellow.setColor(Color.YELLOW);

        final Paint empGray = new Paint();
        empGray.setColor(Color.LTGRAY);

        final Paint ringPaint = new Paint();
        ringPaint.setColor(Color.BLACK);

        final Paint blackText = new Paint();
        blackText.setColor(Color.BLACK);
        blackText.setTextAlign(Paint.Align.CENTER);
        blackText.setTextSize(text_size);

        LatLngBounds.Builder builder = null;

        for (Map.Entry<Integer, HashMap<String, String>> map_hash : google_map.entrySet()) {

            String get_address = null;
            String string_lat;
            String string_lng;
            double lat = 0;
            double lng = 0;

            HashMap<String, String> data_set = map_hash.getValue();
            Integer number_int = map_hash.getKey();
            String number = String.valueOf(number_int);

            Bitmap.Config conf = Bitmap.Config.ARGB_8888;

            int space_for_img = (int) (36 * dp_scale);
            Bitmap bmp = Bitmap.createBitmap(space_for_img, space_for_img, conf);
            Canvas canvas = new Canvas(bmp);

            // The outer circle is painted with ringPaint, which is black, so the smaller circle on
            // top leaves a 1 dp ring. The colour follows the raw "cmp" value: "0" red, "1" yellow,
            // anything else light gray.
            if(data_set.get("cmp").equals("0")){
                canvas.drawCircle(big_radius, big_radius, big_radius, ringPaint);
                canvas.drawCircle(big_radius, big_radius, small_radius, empRed);
            } else if (data_set.get("cmp").equals("1")){
                canvas.drawCircle(big_radius, big_radius, big_radius, ringPaint);
                canvas.drawCircle(big_radius, big_radius, small_radius, empYellow);
            } else {
                canvas.drawCircle(big_radius, big_radius, big_radius, ringPaint);
                canvas.drawCircle(big_radius, big_radius, small_radius, empGray);
            }

            // The number is centred horizontally on the disc; text_coord is the text baseline.
            canvas.drawText(number, big_radius, text_coord, blackText);

            // needs_geo "0" means lat and lng are stored and must parse as doubles; any other
            // value sends the address to the Geocoder.
            if(data_set.get("needs_geo").equals("0")){

                string_lat = data_set.get("lat");
                string_lng = data_set.get("lng");
                lat = Double.parseDouble(string_lat);
                lng = Double.parseDouble(string_lng);

                mMap.addMarker(new MarkerOptions()
                   .position(new LatLng(lat, lng))
                        .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                        .title(data_set.get("cust_name")));

                if(builder == null) {
                    builder = new LatLngBounds.Builder();
                    builder.include(new LatLng(lat, lng));
                } else {
                    builder.include(new LatLng(lat, lng));
                }

            } else {

                Geocoder geocoder = new Geocoder(context_view);

                if (Geocoder.isPresent()) {
                    try {

                        get_address = data_set.get("address");

                        // The single-line address built for the map is searched, keeping only the
                        // best match; no match leaves the job without a marker.
                        List<Address> addressList = geocoder.getFromLocationName(get_address, 1);
                        if (!addressList.isEmpty()) {
                            Address address = addressList.get(0);
                            lat = address.getLatitude();
                            lng = address.getLongitude();

                            string_lat = String.valueOf(lat);
                            string_lng = String.valueOf(lng);

                            mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(lat, lng))
                                    .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                                    .title(data_set.get("cust_name")));

                            if(builder == null) {
                                builder = new LatLngBounds.Builder();
                                builder.include(new LatLng(lat, lng));
                            } else {
                                builder.include(new LatLng(lat, lng));
                            }

                            // store the geocoded position in the job data
                            LinkedHashMap<String,LinkedHashMap<String,LinkedHashMap<Integer,HashMap<Integer,HashMap<String,String>>>>> new_dates_map = new LinkedHashMap<>();

                            // Rebuilds every date and employee map, replacing row 0 of each job
                            // whose cal_id matches with a copy holding the new lat and lng and
                            // needs_geo "0". The next redraw then uses the stored position.
                            for (Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> date_entry : dates_map.entrySet()) {

                                LinkedHashMap<String,LinkedHashMap<Integer,HashMap<Integer,HashMap<String,String>>>> new_map = new LinkedHashMap<>();

                                String date_key = date_entry.getKey();
                                LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> new_date = date_entry.getValue();

                                for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> name_entry : new_date.entrySet()) {

                                    LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> name_data = new LinkedHashMap<>();
                                    String employee_name = name_entry.getKey();

                                    for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> job_entry : name_entry.getValue().entrySet()) {

                                        HashMap<Integer, HashMap<String, String>> cal_id_data = new HashMap<>();
                                        HashMap<String, String> update_info = new HashMap<>();

                                        HashMap<Integer, HashMap<String, String>> comp_data = job_entry.getValue();
                                        Integer cal_id = job_entry.getKey();

                                        if (data_set.get("cal_id").equals(cal_id.toString())) {

                                            for (Map.Entry<Integer, HashMap<String, String>> cell : job_entry.getValue().entrySet()) {
                                                Integer address_line = cell.getKey();
                                                if (address_line.equals(0)) {
                                                    update_info.putAll(cell.getValue());
                                                    update_info.put("lat", string_lat);
                                                    update_info.put("lng", string_lng);
                                                    update_info.put("needs_geo", "0");
                                                    cal_id_data.put(address_line, update_info);
                                                } else {
                                                    cal_id_data.put(address_line, cell.getValue());
                                                }
                                            }

                                            name_data.put(cal_id, cal_id_data);
                                        } else {
                                            name_data.put(cal_id, comp_data);
                                        }
                                    }
                                    new_map.put(employee_name, name_data);
                                }
                                new_dates_map.put(date_key, new_map);
                            }

                            // The contents are swapped in place, so every holder of this dates_map
                            // object sees the geocoded position.
                            dates_map.clear();
                            dates_map.putAll(new_dates_map);
                            new_dates_map.clear();

                            // The server receives the new coordinates by job_id.
                            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                            params.add(new Pair<>("uid", user_uid));
                            params.add(new Pair<>("job_id", data_set.get("job_id")));
                            params.add(new Pair<>("lat", string_lat));
                            params.add(new Pair<>("lng", string_lng));

                            AddToServer add_latlng = new AddToServer();
                            add_latlng.addGeolatlng(params);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if(builder != null) {

            int padding = (int) (40 * dp_scale);

            try {
                // Frames every placed marker with 40 dp of padding; this throws
                // IllegalStateException while the map has no size yet.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));


                // Caps the zoom at 12 so a single marker or a close group does not zoom in to
                // street level.
                if (mMap.getCameraPosition().zoom > 12){
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(12));
                }

            } catch (IllegalStateException e) {
                // onMapReady redraws the markers once this flag is set.
                camera_was_not_ready = 1;
            }


        }
    }

    /**
     * Copies only the outer date map; the per-date maps inside are the same objects the argument
     * holds.
     */
    private static LinkedHashMap<String,LinkedHashMap<String,LinkedHashMap<Integer,HashMap<Integer,HashMap<String,String>>>>> pass_by_value(LinkedHashMap<String,LinkedHashMap<String,LinkedHashMap<Integer,HashMap<Integer,HashMap<String,String>>>>> sent_to_pass) {
        LinkedHashMap<String,LinkedHashMap<String,LinkedHashMap<Integer,HashMap<Integer,HashMap<String,String>>>>> return_map = new LinkedHashMap<>(sent_to_pass);
        return return_map;
    }

    /**
     * Finishes a server load. It clears the loading flags, stores the clock and GPS settings, and
     * redraws the shown date if it was loaded, or else request_date_async, for request_name. With
     * no name it falls back to the empty state.
     */
    public static void after_info_from_async(){

        show_last_load = "N";
        currently_loading = "N";

        // Writes back the permission and clock values held in the statics to the user record.
        db.updateTimeAllowSettings(allow_clock_in, allow_gps, allow_mark_time, clocked_in);

        String date_res = null;

        if(date_shown != null){
            if(dates_loaded.contains(date_shown)) {
                date_res = date_shown;
            }
        }
        // The first finished load switches to the logged-in user's name; later loads keep
        // request_name.
        if(user_name_first_load != null){
            request_name = user_name_first_load;
        }
        user_name_first_load = null;

        // Marks the data as server data so the list builders draw the map.
        check_offline = 0;

        if(date_res != null && request_name != null) {
            jobListOnLoad(date_res, request_name);
        } else if(request_date_async != null && request_name != null) {
            jobListOnLoad(request_date_async, request_name);
        } else {
            if (date_res != null) {
                nothingToShow(date_res);
            } else if(request_date_async != null){
                nothingToShow(request_date_async);
            } else {
                nothingToShow(formatted);
            }
        }

    }

    /**
     * Texts the shown employee a numbered summary of the day's jobs, in list order, through the
     * device's messaging app.
     */
    public static void send_sms(){

        String res_phone = saveData.getResPhone(name_shown);

        Integer iter = 1;
        String sms_body = "";

        for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> full_job : employee_day_map.entrySet()) {
            HashMap<Integer, HashMap<String, String>> one_job = full_job.getValue();
            HashMap<String, String> job_fields = one_job.get(0);

            String start = job_fields.get("hours");
            String name = job_fields.get("title");
            String addr1 = job_fields.get("address1");
            String addr2 = job_fields.get("address2");
            String addr3 = job_fields.get("address3");

            if(addr2 != null && !addr2.isEmpty()){
                addr1 = addr1 + " " + addr2;
            }

            if(addr3 != null && !addr3.isEmpty()){
                addr1 = addr1 + " " + addr3;
            }

            String city_high = job_fields.get("city");
            String state_high = job_fields.get("state");
            String zip_high = job_fields.get("zip");

            String address = addr1 + " " + city_high + " " + state_high + " " + zip_high;
            String phone = job_fields.get("phone");

            String tot_am = job_fields.get("tot_am");

            // Example entry: "1) 08:00 Gutter clean Address: 12 Main St Springfield IL 62701 Ph:
            // 555-0100 $120 ", with entries joined in one line.
            sms_body = sms_body + iter + ") " + start + " " + name + " Address: " + address + " Ph: " + phone + " $"+ tot_am + " ";

            iter++;
        }

        // ACTION_SENDTO opens a composer for that number with the text prefilled; nothing is sent
        // without the user, and a failure to open it shows a toast.
        Uri sendSms = Uri.parse("smsto:"+res_phone);
        Intent go_to_texting = new Intent(Intent.ACTION_SENDTO, sendSms);
        go_to_texting.putExtra("sms_body", sms_body);
        try {
            context_view.startActivity(go_to_texting);
        } catch (Exception th) {
            Toast.makeText(context_view, "Couldn't Send SMS", Toast.LENGTH_LONG).show();
            th.printStackTrace();
        }
    }

    public void call_employee(){

        String res_phone = saveData.getResPhone(name_shown);

        // ACTION_DIAL only fills in the dialer, so no permission is needed and the user still
        // places the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + res_phone));
        context_view.startActivity(callIntent);

    }


    public void showDatePickerDialog(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.show(this.getFragmentManager(), "datePicker");
    }

    /**
     * Unlike the arrow handlers this checks dates_loaded, so only dates from the last server load
     * are drawn from memory.
     */
    public static void from_date_picker(String day_key){
        if(dates_loaded.contains(day_key)){
            jobListOnLoad(day_key, name_shown);
        } else {
            loadOutsideRangeDay(day_key, name_shown);
        }
    }


    /**
     * Opens the month calendar on the month of the shown date, or once on the date from an
     * incoming intent, restoring saved dialog state when the activity has any.
     */
    private void open_caldroid(){

        dialogCaldroidFragment = new CaldroidFragment();
        dialogCaldroidFragment.setCaldroidListener(cal_listener);

        String date_to_show = date_shown;
        if (fcm_date != null) {
            date_to_show = fcm_date;
            fcm_date = null;
        }

        // Reads the fixed positions of yyyy-MM-dd. Example: "2025-11-20" gives month 11 from
        // characters 5 to 6 and year 2025 from characters 0 to 3.
        int month_caldroid = Integer.parseInt(date_to_show.substring(5, 7));
        int year_caldroid = Integer.parseInt(date_to_show.substring(0, 4));

        if (state != null) {
            dialogCaldroidFragment.restoreDialogStatesFromKey(
                    getSupportFragmentManager(), state,
                    "DIALOG_CALDROID_SAVED_STATE", "CALDROID_DIALOG_FRAGMENT");
            // Month and year are only set when the restored dialog has no arguments of its own.
            Bundle args = dialogCaldroidFragment.getArguments();
            if (args == null) {
                args = new Bundle();
                args.putInt("month", month_caldroid);
                args.putInt("year", year_caldroid);
                dialogCaldroidFragment.setArguments(args);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("month", month_caldroid);
            bundle.putInt("year", year_caldroid);
            dialogCaldroidFragment.setArguments(bundle);
        }

        dialogCaldroidFragment.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
    }


    /**
     * Clears the old counts, shows the "looking" text and spinner, hides the grid, then requests
     * the counts for the month containing date.
     */
    private void getDayNumbers(String date){

        jobs_month_count = null;
        caldroid_success = null;

        dialogCaldroidFragment.caldroid_looking_for_month_date.setText(R.string.looking_month_count);
        dialogCaldroidFragment.caldroid_looking_for_month_date.setVisibility(View.VISIBLE);
        dialogCaldroidFragment.caldroid_progress.setVisibility(View.VISIBLE);
        dialogCaldroidFragment.caldroid_calendar_view.setVisibility(View.INVISIBLE);

        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<>("uid", user_uid));
        params.add(new Pair<>("date", date));

        params.add(new Pair<>("today", formatted));
        params.add(new Pair<>("manager", manager));

        GetMonthJobCount.getJSONMonthCount("https://www.app-host.example/mobile/get_month_job_count.php",
                params);
    }

    /**
     * Draws the month-count results. Today gets a yellow background, the grid reappears, and on
     * success each counted date gets a drawable showing its number, with a "today" style for the
     * onCreate date. Otherwise the server problem text stays up.
     */
    public static void drawDayNumbers(){

        ColorDrawable todayBackground = new ColorDrawable(Color.YELLOW);
        Date today = Calendar.getInstance().getTime();
        dialogCaldroidFragment.setBackgroundDrawableForDate(todayBackground, today);

        dialogCaldroidFragment.caldroid_calendar_view.setVisibility(View.VISIBLE);

        // The spinner only stops once a result value exists; with none, the error text shows next
        // to the spinner.
        if(caldroid_success != null)  {

            dialogCaldroidFragment.caldroid_progress.setVisibility(View.INVISIBLE);

            if(caldroid_success.equals("1")) {

                dialogCaldroidFragment.caldroid_looking_for_month_date.setVisibility(View.INVISIBLE);
                if (jobs_month_count != null) {

                    Set<String> dates_to_mark = jobs_month_count.keySet();

                    for (String date_str : dates_to_mark) {
                        try {
                            Date cal_date = format1.parse(date_str);
                            String status;
                            TextDrawable drawable = null;
                            // The "today" style goes to the onCreate date, so it can differ from
                            // the yellow background set above after midnight.
                            if (formatted.equals(date_str)) {
                                status = "today";
                                String job_count = jobs_month_count.get(date_str);
                                drawable = new TextDrawable(job_count, status);
                            } else {
                                status = "regular";
                                String job_count = jobs_month_count.get(date_str);
                                drawable = new TextDrawable(job_count, status);
                            }
                            dialogCaldroidFragment.setBackgroundDrawableForDate(drawable, cal_date);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                dialogCaldroidFragment.caldroid_looking_for_month_date.setText(R.string.caldroid_server_problem);
            }
        } else {
            dialogCaldroidFragment.caldroid_looking_for_month_date.setText(R.string.caldroid_server_problem);
        }
        dialogCaldroidFragment.refreshView();

    }

    /**
     * Acts on the view code from an incoming intent. "J" and "D" find the employee name by id in
     * empl and show that date for them, and "J" also opens the job when the day is already loaded.
     * "M" opens the month calendar.
     */
    private static void openFCMdestination(){

        if(fcm_M_D_J_view.equals("J") || fcm_M_D_J_view.equals("D")){

            for(int i = 0; i < empl.length(); i++){
                // An entry without an id is compared as "0".
                String fcm_user_id_check = "0";
                try {
                    fcm_user_id_check = empl.getJSONObject(i).getString("id");
                } catch (JSONException e) {
                }

                if(fcm_user_id_check.equals(fcm_user_id)) {
                    try {
                        String name_fcm = empl.getJSONObject(i).getString("name");

                        // When the date and name are already on screen only the job is opened;
                        // otherwise the day is shown first.
                        if (!fcm_date.equals(date_shown) || !name_fcm.equals(name_shown)) {
                            no_of_jobs = 0;
                            // A day that must be fetched is only loaded; the job is not opened
                            // because its rows are not there yet.
                            if(dates_loaded.contains(fcm_date)){
                                jobListOnLoad(fcm_date, name_fcm);
                                if(fcm_M_D_J_view.equals("J")) {
                                    openJobFromFCM(fcm_cal_id);
                                }
                            } else {
                                loadOutsideRangeDay(fcm_date, name_fcm);
                            }
                        } else{
                            if(fcm_M_D_J_view.equals("J")) {
                                openJobFromFCM(fcm_cal_id);
                            }
                        }
                    } catch (JSONException ignored) {

                    }
                }

            }

        } else if (fcm_M_D_J_view.equals("M")){
            // Goes through the month button's click handler, which reads fcm_date once in
            // open_caldroid.
            jbl_month_view.performClick();
        }

    }

    /**
     * Finds the list position whose row 0 carries the given cal_id, the last match winning, and
     * opens its details screen with that position as "index".
     */
    private static void openJobFromFCM(String fcm_cal_id){
        Integer index = null;

        for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> one_job : employee_day_map.entrySet()) {

            HashMap<Integer, HashMap<String, String>> job_lines = one_job.getValue();

            for (Map.Entry<Integer, HashMap<String, String>> line : job_lines.entrySet()) {

                Integer line_key = line.getKey();
                HashMap<String, String> details = line.getValue();

                if(line_key.equals(0)){
                    String job_cal_id = details.get("cal_id");
                    if(job_cal_id.equals(fcm_cal_id)) {
                        index = one_job.getKey();
                    }
                }
            }
        }

        if(index != null){
            Intent openJob = new Intent(context_view, DetailsActivity.class);
            openJob.putExtra("index",index);
            context_view.startActivity(openJob);
        }

    }

    /**
     * This method and the ones below forward server-send results to the local database so the
     * matching records are marked as sent.
     */
    public static void afterAddJobTimeUpdates(){
        saveData.savedTimesSent();
    }

    public static void afterAddCommentDB(){
        saveData.savedCommSent();
    }

    /**
     * Records the server result for one job's status update.
     */
    public static void send_simple_result(String cal_id_fs, String type_fs, String cmp_fs){
        saveData.updateStatusResult(cal_id_fs, cmp_fs, type_fs);
    }

    public static void afterAddComment(String cal_id_fs){
        saveData.CommSent(cal_id_fs);
    }


    /**
     * Marks one clock-in or clock-out record as sent, identified by its times and GPS type.
     */
    public static void clock_in_out_time_sent(String clock_in_time, String clock_out_time, String gps_ck){
        saveData.clock_in_out_sent(clock_in_time, clock_out_time, gps_ck);
    }

    public static void afterAddClockTime(){ saveData.savedClockTimesSent(); }


    /**
     * Marks one GPS estimate, identified by number, start and end, as sent.
     */
    public static void gps_estimate_sent(String number_to_remove, String start, String end){
        saveData.gps_estiamte_sent_one(number_to_remove, start, end);
    }
    public static void afterGPSsavedSent(){ saveData.savedGPSestimateSent();}


}
