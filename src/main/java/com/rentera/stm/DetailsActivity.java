/*
 * Shows one scheduled job, chosen by the "index" extra, from the JobList maps held in memory. It
 * lets the worker start, finish or reset the job, correct its start and end times, open the
 * comments and signing screens, and attach photos. onCreate binds the views, reads the user id
 * from DatabaseHandler and registers the listeners. It then calls initialize_job, which fills the
 * header and adds rows for extra charges, tax, total and attached images. Status taps go through
 * update_status, and time edits go through showTimePickerDialog_* and then set_start_end. Both
 * paths write to SavedDatesDatabase, rebuild JobList.dates_map_dates_saved so the job list
 * redraws, and pass the change to AddToServer when a network is connected.
 */
package com.rentera.stm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import library.AddToServer;
import library.DatabaseHandler;
import library.ImageLoader;
import library.SavedDatesDatabase;
import library.TimePickerFragment;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Most job data and several views are static. They survive this instance and are shared by the
 * dialogs, the picker callbacks and the static reload_after_image. Each onCreate and
 * initialize_job overwrites them, so they hold whatever the most recently created instance set.
 */
public class DetailsActivity extends AppCompatActivity {

    private static final String TAG = "DETAILS activity";
    // values fed from the outside - passed with the intent
    private int position;
    String fileName;
    File tempFile;
    /**
     * Holds the red comment text with each "<br>" turned into a line break, or null when there is
     * none. initialize_job sets it, and onRestart redraws red_comments_view from it. Because it is
     * public and static, any class can replace it, and the new value shows when the user comes
     * back to this screen.
     */
    public static String red_comment;

    /**
     * Main-job fields (agenda key 0), copied out of JobList by initialize_job. sendToMap builds
     * its search query from the address parts, and the comment and photo screens receive cust_name
     * and cust_id.
     */
    private static String cust_name;
    private static String address1;
    private static String address2;
    private static String address3;
    private static String city;
    private static String state;
    private static String zip;
    /**
     * Job key sent with every status write and upload. The rebuild loops also compare it with each
     * project key's toString() to find this job in JobList.dates_map_dates_saved.
     */
    private static String cal_id;
    private static String cust_id;
    /**
     * Status code. "0" means not started and "1" means working; any other value is treated as
     * finished by both the icon choice in initialize_job and the three branches of update_status.
     */
    private static String cmp;
    /**
     * Scheduled start and end as strings whose first ten characters are a yyyy-MM-dd date.
     * initialize_job parses them for the day labels, and set_start_end reuses that date part for
     * an edited time.
     */
    private static String start;
    private static String end;

    /**
     * "Y" makes initialize_job build the image section. onCreate defaults it to "N", and the main
     * job's "image" value then replaces it.
     */
    private static String photo_download;

    /**
     * User id read from the local user table in onCreate. It is passed to the photo screen and
     * sent with every server update.
     */
    private static String user_uid;
    /**
     * Either the full recorded "yyyy-MM-dd HH:mm:ss" time or "" when none was recorded. The time
     * pickers take their starting hour and minute from it.
     */
    private static String actual_start;
    private static String actual_end;

    /**
     * Both launchers are created in onCreate. Capture results carry no file path, so the capture
     * path is taken from mCurrentPhotoPath. Select results carry the chosen image's URI.
     */
    ActivityResultLauncher<Intent> activityResultLaunch_CaptureImage;
    ActivityResultLauncher<Intent> activityResultLaunch_SelectImage;

    /**
     * The activity instance itself, kept static so static methods and anonymous listeners can
     * start activities and build views without a reference to this instance.
     */
    public static Context context_view;
    // Instance variables
    // values pulled from location layout
    private TextView phone_view;
    private TextView aphone_view;
    private TextView mobile_view;
    private TextView houre_view;
    private TextView email_view;
    private TextView aemail_view;
    private TextView hours_view;
    private TextView phone_view_t;
    private TextView aphone_view_t;
    private TextView mobile_view_t;
    private TextView email_view_t;
    private TextView aemail_view_t;
    private TextView cust_name_view;
    private TextView address_view;
    /**
     * Static so that onRestart and the dialogs reach the view bound by the newest onCreate.
     */
    private static TextView red_comments_view;
    private TextView reg_comments_view;

    /**
     * Time labels for the recorded start and end. The status dialogs and set_start_end rewrite
     * them, and each rewritten text keeps the " [edit] " suffix.
     */
    private static TextView start_job_time;
    private static TextView end_job_time;
    private TextView gps_arrive_estimate;
    private TextView gps_leave_estimate;
    /**
     * Static views rebound on every onCreate.
     */
    private static TextView take_pdf_signature;
    private static TextView take_cc_payment;

    private TextView start_day;
    private TextView end_day;

    private TextView estimate_word;

    /**
     * Status icon: a start flag for "0", a working icon for "1", and a check mark for any other
     * value. Every status change sets it again to match cmp.
     */
    private static ImageView ad_status_view;
    private ImageView ad_camera_view;
    private ImageView ad_comment_view;

    /**
     * Maps a generated image view id to the URL that view opens when tapped. Ids are unique per
     * process, so entries from earlier instances stay but never collide with new ones.
     */
    private static HashMap<Integer, String> img_ids_links = new HashMap<Integer, String>();
    /**
     * Static copy of position, written in onCreate.
     */
    private static int extra_position=0;

    /**
     * Tells set_start_end which label to update: 1 for start and 2 for end. It is reset to 0 after
     * each use, and onCreate also sets it to 0.
     */
    public static Integer start_end_timepicker;

    /**
     * Spinner that starts hidden in onCreate and is hidden again by reload_after_image.
     */
    public static ProgressBar progress;
    /**
     * Container that initialize_job and reload_after_image append the charge, total and image rows
     * to, in the order they are created.
     */
    private static LinearLayout layout;

    /**
     * Local store. It is reassigned to a new SavedDatesDatabase at the start of update_status,
     * send_simple and send_timepicker_time, so the dialog callbacks use the one created when the
     * dialog opened.
     */
    private static SavedDatesDatabase save_local;

    // request codes
    private static final int MY_PERMISSIONS_REQUEST_TAKE_PICTURE = 42;
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 24;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 18;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 102;
    private static final int SELECT_PICTURE = 56;

    /**
     * Absolute path of the last temp file made by createImageFile. The capture callback passes it
     * on as "photoPath" after the camera writes into that file.
     */
    private static String mCurrentPhotoPath;

    /**
     * format is used to parse and write stored timestamps, format2 gives 24-hour "HH:mm", and
     * format1 gives the on-screen 12-hour form. For example, 14:05 becomes "02:05 PM", with the
     * AM/PM text taken from the default locale.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat format1 = new SimpleDateFormat("hh:mm a");

    /**
     * One Calendar is reused for every timestamp parse in initialize_job and as "now" in the
     * pickers, so each use sets its time before reading it.
     */
    Calendar cal = Calendar.getInstance();
    /**
     * Picked time that set_start_end reads, with hourOfDay in 0–23. Nothing in this class assigns
     * them, so they must be set before set_start_end runs.
     */
    public static int minute;
    public static int hourOfDay;

    /**
     * Starting values for the picker, filled by showTimePickerDialog_start or
     * showTimePickerDialog_end just before the TimePickerFragment is shown.
     */
    public static Integer hr_pick;
    public static Integer min_pick;

    /**
     * The order matters here. Views are bound first because initialize_job writes to them, then
     * the job is loaded. The two launchers are registered inside onCreate because
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        // headers
        estimate_word =findViewById(R.id.estimate_details_txt);
        cust_name_view = findViewById(R.id.cust_name);
        hours_view = findViewById(R.id.hours);
        start_day = findViewById(R.id.start_day);
        end_day = findViewById(R.id.end_day);

        houre_view = findViewById(R.id.houre);
        address_view = findViewById(R.id.address);
        phone_view = findViewById(R.id.phone);
        aphone_view = findViewById(R.id.aphone);
        mobile_view =  findViewById(R.id.mobile);
        email_view = findViewById(R.id.email);
        aemail_view = findViewById(R.id.aemail);

        phone_view_t = findViewById(R.id.phone_t);
        aphone_view_t = findViewById(R.id.aphone_t);
        mobile_view_t =  findViewById(R.id.mobile_t);
        email_view_t =  findViewById(R.id.email_t);
        aemail_view_t =  findViewById(R.id.aemail_t);

        red_comments_view = findViewById(R.id.red_comments);
        reg_comments_view = findViewById(R.id.reg_comments);

        start_job_time =  findViewById(R.id.start_job_time);
        end_job_time = findViewById(R.id.end_job_time);
        gps_arrive_estimate = findViewById(R.id.gps_arrive_estimate);
        gps_leave_estimate = findViewById(R.id.gps_leave_estimate);


        take_pdf_signature =  findViewById(R.id.take_pdf_signature);
        take_cc_payment =  findViewById(R.id.take_cc_payment);

        ad_camera_view =  findViewById(R.id.ad_camera);
        ad_comment_view =  findViewById(R.id.ad_comment);
        ad_status_view = findViewById(R.id.ad_status);

        layout = findViewById(R.id.ad_layout);

        // context_view must be set before any listener fires, because the comment, signature and
        // photo intents are built with it.
        context_view = this;
        progress = findViewById(R.id.details_progress_bar);
        progress.setVisibility(View.INVISIBLE);

        // The "index" extra is required. Missing extras make getExtras return null, so the next
        // line throws. A missing key reads as 0, which then selects the entry with key 0 in
        // JobList.employee_day_map.
        Bundle extras = getIntent().getExtras();
        this.position = extras.getInt("index");
        this.extra_position = this.position;

        // 0 means no picker is open yet, so a stray set_start_end call updates neither label.
        start_end_timepicker=0;

        //user info
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        HashMap<String, String> user_target = db.getUserDetails();
        user_uid = user_target.get("uid");//uid

        photo_download = "N"; // default no download. "Y" - download images

        /*set listener for top right google map icon to start google map from data array values */
        final ImageView map_image_side = findViewById(R.id.map_icon);
        map_image_side.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToMap();
            }
        });


        /*set listener for bottom left icon - open camera */
        ad_camera_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    check_camera_permission();
                } else {
                    selectImage();
                }
            }
        });



        /*set listener for bottom left icon - add comment */
        ad_comment_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CommentsActivity receives the job ids and the fixed cal_type "J".
                Intent intent = new Intent().setClass(context_view, CommentsActivity.class);
                intent.putExtra("cust_name", cust_name);
                intent.putExtra("cust_id", cust_id);
                intent.putExtra("cal_id", cal_id);
                intent.putExtra("cal_type", "J");
                startActivity(intent);
                Toast.makeText(DetailsActivity.this, "Add comment", Toast.LENGTH_SHORT).show();
            }
        });



        /* set listener for bottom center icon - job status */
        ad_status_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_status();
            }
        });

        /* set listener for middle under comment PDF Signature */
        take_pdf_signature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebViewSM is opened with "from_login_page" set to "take_cust_sign" plus the job
                // and customer ids.
                Intent intent = new Intent().setClass(context_view, WebViewSM.class);
                intent.putExtra("from_login_page", "take_cust_sign");
                intent.putExtra("cal_id", cal_id);
                intent.putExtra("cust_id", cust_id);
                startActivity(intent);
                Toast.makeText(DetailsActivity.this, "Take PDF Signature", Toast.LENGTH_SHORT).show();

            }
        });

        /* set listener for middle under comment CC Payment */
        take_cc_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(DetailsActivity.this, "Take CC Payment", Toast.LENGTH_SHORT).show();

            }
        });

        // Runs before the launchers are registered and may call finish(). The launchers are still
        // registered afterwards, because finish() does not end onCreate.
        initialize_job();


        // The camera writes into the file named by mCurrentPhotoPath through EXTRA_OUTPUT, so the
        // comment screen receives that path and the returned Intent is not used. A cancelled shot
        // opens nothing.
        activityResultLaunch_CaptureImage = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        int resultCode = result.getResultCode();
                        if (resultCode != RESULT_OK) return;
                        Intent data = result.getData();
                        Intent resultIntent = new Intent(context_view, AddPhotoCommentActivity.class);
                        resultIntent.putExtra("user_uid", user_uid);
                        resultIntent.putExtra("photoPath", mCurrentPhotoPath);
                        resultIntent.putExtra("cust_id", cust_id);
                        resultIntent.putExtra("cal_id", cal_id);
                        startActivity(resultIntent);
                    }});

        // A gallery pick returns a URI, which is turned into a file path before
        // AddPhotoCommentActivity is opened with it. Backing out of the picker opens nothing.
        activityResultLaunch_SelectImage = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        int resultCode = result.getResultCode();
                        Intent data = result.getData();
                        if (resultCode != RESULT_OK || data == null) return;
                        Uri uri = data.getData();
                        String img_Decodable_Str;
                        // Below API 23 (M), the path comes from the DATA column of the content
                        // row. From 23 on, the URI's numeric id is looked up as a MediaStore image
                        // row, and an empty string is returned when no row matches.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            img_Decodable_Str = getRealPathFromURI(uri);
                        } else {
                            img_Decodable_Str = getRealPathFromURI_API23(uri);
                        }
                        Intent i = new Intent(context_view, AddPhotoCommentActivity.class);
                        i.putExtra("user_uid", user_uid);
                        i.putExtra("photoPath", img_Decodable_Str);
                        i.putExtra("cust_id", cust_id);
                        i.putExtra("cal_id", cal_id);
                        startActivity(i);
                    }});

        // Support ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        // The toolbar from the layout becomes the action bar, so the home arrow enabled below
        // arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

    }
    // Action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The title is set each time the menu is created rather than in onCreate.
        setTitle("Job Details");
        getMenuInflater().inflate(R.menu.details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this screen, which returns to whichever activity opened it, instead
        // of going to a parent declared in the manifest.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On coming back from another screen, the red comment is shown again from the static
     * red_comment rather than reloaded from JobList. A null or empty value hides the view but
     * keeps its space.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (red_comment != null && !red_comment.isEmpty() ) {
            red_comments_view.setText(red_comment);
            red_comments_view.setVisibility(View.VISIBLE);
        } else {
            red_comments_view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Finds the entry for this position in JobList.employee_day_map. Agenda key 0 fills the
     * header, and other keys with an account name become charge rows. Then tax, total, a spacer
     * and, when enabled, images are appended to layout. If the map is null or has no such
     * position, the activity finishes.
     */
    private void initialize_job() {
        // Counts the amount rows written, charge lines plus the tax line, to decide whether a
        // Total row is worth adding.
        Integer wrote_tot =0;
        Integer job_found = 0;
        // Tax defaults to "0", so when no main job is seen, parseDouble gives 0 and no tax row
        // appears.
        String tot_am="";
        String tax="0";
        String j_start;
        String j_end;



        if (JobList.employee_day_map != null) {
            HashMap<Integer, HashMap<String, String>> employeeMap = null;
            // Linear search by key. The first entry equal to position wins and the loop stops.
            for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> entry : JobList.employee_day_map.entrySet()) {
                if (entry.getKey().equals(this.position)) {
                    employeeMap = entry.getValue();
                    break;
                }
            }

            if (employeeMap != null) {
                HashMap<String, String> job;
                // The maps are HashMaps, so the main entry may come after the charge lines. The
                // totals are built only after the loop, so the order does not change them.
                for (Map.Entry<Integer, HashMap<String,String>> agenda_cal : employeeMap.entrySet()) {
                    Integer agenda_key = agenda_cal.getKey();
                    job = agenda_cal.getValue();

                    // The main entry must contain cal_type, cmp, cal_com, image and start, because
                    // methods are called on them without null checks.
                    if (agenda_key.equals(0)) {//_______________________ only for main job
                        if (job.get("cal_type").equals("E")) {
                            estimate_word.setVisibility(View.VISIBLE);
                        }
                        cust_name = job.get("cust_name");

                        address1 = job.get("address1");
                        address2 = job.get("address2");
                        address3 = job.get("address3");
                        // Each part goes on its own line, and empty or null address2 and address3
                        // are skipped. For example, "A1", "", "A3", "C", "S", "Z" give
                        // "\r\nAddress:\r\nA1\r\nA3\r\nC S Z\r\n".
                        String address = "\r\nAddress:\r\n" + address1;
                        if (address2 != null && !address2.isEmpty()) {
                            address += "\r\n" + address2;
                        }
                        if (address3 != null && !address3.isEmpty()) {
                            address += "\r\n" + address3;
                        }
                        city = job.get("city");
                        state = job.get("state");
                        zip = job.get("zip");
                        address += "\r\n" + city + " " + state + " " + zip + "\r\n";
                        cal_id = job.get("cal_id");
                        cust_id = job.get("cust_id");
                        cmp = job.get("cmp");
                        photo_download = job.get("image");
                        // Picks the status icon: "0" gives the start flag, "1" gives working, and
                        // any other value gives the check mark.
                        if (cmp.equals("0")) {
                            ad_status_view.setImageResource(R.drawable.start_flag_w);
                        } else if (cmp.equals("1")) {
                            ad_status_view.setImageResource(R.drawable.working);
                        } else {
                            ad_status_view.setImageResource(R.drawable.check_mark_w);
                        }
                        tot_am = job.get("tot_am");
                        String phone = job.get("phone");
                        String aphone = job.get("aphone");
                        String mobile = job.get("mobile");
                        String email = job.get("email");
                        String aemail = job.get("aemail");
                        String hours = job.get("hours");
                        String houre = job.get("houre");
                        String cal_com = job.get("cal_com");
                        String job_com = job.get("job_com");
                        String cust_comments = job.get("cust_com");
                        start = job.get("start");
                        end = job.get("end");

                        // The job comment comes first with a trailing line break, then the
                        // customer comment. When only the customer comment exists, no leading
                        // break is added.
                        String comments = "";
                        if (job_com != null && !job_com.isEmpty()) {
                            comments = job_com + "\r\n";
                        }
                        if (cust_comments != null && !cust_comments.isEmpty()) {
                            comments += cust_comments;
                        }
                        // The comments store line breaks as "<br>", which a TextView would show
                        // literally, so they are swapped for CRLF.
                        String red_comments = cal_com.replaceAll("<br>", "\r\n");
                        String reg_comments = comments.replaceAll("<br>", "\r\n");
                        tax = job.get("projected_tax");
                        cust_name_view.setText(cust_name);

                        hours_view.setText(hours);
                        // Only the date part of start and end is parsed. Each is shown as a
                        // weekday and month-day in parentheses.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        CharSequence start_day_str = "";
                        try {
                            start_day_str = DateFormat.format("(EEE, MMM d)", dateFormat.parse(start));
                            start_day.setText(start_day_str);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        CharSequence end_day_str = "";
                        try {
                            end_day_str = DateFormat.format("(EEE, MMM d)", dateFormat.parse(end));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // The end day appears only when it differs from the start day, so a
                        // one-day job shows a single day. If both parses fail, both strings stay
                        // "" and nothing is added.
                        if (!start_day_str.equals(end_day_str)) {
                            end_day.setText(end_day_str);
                        }

                        houre_view.setText(houre);
                        address_view.setText(address);

                        // An empty or missing contact hides both the value and its label view.
                        // GONE rather than INVISIBLE lets the lines below close the gap.
                        if (phone != null && !phone.isEmpty()) {
                            phone_view.setText(phone);
                        } else {
                            phone_view.setVisibility(View.GONE);
                            phone_view_t.setVisibility(View.GONE);
                        }
                        if (aphone != null && !aphone.isEmpty()) {
                            aphone_view.setText(aphone);
                        } else {
                            aphone_view.setVisibility(View.GONE);
                            aphone_view_t.setVisibility(View.GONE);
                        }
                        if (mobile != null && !mobile.isEmpty()) {
                            mobile_view.setText(mobile);
                        } else {
                            mobile_view.setVisibility(View.GONE);
                            mobile_view_t.setVisibility(View.GONE);
                        }
                        if (email != null && !email.isEmpty()) {
                            email_view.setText(email);
                        } else {
                            email_view.setVisibility(View.GONE);
                            email_view_t.setVisibility(View.GONE);
                        }
                        if (aemail != null && !aemail.isEmpty()) {
                            aemail_view.setText(aemail);
                        } else {
                            aemail_view.setVisibility(View.GONE);
                            aemail_view_t.setVisibility(View.GONE);
                        }
                        // red_comment is set next to the view so onRestart can redraw the same
                        // text later.
                        if (red_comments != null && !red_comments.isEmpty()) {
                            red_comments_view.setText(red_comments);
                            red_comment = red_comments;
                            red_comments_view.setVisibility(View.VISIBLE);
                        } else {
                            red_comments_view.setVisibility(View.INVISIBLE);
                            red_comment = null;
                        }

                        reg_comments_view.setText(reg_comments);
                        reg_comments_view.setTextColor(Color.parseColor("#A52A2A"));

                        start_job_time.setTextColor(Color.parseColor("#0000FF"));
                        end_job_time.setTextColor(Color.parseColor("#0000FF"));

                        // Missing, empty, the text "null", or a value starting with "0" (such as
                        // the zeroed time a reset stores) all count as not started. Otherwise the
                        // value is parsed with format and shown in format1; for example, a time
                        // part of 07:45:00 shows "07:45 AM [edit] ". A parse failure clears
                        // actual_start and leaves the label as laid out.
                        j_start = job.get("j_start");
                        if (j_start != null && !j_start.isEmpty() && !j_start.equals("null")) {
                            String c = j_start.substring(0, 1);
                            if (!c.equals("0")) {
                                try {
                                    cal.setTime(format.parse(j_start));
                                    String getTimestampStart = format1.format(cal.getTime()) + " [edit] ";
                                    start_job_time.setText(getTimestampStart);
                                    actual_start = j_start;
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    actual_start = "";
                                }
                            } else {
                                start_job_time.setText(" not started [edit] ");
                                actual_start = "";
                            }
                        } else {
                            start_job_time.setText(" not started [edit] ");
                            actual_start = "";
                        }
                        // Same rules as j_start, applied to the end label and actual_end. The
                        // fallback text is also " not started [edit] ".
                        j_end = job.get("j_end");

                        if (j_end != null && !j_end.isEmpty() && !j_end.equals("null")) {
                            String c = j_end.substring(0, 1);
                            if (!c.equals("0")) {
                                try {
                                    cal.setTime(format.parse(j_end));
                                    String getTimestampEnd = format1.format(cal.getTime()) + " [edit] ";
                                    end_job_time.setText(getTimestampEnd);
                                    actual_end = j_end;
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    actual_end = "";
                                }
                            } else {
                                end_job_time.setText(" not started [edit] ");
                                actual_end = "";
                            }
                        } else {
                            end_job_time.setText(" not started [edit] ");
                            actual_end = "";
                        }
                        // GPS arrival time, with the same missing, "null" and leading-"0" rules as
                        // j_start. It is shown without " [edit] ", and a parse failure leaves the
                        // label unchanged.
                        String gps_start = job.get("gps_start");
                        if (gps_start != null && !gps_start.isEmpty() && !gps_start.equals("null")) {
                            String c = gps_start.substring(0, 1);
                            if (!c.equals("0")) {
                                try {
                                    cal.setTime(format.parse(gps_start));
                                    String getTimestampStart = format1.format(cal.getTime());
                                    gps_arrive_estimate.setText(getTimestampStart);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                gps_arrive_estimate.setText(" not available ");
                            }
                        } else {
                            gps_arrive_estimate.setText(" not available ");
                        }

                        // GPS leave time, handled exactly like gps_start.
                        String gps_end = job.get("gps_end");
                        if (gps_end != null && !gps_end.isEmpty() && !gps_end.equals("null")) {
                            String c = gps_end.substring(0, 1);
                            if (!c.equals("0")) {
                                try {
                                    cal.setTime(format.parse(gps_end));
                                    String getTimestampEnd = format1.format(cal.getTime());
                                    gps_leave_estimate.setText(getTimestampEnd);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                gps_leave_estimate.setText(" not available ");
                            }
                        } else {
                            gps_leave_estimate.setText(" not available ");
                        }

                        //_______________________ END main job
                    } else if (job.get("acc_name") != null && !job.get("acc_name").equals("null") && !job.get("acc_name").isEmpty()) {
                        // add LinearLayout to display job values
                        LinearLayout li = new LinearLayout(this);
                        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.MATCH_PARENT,
                                ActionBar.LayoutParams.WRAP_CONTENT
                        );
                        li.setLayoutParams(lp);

                        li.setOrientation(LinearLayout.HORIZONTAL);
                        li.setGravity(Gravity.END);
                        li.setPadding(12, 0, 12, 0);

                        // Description
                        TextView tv0 = new TextView(this);
                        tv0.setText(job.get("acc_name"));
                        tv0.setLayoutParams(new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.WRAP_CONTENT
                        ));
                        tv0.setTextSize(18);
                        tv0.setPadding(0, 0, 10, 0);
                        li.addView(tv0);

                        TextView tv2 = new TextView(this);
                        tv2.setText(job.get("description"));
                        tv2.setLayoutParams(new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.WRAP_CONTENT
                        ));
                        tv2.setTextSize(18);
                        tv2.setPadding(0, 0, 10, 0);
                        li.addView(tv2);

                        TextView tv3 = new TextView(this);
                        try {
                            // The amount is shown with two decimals. A non-numeric amount throws
                            // NumberFormatException, which is caught as IllegalArgumentException,
                            // so that amount cell stays blank.
                            tv3.setText(String.format("%.2f", Double.parseDouble(job.get("amount"))));
                        } catch (IllegalArgumentException e) {
                            //nm
                        }
                        tv3.setLayoutParams(new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.WRAP_CONTENT
                        ));
                        tv3.setTextSize(18);
                        li.addView(tv3);

                        layout.addView(li);
                        // Counts one row per written charge line.
                        wrote_tot = wrote_tot + 1;
                    }
                }



                // The total starts from the main job's tot_am, not from the sum of the charge
                // lines shown above. A missing or non-numeric tot_am leaves it at 0.0.
                double total = 0.0d;
                double taxd=Double.parseDouble("0");
                //show total for each job
                try {
                    total = Double.parseDouble(tot_am);
                } catch (IllegalArgumentException e) {

                }
                try {
                    taxd=Double.parseDouble(tax);
                } catch (IllegalArgumentException e) {
                   //nm
                }

                // The tax row appears only for a positive tax, and that tax is added to the total.
                if (taxd > 0) {
                    LinearLayout li1 = new LinearLayout(this);
                    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.WRAP_CONTENT
                    );
                    li1.setLayoutParams(lp);

                    li1.setOrientation(LinearLayout.HORIZONTAL);
                    li1.setGravity(Gravity.END);
                    li1.setPadding(12, 0, 12, 0);


                    TextView tv3 = new TextView(this);
                    tv3.setText("Tax: ");
                    tv3.setLayoutParams(new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.WRAP_CONTENT
                    ));
                    tv3.setTextSize(18);
                    tv3.setPadding(0, 0, 10, 0);
                    li1.addView(tv3);


                    TextView tv4 = new TextView(this);
                    try {
                        tv4.setText(String.format("%.2f", taxd));
                    } catch (IllegalArgumentException e) {
                        //nm
                    }

                    tv4.setLayoutParams(new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.WRAP_CONTENT
                    ));
                    tv4.setTextSize(18);
                    li1.addView(tv4);

                    // add
                    layout.addView(li1);

                    // add tax to the total amount
                    total += taxd;
                    // The tax row counts toward wrote_tot like a charge line.
                    wrote_tot += 1;
                }

                // show total only when more than one amount line was written
                if (wrote_tot > 1) {
                    // For example, two charge lines plus a tax of 8.25 with tot_am "100" give
                    // wrote_tot 3 and a bold "Total: 108.25". One charge line and no tax give
                    // wrote_tot 1, so no total row appears.
                    LinearLayout li2 = new LinearLayout(this);
                    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.WRAP_CONTENT
                    );
                    li2.setLayoutParams(lp);

                    li2.setOrientation(LinearLayout.HORIZONTAL);
                    li2.setGravity(Gravity.END);
                    li2.setPadding(12, 0, 12, 0);


                    TextView tv5 = new TextView(this);
                    tv5.setText("Total:  ");
                    tv5.setLayoutParams(new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.WRAP_CONTENT
                    ));
                    tv5.setTextSize(18);
                    tv5.setTypeface(null, Typeface.BOLD);
                    tv5.setPadding(0, 0, 10, 0);
                    li2.addView(tv5);

                    TextView tv6 = new TextView(this);
                    // String.format uses the default locale, so some devices show a comma as the
                    // decimal separator.
                    tv6.setText(String.format("%.2f", total));
                    tv6.setTypeface(null, Typeface.BOLD);
                    tv6.setLayoutParams(new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.WRAP_CONTENT
                    ));
                    tv6.setTextSize(18);
                    li2.addView(tv6);

                    layout.addView(li2);
                }

                // empty line
                LinearLayout li1 = new LinearLayout(this);
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT
                );
                li1.setLayoutParams(lp);
                li1.setOrientation(LinearLayout.HORIZONTAL);
                li1.setGravity(Gravity.END);
                li1.setPadding(12, 0, 12, 0);

                TextView tv = new TextView(this);
                tv.setText(" ");
                tv.setTypeface(null, Typeface.BOLD);
                tv.setLayoutParams(new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.WRAP_CONTENT
                ));
                tv.setTextSize(18);
                li1.addView(tv);
                layout.addView(li1);


                // images
                if (photo_download.equals("Y")) {
                    // LinearLayout for images
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                        // If storage permission is missing, it is requested here. A grant makes
                        // onRequestPermissionsResult recreate the activity, which runs this method
                        // again. The section below is still built on this pass.
                        check_external_storage_read_permission();
                    }

                    LinearLayout li = new LinearLayout(this);
                    ActionBar.LayoutParams lpI = new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.WRAP_CONTENT
                    );
                    li.setLayoutParams(lpI);

                    li.setOrientation(LinearLayout.VERTICAL);
                    li.setGravity(Gravity.START);
                    li.setPadding(12, 0, 12, 0);

                    TextView tv1 = new TextView(this);
                    tv1.setText("Images added:  ");
                    tv1.setLayoutParams(new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.WRAP_CONTENT
                    ));
                    tv1.setTextSize(18);
                    tv1.setTypeface(null, Typeface.BOLD);
                    tv1.setPadding(12, 0, 10, 0);
                    li.addView(tv1);

                    // A null images map shows a red notice in place of thumbnails. An existing but
                    // empty map shows only the heading.
                    if (JobList.images_map != null) {
                        HashMap<String, String> image;
                        for (Map.Entry<Integer, HashMap<String, String>> entry : JobList.images_map.entrySet()) {
                            image = entry.getValue();
                            String cal_id_img = image.get("cal_id");
                            // Only images whose cal_id matches this job are shown. All others in
                            // the map are skipped.
                            if (cal_id_img.equals(cal_id)) {
                                String image_addr = image.get("image_location");
                                String url = "https://images.example/" + image.get("image_location");

                                ImageView nw = new ImageView(this);
                                nw.setLayoutParams(new ActionBar.LayoutParams(
                                        ActionBar.LayoutParams.WRAP_CONTENT,
                                        ActionBar.LayoutParams.WRAP_CONTENT
                                ));
                                nw.setPadding(16, 12, 12, 12);
                                // generateViewId gives each thumbnail a positive id that is not
                                // reused. The click listener uses that id to find its URL in
                                // img_ids_links.
                                int id = View.generateViewId();
                                nw.setId(id);

                                li.addView(nw);
                                // tie defaults
                                int int_img = R.drawable.ajax_loader;

                                // pdf icon
                                if (image_addr.contains(".pdf")) {
                                    int_img = R.drawable.pdf_img;
                                }
                                // save view ID and desired URL
                                img_ids_links.put(id, url);
                                // set listener to the view ID to open the link when clicked
                                nw.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The listener reads the URL through the tapped view's id
                                        // instead of capturing url. The id > 0 check ignores views
                                        // left without an id.
                                        int id = v.getId(); // get just clicked view ID
                                        if (id > 0) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(img_ids_links.get(id)));
                                            startActivity(intent);

                                        }

                                    }
                                });
                                new ImageLoader(getApplicationContext()).DisplayImage(url, int_img, nw);

                                String img_comm_inner = image.get("img_comment");
                                // A caption is added under the image only when its comment is
                                // non-empty.
                                if (img_comm_inner.length() > 0) {
                                    TextView tvem = new TextView(this);
                                    tvem.setText(img_comm_inner);
                                    tvem.setTextColor(Color.parseColor("#A52A2A"));

                                    tvem.setLayoutParams(new ActionBar.LayoutParams(
                                            ActionBar.LayoutParams.WRAP_CONTENT,
                                            ActionBar.LayoutParams.WRAP_CONTENT
                                    ));
                                    tvem.setTextSize(16);
                                    tvem.setPadding(12, 0, 16, 0);
                                    li.addView(tvem);
                                }

                            }
                        }
                    } else {

                        TextView tvc = new TextView(this);
                        tvc.setText("You need internet connection to view images. Refresh app when internet connection exist. Go back to Jobs view, click on 3 dots, select Refresh.");
                        tvc.setLayoutParams(new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.WRAP_CONTENT,
                                ActionBar.LayoutParams.WRAP_CONTENT
                        ));
                        tvc.setTextSize(18);
                        tvc.setTextColor(Color.RED);
                        tvc.setTypeface(null, Typeface.BOLD);
                        tvc.setPadding(12, 0, 10, 0);

                        li.addView(tvc);
                    }
                    // empty line
                    TextView tvim = new TextView(this);
                    tvim.setText(" ");
                    tvim.setTypeface(null, Typeface.BOLD);
                    tvim.setLayoutParams(new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT
                    ));
                    tvim.setTextSize(18);
                    li.addView(tvim);

                    layout.addView(li);
                }
                // Set only after a matching entry was found and laid out, which keeps the check
                // below from closing the screen.
                job_found = 1;
            }

        } else {
            // With no job map loaded at all, the screen closes at once.
            finish();
        }

        // no job for this position
        if (job_found == 0) {
            finish();
        }
    }

    /**
     * Joins the address parts with single spaces. For example, "A1", "", "A3", "C", "S", "Z" give
     * "A1 A3 C S Z". The result is URI-encoded into a geo:0,0?q= search, and setPackage limits
     * which app handles it.
     */
    private void sendToMap() {
        String navigation = address1;
        if (address2 != null && !address2.isEmpty()) {
            navigation += " " + address2;
        }
        if (address3 != null && !address3.isEmpty()) {
            navigation += " " + address3;
        }

        String geoLocation = navigation + " " + city + " " + state + " " + zip;
        Intent intent_loc = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+Uri.encode(geoLocation) ));
        intent_loc.setPackage("com.google.android.apps.maps");
        startActivity(intent_loc);
    }


    /**
     * Shows a confirmation dialog chosen by cmp: start for "0", end for "1", and reset for any
     * other value. On YES it updates cmp, the local table, the labels and icon, and the JobList
     * map, reloads the list, and calls send_simple. Cancel changes nothing.
     */
    private void update_status() {
        String curr_time_str;

        save_local= new SavedDatesDatabase(context_view);

        Calendar calendar = Calendar.getInstance();
        // Only the last assignment reaches the dialog title. That is format1's 12-hour text, such
        // as "02:05 PM".
        curr_time_str = format.format(calendar.getTime());
        curr_time_str = format2.format(calendar.getTime());
        curr_time_str = format1.format(calendar.getTime());

        if (this.cmp.equals("0")) {
            // show alert
            // do you want to mark this job as started at HH:MM
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Do you want to mark this job started at "+ curr_time_str);
            // Both times are captured when the dialog is built, not when YES is tapped, so a
            // dialog left open records the earlier moment. actual_time_long is the full stored
            // form.
            final String actual_time = curr_time_str;
            final String actual_time_long = format.format(calendar.getTime());
            alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // cmp is changed before the local write and the map rebuild so both carry the
                    // new status "1".
                    cmp = "1";
                    //*******************************
                    save_local.update_main_table_start_end(cal_id, "start", actual_time_long, cmp);//update not started-> working
                    String getTimestampStart = actual_time + " [edit] ";
                    start_job_time.setText(getTimestampStart);
                    ad_status_view.setImageResource(R.drawable.working);
                    //**********************************************************
                    // update map and redisplay _simple
                    LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> new_dates_map_dates_saved = new LinkedHashMap<>();

                    for (Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> entry : JobList.dates_map_dates_saved.entrySet()) {
                        String key_dates = entry.getKey();
                        LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> date_map = entry.getValue();

                        LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> day_map = new LinkedHashMap<>();

                        // for each date of employee
                        for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> entry_dates : date_map.entrySet()) {
                            String date_date = entry_dates.getKey();

                            LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> projects_map = entry_dates.getValue();

                            LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> new_projects_map = new LinkedHashMap<>();
                            HashMap<Integer, HashMap<String, String>> new_agenda_map;

                            for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> agenda : projects_map.entrySet()) {
                                new_agenda_map = new HashMap<>();
                                HashMap<String, String> map;
                                HashMap<Integer, HashMap<String, String>> agenda_map = agenda.getValue();

                                // Project keys are Integers, while cal_id is a String, so the
                                // match is made on the key's decimal text.
                                String cal_id_selected = agenda.getKey().toString();
                                // copy as is unless it is the selected job
                                if (!cal_id.equals(cal_id_selected)) {
                                    new_projects_map.put(agenda.getKey(), agenda_map);
                                } else {
                                    for (Map.Entry<Integer, HashMap<String, String>> agenda_line : agenda_map.entrySet()) {
                                        map = new HashMap<>();
                                        if (agenda_line.getKey().equals(0)) {
                                            // The old field map is copied into a new one, so the
                                            // entry being replaced is not changed in place.
                                            map.putAll(agenda_line.getValue());
                                            map.put("cmp", cmp);
                                            map.put("j_start", actual_time_long);
                                            new_agenda_map.put(agenda_line.getKey(), map);
                                        } else {
                                            new_agenda_map.put(agenda_line.getKey(), agenda_line.getValue());
                                        }
                                    }
                                    new_projects_map.put(agenda.getKey(), new_agenda_map);
                                }
                            }
                            day_map.put(date_date, new_projects_map);
                        }
                        new_dates_map_dates_saved.put(key_dates, day_map);
                    }

                    // The new content is put into the same JobList map object rather than
                    // replacing the reference. Code holding that map sees the update, and clearing
                    // first drops keys that no longer exist.
                    JobList.dates_map_dates_saved.clear();
                    JobList.dates_map_dates_saved.putAll(new_dates_map_dates_saved);
                    // Reloads the list for the date and name currently shown there, so its row
                    // reflects the new status.
                    JobList.jobListOnLoad(JobList.date_shown, JobList.name_shown);//remove and load again
                    // Clearing the temporary map is safe here because putAll has already copied
                    // its top-level entries into JobList's map.
                    new_dates_map_dates_saved.clear();
                    //**********************************************************

                    send_simple(actual_time_long, "start");
                }
            });

            // Cancel only closes the dialog, so cmp and the labels stay as they were.
            alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            alert.show();


        } else if (this.cmp.equals("1")) {
            // show alert
            // do you want to mark this job as ended at HH:MM
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Do you want to mark this job ended at "+ curr_time_str);
            final String actual_time = curr_time_str;
            final String actual_time_long = format.format(calendar.getTime());
            alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // cmp becomes "2" before the write and the rebuild, so both the local table
                    // and the list see the job as finished.
                    cmp = "2";
                    //*******************************
                    save_local.update_main_table_start_end(cal_id, "end", actual_time_long, cmp);//update working-> finished
                    String getTimestampEnd = actual_time + " [edit] ";
                    end_job_time.setText(getTimestampEnd);
                    ad_status_view.setImageResource(R.drawable.check_mark_w);
                    //**********************************************************
                    // update map and redisplay _simple
                    LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> new_dates_map_dates_saved = new LinkedHashMap<>();

                    for (Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> entry : JobList.dates_map_dates_saved.entrySet()) {
                        String key_dates = entry.getKey();
                        LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> date_map = entry.getValue();

                        LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> day_map = new LinkedHashMap<>();

                        // for each date of employee
                        for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> entry_dates : date_map.entrySet()) {
                            String date_date = entry_dates.getKey();

                            LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> projects_map = entry_dates.getValue();

                            LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> new_projects_map = new LinkedHashMap<>();
                            HashMap<Integer, HashMap<String, String>> new_agenda_map;

                            int total_projects = projects_map.size();

                            int y = 1;

                            for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> agenda : projects_map.entrySet()) {
                                if (y > total_projects) {
                                    break;
                                } else {
                                    new_agenda_map = new HashMap<>();
                                    HashMap<String, String> map;
                                    HashMap<Integer, HashMap<String, String>> agenda_map = agenda.getValue();

                                    String cal_id_selected = agenda.getKey().toString();
                                    // copy as is unless it is the selected job
                                    if (!cal_id.equals(cal_id_selected)) {
                                        new_projects_map.put(agenda.getKey(), agenda_map);
                                    } else {
                                        for (Map.Entry<Integer, HashMap<String, String>> agenda_line : agenda_map.entrySet()) {
                                            map = new HashMap<>();
                                            if (agenda_line.getKey().equals(0)) {
                                                map.putAll(agenda_line.getValue());
                                                map.put("cmp", cmp);
                                                map.put("j_end", actual_time_long);
                                                new_agenda_map.put(agenda_line.getKey(), map);
                                            } else {
                                                new_agenda_map.put(agenda_line.getKey(), agenda_line.getValue());
                                            }
                                        }
                                        new_projects_map.put(agenda.getKey(), new_agenda_map);
                                    }
                                    y++;
                                }
                            }
                            day_map.put(date_date, new_projects_map);
                        }
                        new_dates_map_dates_saved.put(key_dates, day_map);
                    }

                    JobList.dates_map_dates_saved.clear();
                    JobList.dates_map_dates_saved.putAll(new_dates_map_dates_saved);
                    JobList.jobListOnLoad(JobList.date_shown, JobList.name_shown);//remove and load again
                    new_dates_map_dates_saved.clear();
                    //**********************************************************

                    send_simple(actual_time_long, "end");
                }
            });

            alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            alert.show();
        } else {
            // show alert
            // do you want to reset this job to not started
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(" Do you want to reset this job to 'not started'? ");
            final String actual_time_long = format.format(calendar.getTime());
            alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    cmp = "0";
                    //*******************************
                    save_local.update_main_table_start_end(cal_id, "start", "0000-00-00 00:00:00", cmp);//update not started<-
                    save_local.update_main_table_start_end(cal_id, "end", "0000-00-00 00:00:00", cmp);//
                    String getTimestampStart = " job not started [edit] ";
                    start_job_time.setText(getTimestampStart);
                    getTimestampStart = " job not finished [edit] ";
                    end_job_time.setText(getTimestampStart);
                    ad_status_view.setImageResource(R.drawable.start_flag_w);
                    Toast.makeText(DetailsActivity.this, "work not started", Toast.LENGTH_LONG).show();
                    //**********************************************************
                    // update map and redisplay _simple
                    LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> new_dates_map_dates_saved = new LinkedHashMap<>();

                    for (Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> entry : JobList.dates_map_dates_saved.entrySet()) {
                        String key_dates = entry.getKey();
                        LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> date_map = entry.getValue();

                        LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> day_map = new LinkedHashMap<>();

                        // for each date of employee
                        for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> entry_dates : date_map.entrySet()) {
                            String date_date = entry_dates.getKey();

                            LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> projects_map = entry_dates.getValue();

                            LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> new_projects_map = new LinkedHashMap<>();
                            HashMap<Integer, HashMap<String, String>> new_agenda_map;

                            for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> agenda : projects_map.entrySet()) {
                                new_agenda_map = new HashMap<>();
                                HashMap<String, String> map;
                                HashMap<Integer, HashMap<String, String>> agenda_map = agenda.getValue();

                                String cal_id_selected = agenda.getKey().toString();
                                // copy as is unless it is the selected job
                                if (!cal_id.equals(cal_id_selected)) {
                                    new_projects_map.put(agenda.getKey(), agenda_map);
                                } else {
                                    for (Map.Entry<Integer, HashMap<String, String>> agenda_line : agenda_map.entrySet()) {
                                        map = new HashMap<>();
                                        if (agenda_line.getKey().equals(0)) {
                                            map.putAll(agenda_line.getValue());
                                            map.put("cmp", cmp);
                                            // The in-memory map gets empty strings instead of
                                            // zeroed timestamps. initialize_job reads both forms
                                            // as not started.
                                            map.put("j_start", "");
                                            map.put("j_end", "");
                                            new_agenda_map.put(agenda_line.getKey(), map);
                                        } else {
                                            new_agenda_map.put(agenda_line.getKey(), agenda_line.getValue());
                                        }
                                    }
                                    new_projects_map.put(agenda.getKey(), new_agenda_map);
                                }
                            }
                            day_map.put(date_date, new_projects_map);
                        }
                        new_dates_map_dates_saved.put(key_dates, day_map);
                    }

                    JobList.dates_map_dates_saved.clear();
                    JobList.dates_map_dates_saved.putAll(new_dates_map_dates_saved);
                    JobList.jobListOnLoad(JobList.date_shown, JobList.name_shown);//remove and load again
                    new_dates_map_dates_saved.clear();
                    //**********************************************************
                    send_simple(actual_time_long, "delete");
                }
            });

            alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            alert.show();
        }
    }

    /**
     * Writes the status change to the local store first, so it is kept even offline. It uploads
     * only when a connected network is present; otherwise nothing else is tried here.
     */
    public void send_simple(String time, String type) {
        save_local= new SavedDatesDatabase(context_view);
        // getUpdateResult is called before and after the write, and its return value is not used.
        save_local.getUpdateResult();

        // "delete" goes to updateStatusDel with only the job id. Every other type goes to
        // updateStatus with the status, time and type.
        if (type.equals("delete")) {
            save_local.updateStatusDel(cal_id);
        } else {
            save_local.updateStatus(cal_id, cmp, time, type);
        }
        save_local.getUpdateResult();

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network, as in airplane mode, or one that is not connected skips the
        // upload and leaves only the local record.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // Parameters sent with every upload: job id, user id, timestamp, status and type,
            // added in that order.
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("cal_id", cal_id));
            params.add(new Pair<String, String>("uid", user_uid));
            params.add(new Pair<String, String>("time", time));
            params.add(new Pair<String, String>("cmp", cmp));
            params.add(new Pair<String, String>("type", type));

            // server
            new AddToServer().addUpdate(params);
        }

    }



    /* Photo capture */
    private void select_picture() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        activityResultLaunch_SelectImage.launch(Intent.createChooser(intent,"Select Picture"));
    }

    /**
     * Both storage and camera permissions must be granted before the photo dialog opens. Either
     * way the same two-item request is made, in storage-then-camera order, which
     * onRequestPermissionsResult relies on when it reads grantResults[0] and [1].
     */
    private void check_camera_permission() {

        if ((checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                || (checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{
                        WRITE_EXTERNAL_STORAGE, CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);

            } else {// No explanation needed
                requestPermissions(new String[]{
                        WRITE_EXTERNAL_STORAGE, CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            selectImage();
        }
    }

    /**
     * Requests the storage permission named in the array below under the read request code. The
     * result recreates the activity on grant or shows a toast on denial.
     */
    private void check_external_storage_read_permission() {
        if ((checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(new String[]{
                        WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {// No explanation needed
                requestPermissions(new String[]{
                        WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Both request codes are handled here. The storage grant restarts the activity to rebuild the
     * images, the camera grant opens the photo dialog, and a denial shows a toast only.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // recreate() runs onCreate and initialize_job again, so the image section is
                    // built with the permission now granted.
                    recreate();
                } else {
                    Toast.makeText(context_view,
                            "Permission to use media storage is denied. Allow usage in Settings", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // An empty or one-item result, such as from an interrupted request, fails this
                // check and shows the denial toast.
                if ((grantResults.length > 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // Both results are checked: storage and camera, in the request array's order.
                    selectImage();
                } else {
                    Toast.makeText(context_view,
                            "Permission to use camera or media storage is denied. Allow camera use in Settings", Toast.LENGTH_LONG).show();
                }
                break;
            }

        }
    }

    /**
     * Shows a three-choice dialog. Take Photo goes to take_picture and Choose from Library goes to
     * select_picture; each choice is matched by its label text, so renaming an item also needs the
     * matching comparison changed.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library","Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context_view);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    take_picture();
                } else if (items[item].equals("Choose from Library")) {
                    select_picture();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /*for image capture */

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir( Environment.DIRECTORY_PICTURES);
        // createTempFile adds random characters between the prefix and ".jpg", so two photos taken
        // within the same second still get different names. The folder is the app's own external
        // Pictures directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Opens the camera only when external storage is mounted writable, a camera app can handle the
     * intent, and the temp file was created. If a camera app is missing or the file cannot be
     * created, nothing happens and no message is shown.
     */
    private void take_picture() {

       // Check if the external storage can be written
        if (isExternalStorageWritable()) {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The camera app writes through a content URI from FileProvider rather than a
                    // file path. The authority string must match the provider declared for this
                    // app.
                    Uri photoURI = FileProvider.getUriForFile(this, "com.rentera.stm.fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The capture intent is wrapped in a chooser. The capture callback opens the
                    // comment screen only on RESULT_OK.
                    activityResultLaunch_CaptureImage.launch(Intent.createChooser(takePictureIntent,"Take Picture"));
                }
            }
        } else {
            Toast.makeText(DetailsActivity.this, "Phone can't save pictures", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only for MEDIA_MOUNTED. A read-only mount or removed storage gives false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Used below API 23. A null cursor falls back to the URI's own path; otherwise the first row's
     * DATA column is returned.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) { // Source is Dropbox or other similar local file path
            result = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }

    /**
     * Takes a document URI whose ID has the form "type:number", e.g. "image:57" gives "57", or
     * whose ID is the number itself, or a plain content URI ending in the number. That number is
     * looked up as a MediaStore image _ID. Returns "" when no row matches.
     */
    private String getRealPathFromURI_API23(Uri uri){
        String filePath = "";
        String wholeID = DocumentsContract.isDocumentUri(this, uri) ? DocumentsContract.getDocumentId(uri) : uri.getLastPathSegment();

        // The part after the colon, or all of it when there is none
        String id = wholeID.substring(wholeID.indexOf(':') + 1);
        String[] column = { MediaStore.Images.Media.DATA };

        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";
        Cursor cursor = getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);
        int columnIndex = cursor.getColumnIndex(column[0]);
        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    /**
     * Sets the mode to 1 and loads the picker's starting time. The View parameter is not read.
     */
    public void showTimePickerDialog_start(View v) {
        this.start_end_timepicker=1;
        cal.setTime(new Date());
        // Only a value longer than 15 characters has a full "HH:mm" at positions 11–15. For
        // example, a time part of 07:45:00 gives hr_pick 7 and min_pick 45, while "" falls back to
        // the current time.
        if (this.actual_start.length()>15) {
            try {
                this.hr_pick = Integer.parseInt(this.actual_start.substring(11, 13));
            } catch(NumberFormatException e){ // nan
                this.hr_pick= cal.get(Calendar.HOUR_OF_DAY);
            }
            try {
                this.min_pick = Integer.parseInt(this.actual_start.substring(14, 16));
            } catch(NumberFormatException e){ // nan
                this.min_pick= cal.get(Calendar.MINUTE);
            }
        } else {
            this.hr_pick = cal.get(Calendar.HOUR_OF_DAY);
            this.min_pick = cal.get(Calendar.MINUTE);
        }

        // getFragmentManager() is the framework fragment manager, not the support one.
        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.show(getFragmentManager(), "timePicker");
    }

    /**
     * Same as the start picker, but sets mode 2 and reads actual_end.
     */
    public void showTimePickerDialog_end(View v) {
        this.start_end_timepicker=2;
        cal.setTime(new Date());
        if (this.actual_end.length()>15) {
            try {
                this.hr_pick = Integer.parseInt(this.actual_end.substring(11, 13));
            } catch(NumberFormatException e){ // nan
                this.hr_pick= cal.get(Calendar.HOUR_OF_DAY);
            }
            try {
                this.min_pick = Integer.parseInt(this.actual_end.substring(14, 16));
            } catch(NumberFormatException e){ // nan
                this.min_pick= cal.get(Calendar.MINUTE);
            }
        } else {
            this.hr_pick = cal.get(Calendar.HOUR_OF_DAY);
            this.min_pick = cal.get(Calendar.MINUTE);
        }

        TimePickerFragment newFragment = new TimePickerFragment();
        newFragment.show(getFragmentManager(), "timePicker");
    }

    /**
     * Turns hourOfDay and minute into a label and a stored timestamp for whichever picker is open.
     * It updates the status and map before the local write and upload, then clears the picker
     * mode.
     */
    public void set_start_end() {
        String hour_str = String.valueOf(this.hourOfDay);
        if (hour_str.length() == 1) {
            hour_str = "0" + hour_str;
        }
        String minute_str = String.valueOf(this.minute);
        if (minute_str.length() == 1) {
            minute_str = "0" + minute_str;
        }
        String time_to_print="";
        // The label uses a 12-hour form. For example, 14:05 gives "2:05PM " without zero padding,
        // 12:30 gives "12:30PM ", 9:05 gives "09:05AM ", and 0:05 gives "00:05AM ".
        if (this.hourOfDay>12) {
            time_to_print = String.valueOf(this.hourOfDay-12) + ":"+ minute_str + "PM ";
        } else if (this.hourOfDay==12) {
            time_to_print = hour_str + ":"+ minute_str + "PM ";
        } else {
            time_to_print = hour_str + ":"+ minute_str + "AM ";
        }

        // If the mode is neither 1 nor 2, these defaults (the zeroed time and an empty type) are
        // still passed on below.
        String selected_time="0000-00-00 00:00:00";
        String type_value="";

        if ( this.start_end_timepicker ==1) {
            start_job_time.setText(time_to_print + " [edit] ");
            // The date comes from the scheduled start, not from today. The picked time is appended
            // to its first ten characters with seconds set to ":00".
            selected_time = this.start.substring(0,10) + " " + hour_str + ":" + minute_str + ":00";
            type_value="start";
        } else if ( this.start_end_timepicker ==2) {
            end_job_time.setText(time_to_print + " [edit] ");
            selected_time = this.end.substring(0,10) + " " + hour_str + ":" + minute_str + ":00";
            type_value="end";
        }

        // update_status_w_time runs first so that cmp already holds the new status when
        // send_timepicker_time writes and uploads it.
        update_status_w_time(selected_time, type_value);
        send_timepicker_time(selected_time, type_value);
        this.start_end_timepicker=0;
    }

    /**
     * Writes the picked time to both local tables, then uploads only when a network is connected.
     * Offline, the change stays only in the local tables.
     */
    public void send_timepicker_time(String selected_time, String type_value) {
        ConnectivityManager cm = (ConnectivityManager) context_view.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        save_local = new SavedDatesDatabase(context_view);
        // save for local list to update
        save_local.updateStatus(cal_id, this.cmp, selected_time, type_value);
        // save to main table for send to server
        save_local.update_main_table_start_end(cal_id, type_value, selected_time, this.cmp);
        if (activeNetwork != null && activeNetwork.isConnected()) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<String, String>("cal_id", cal_id));
            params.add(new Pair<String, String>("uid", user_uid));
            params.add(new Pair<String, String>("time", selected_time));
            params.add(new Pair<String, String>("type", type_value));
            params.add(new Pair<String, String>("cmp", this.cmp));
            new AddToServer().addUpdate(params);
        }
    }


    /**
     * Applies a picked time to the status and the JobList map. A start time moves "0" to "1", and
     * an end time moves "0" or "1" to "2". Otherwise cmp is kept, so editing the start of a
     * finished job leaves it finished. The map rebuild and list reload run in every case.
     */
    private void update_status_w_time(String selected_time, String type_value) {
        if (type_value.equals("start")) {
            // Only a not-started job changes status here. Editing the start of a working job
            // updates just the timestamp.
            if (this.cmp.equals("0")) {
                this.cmp = "1";
                ad_status_view.setImageResource(R.drawable.working);
                Toast.makeText(context_view, "work started at " + selected_time, Toast.LENGTH_LONG).show();
            }
            //**********************************************************
            // update map and redisplay _simple
            LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> new_dates_map_dates_saved = new LinkedHashMap<>();

            for (Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> entry : JobList.dates_map_dates_saved.entrySet()) {
                String key_dates = entry.getKey();
                LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> date_map = entry.getValue();

                LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> day_map = new LinkedHashMap<>();

                // for each date of employee
                for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> entry_dates : date_map.entrySet()) {
                    String date_date = entry_dates.getKey();
                    LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> projects_map = entry_dates.getValue();
                    LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> new_projects_map = new LinkedHashMap<>();
                    HashMap<Integer, HashMap<String, String>> new_agenda_map;
                    for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> agenda : projects_map.entrySet()) {
                        new_agenda_map = new HashMap<>();
                        HashMap<String, String> map;
                        HashMap<Integer, HashMap<String, String>> agenda_map = agenda.getValue();

                        String cal_id_selected = agenda.getKey().toString();
                        // copy as is unless it is the selected job
                        if (!cal_id.equals(cal_id_selected)) {
                            new_projects_map.put(agenda.getKey(), agenda_map);
                        } else {
                            for (Map.Entry<Integer, HashMap<String, String>> agenda_line : agenda_map.entrySet()) {
                                map = new HashMap<>();
                                if (agenda_line.getKey().equals(0)) {
                                    map.putAll(agenda_line.getValue());
                                    map.put("cmp", this.cmp);
                                    map.put("j_start", selected_time);
                                    new_agenda_map.put(agenda_line.getKey(), map);
                                } else {
                                    new_agenda_map.put(agenda_line.getKey(), agenda_line.getValue());
                                }
                            }
                            new_projects_map.put(agenda.getKey(), new_agenda_map);
                        }
                    }
                    day_map.put(date_date, new_projects_map);
                }
                new_dates_map_dates_saved.put(key_dates, day_map);
            }

            JobList.dates_map_dates_saved.clear();
            JobList.dates_map_dates_saved.putAll(new_dates_map_dates_saved);
            JobList.jobListOnLoad(JobList.date_shown, JobList.name_shown);//remove and load again
            new_dates_map_dates_saved.clear();
            //**********************************************************

        } else if (type_value.equals("end")) {
            // An end time finishes the job even when it was never started, because "0" is accepted
            // as well as "1".
            if (this.cmp.equals("1") || this.cmp.equals("0")) {
                this.cmp = "2";
                ad_status_view.setImageResource(R.drawable.check_mark_w);
                Toast.makeText(context_view, "work finished at " + selected_time , Toast.LENGTH_LONG).show();
            }
            //**********************************************************
            // update map and redisplay _simple
            LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> new_dates_map_dates_saved = new LinkedHashMap<>();

            for (Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> entry : JobList.dates_map_dates_saved.entrySet()) {
                String key_dates = entry.getKey();
                LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> date_map = entry.getValue();

                LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> day_map = new LinkedHashMap<>();

                // for each date of employee
                for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> entry_dates : date_map.entrySet()) {
                    String date_date = entry_dates.getKey();

                    LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> projects_map = entry_dates.getValue();

                    LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> new_projects_map = new LinkedHashMap<>();
                    HashMap<Integer, HashMap<String, String>> new_agenda_map;

                    int total_projects = projects_map.size();

                    int y = 1;

                    for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> agenda : projects_map.entrySet()) {
                        if (y > total_projects) {
                            break;
                        } else {
                            new_agenda_map = new HashMap<>();
                            HashMap<String, String> map;
                            HashMap<Integer, HashMap<String, String>> agenda_map = agenda.getValue();

                            String cal_id_selected = agenda.getKey().toString();
                            // copy as is unless it is the selected job
                            if (!cal_id.equals(cal_id_selected)) {
                                new_projects_map.put(agenda.getKey(), agenda_map);
                            } else {
                                for (Map.Entry<Integer, HashMap<String, String>> agenda_line : agenda_map.entrySet()) {
                                    map = new HashMap<>();
                                    if (agenda_line.getKey().equals(0)) {
                                        map.putAll(agenda_line.getValue());
                                        map.put("cmp", this.cmp);
                                        map.put("j_end", selected_time);
                                        new_agenda_map.put(agenda_line.getKey(), map);
                                    } else {
                                        new_agenda_map.put(agenda_line.getKey(), agenda_line.getValue());
                                    }
                                }
                                new_projects_map.put(agenda.getKey(), new_agenda_map);
                            }
                            y++;
                        }
                    }
                    day_map.put(date_date, new_projects_map);
                }
                new_dates_map_dates_saved.put(key_dates, day_map);
            }

            JobList.dates_map_dates_saved.clear();
            JobList.dates_map_dates_saved.putAll(new_dates_map_dates_saved);
            JobList.jobListOnLoad(JobList.date_shown, JobList.name_shown);//remove and load again
            new_dates_map_dates_saved.clear();
            //**********************************************************
        }
    }


    /**
     * Appends one image row, with an optional caption, to the end of the layout. It depends on the
     * static progress, layout and context_view, so it needs an instance that has already run
     * onCreate. It hides the progress spinner first.
     */
    public static void reload_after_image(String image_location, String img_comment) {
        progress.setVisibility(View.INVISIBLE);

        LinearLayout li = new LinearLayout(context_view);
        ActionBar.LayoutParams lpI = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT
        );
        li.setLayoutParams(lpI);

        li.setOrientation(LinearLayout.VERTICAL);
        li.setGravity(Gravity.START);
        li.setPadding(12, 0, 12, 0);

        String url = "https://images.example/" + image_location;

        ImageView nw = new ImageView(context_view);
        // Starts as View.NO_ID, which is -1. The view keeps that id unless generateViewId is
        // available, and the id > 0 check in the listener then makes taps do nothing.
        int id = View.NO_ID;
        nw.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT
        ));
        nw.setPadding(16, 12, 12, 12);
        // generateViewId exists only from API 17 (JELLY_BEAN_MR1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            id = View.generateViewId();
            nw.setId(id);
        }

        li.addView(nw);
        // save view ID and desired URL
        img_ids_links.put(id, url);
        // set listener to the view ID to open the link when clicked
        nw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId(); // get just clicked view ID
                if (id > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(img_ids_links.get(id)));
                    context_view.startActivity(intent);

                }
            }
        });

        int int_img=R.drawable.ajax_loader;
        // Here the PDF test runs on the full URL rather than on the stored location.
        if (url.contains(".pdf")) {
            int_img = R.drawable.pdf_img;
        }

        new ImageLoader(context_view.getApplicationContext()).DisplayImage(url, int_img, nw);

        // A caption is added only for a non-empty comment.
        if (img_comment.length() > 0) {
            TextView tvem = new TextView(context_view);
            tvem.setText(img_comment);
            tvem.setTextColor(Color.parseColor("#A52A2A"));

            tvem.setLayoutParams(new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT
            ));
            tvem.setTextSize(16);
            tvem.setPadding(12, 0, 16, 0);
            li.addView(tvem);
        }

        // The new row lands after the rows initialize_job added, including any earlier image
        // section.
        layout.addView(li);
    }



}
