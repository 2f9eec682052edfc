/*
 * Robolectric tests that drive the job detail, event, comment, time-picker and photo screens from
 * a logged-in job list. Each test checks three things: what the screen shows, what the local
 * SavedDatesDatabase keeps for job 1002, and what BackendServer's state holds. open logs in and
 * stores the resulting JobList in list, so it must run before tap, which clicks a row of
 * ListContent.list_jobs and builds whichever activity that click started. Screens stack by pausing
 * and stopping the lower controller; back destroys the top one and restarts the one below. rows
 * and images flatten the rows of R.id.ad_layout, and saved, queued and server read the local copy,
 * the local queues and the server entries.
 */
package com.rentera.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import library.SavedDatesDatabase;

public class DetailsTest extends AppTest {

    /**
     * Value that both the server and the local copy hold for j_start and j_end after a reset. The
     * status test compares it concatenated twice.
     */
    private static final String ZERO = "0000-00-00 00:00:00";
    /**
     * Set by open and read by tap, status and back. It is null until open has run.
     */
    private ActivityController<JobList> list;

    @Test
    public void jobRowShowsCustomerContactsCommentsTimesAndCharges() {
        open(TOM, "tom123");
        DetailsActivity fence = tap(0, DetailsActivity.class).get();
        // Row 0 is Tom's fence repair job, cal_id 1002, which the other tests also use.
        assertEquals("Green Acres HOA", text(fence, R.id.cust_name));
        assertEquals("\r\nAddress:\r\n12 Oak Street\r\nGate B\r\nSpringfield IL 62701\r\n", text(fence, R.id.address));
        assertEquals("5552002 5553002 board@greenacres.example",
                text(fence, R.id.phone) + " " + text(fence, R.id.mobile) + " " + text(fence, R.id.email));
        // Alternate phone, alternate email and the red comment block stay hidden because this job
        // has no alternate contacts and no comment of the user's yet.
        assertFalse(visible(fence, R.id.aphone) || visible(fence, R.id.aemail_t) || visible(fence, R.id.red_comments));
        assertEquals("Gate code 4411\r\n", text(fence, R.id.reg_comments));
        assertEquals("08:30 AM 10:00 AM", text(fence, R.id.hours) + " " + text(fence, R.id.houre));
        assertEquals(" not started [edit] ", text(fence, R.id.start_job_time));
        // List.toString joins the rows with ", ", and each row joins its cells with "|". The last
        // element is a row whose text is a single space.
        assertEquals("[Labor|Fence repair hours|90.00,  ]", rows(fence).toString());
        assertFalse(visible(fence, R.id.estimate_details_txt));

        // Row 2 carries an estimate, so its charges add Tax and Total lines. Worked example:
        // 1020.00 + 380.00 = 1400.00, plus 115.50 tax = 1515.50.
        DetailsActivity deck = tap(2, DetailsActivity.class).get();
        assertTrue(visible(deck, R.id.estimate_details_txt));
        assertEquals("[Decking|Cedar boards, sq ft|1020.00, Railing|Railing kit|380.00, Tax: |115.50, Total:  |1515.50,  ]",
                rows(deck).toString());
    }

    @Test
    public void imagesShowOnceDownloadedAndWhatIsNoImageKeepsItsPlaceholder() throws Exception {
        // With invalid image data disallowed, the shadow BitmapFactory decodes no bitmap from
        // bytes that are not an image, such as the PDF header uploaded next.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Adds a second image to job 1003 through the addImage endpoint. The image's bytes are a
        // PDF header, not a picture.
        HttpURLConnection pdf = (HttpURLConnection) new URL("https://www.jobsync.example/mobile/addImage.php").openConnection();
        pdf.setDoOutput(true);
        try (OutputStream out = pdf.getOutputStream()) {
            // Base64 padding "=" is written as %3D so that form decoding does not treat it as a
            // key/value separator.
            out.write(("cal_id=1003&uid=uid-11&cust_id=303&comment=Signed&time=now&image="
                    + Base64.getEncoder().encodeToString("%PDF-1.4".getBytes()).replace("=", "%3D")).getBytes());
        }
        assertEquals(200, pdf.getResponseCode());

        open(TOM, "tom123");
        DetailsActivity heater = tap(1, DetailsActivity.class).get();
        // Image cells render as "image" in rows. The heater job lists the earlier label photo
        // first, then the "Signed" upload.
        assertEquals("[ , Images added:  |image|Old heater label|image|Signed| ]", rows(heater).toString());
        List<ImageView> images = images(heater);
        waitFor("the JPEG", () -> size(images.get(0)).equals("8x8"));
        AtomicBoolean downloaded = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this flag is set only after every
        // task queued on it earlier has run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> downloaded.set(true));
        waitFor("every download", downloaded::get);
        // Runs anything those tasks posted to the main thread before the image views are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The image that failed to decode keeps the ajax_loader placeholder instead of a bitmap.
        assertEquals(R.drawable.ajax_loader, resId(images.get(1)));
    }

    @Test
    public void eventRowOpensTheEventAndACommentShowsWhenItComesBack() {
        // Maria's row 1 is a calendar event, so tapping it starts EventActivity instead of
        // DetailsActivity.
        open(MARIA, "maria123");
        ActivityController<EventActivity> event = tap(1, EventActivity.class);
        assertEquals("Team meeting 04:00 PM - 05:00 PM Weekly planning", text(event.get(), R.id.ev_title) + " "
                + text(event.get(), R.id.ev_hours) + " " + text(event.get(), R.id.ev_comment));

        event.get().findViewById(R.id.ev_add_comment).performClick();
        comment(event, "Agenda sent");
        // The new comment is shown first, followed by the earlier text under "Previous Comments".
        assertEquals("Your Comment: Agenda sent   Previous Comments: Weekly planning", text(event.get(), R.id.ev_comment));
        // The server stores the author's name with a parenthesised part, then the new comment,
        // then the older one after "<br>".
        waitFor("server comment", () -> server("1006", "cal_com").matches("Maria Lopez \\(.*\\): Agenda sent<br>Weekly planning"));
    }

    @Test
    public void statusGoesNotStartedWorkingFinishedAndResetEverywhere() {
        open(TOM, "tom123");
        // Before any status change, job 1002's row shows flag_orange, meaning not started.
        assertEquals(R.drawable.flag_orange, rowIcon(0));
        // cmp "1" marks the job started. The details button turns into working and the list row
        // into working_orange.
        status("started at", "1", R.drawable.working, R.drawable.working_orange);
        // The start time the server records begins with today's yyyy-MM-dd date.
        assertTrue(server("1002", "j_start").startsWith(LocalDate.now().toString()));
        assertEquals(server("1002", "j_start"), saved().get("j_start"));
        status("ended at", "2", R.drawable.check_mark_w, R.drawable.check_mark);
        assertEquals(server("1002", "j_end"), saved().get("j_end"));
        // cmp "0" resets the job, which clears both times to ZERO on the server and in the local
        // copy.
        status("reset this job", "0", R.drawable.start_flag_w, R.drawable.flag_orange);
        assertEquals(ZERO + ZERO, server("1002", "j_start") + server("1002", "j_end"));
        assertEquals(ZERO + ZERO, saved().get("j_start") + saved().get("j_end"));
    }

    @Test
    public void startAndEndTimeEditsReachTheScreenTheLocalCopyAndTheServer() {
        open(TOM, "tom123");
        ActivityController<DetailsActivity> details = tap(0, DetailsActivity.class);
        // Each time field opens a TimePickerDialog. Setting an end time also marks the job
        // finished, as the check_mark_w icon shows.
        details.get().findViewById(R.id.start_job_time).performClick();
        pickTime(9, 5);
        details.get().findViewById(R.id.end_job_time).performClick();
        pickTime(14, 30);
        // Right after picking, the end hour is not zero-padded ("2:30PM"). A re-opened screen
        // shows "02:30 PM", as checked below.
        assertEquals("09:05AM  [edit] 2:30PM  [edit] ", text(details.get(), R.id.start_job_time) + text(details.get(), R.id.end_job_time));
        assertEquals(R.drawable.check_mark_w, resId(details.get().findViewById(R.id.ad_status)));

        String day = LocalDate.now() + " ";
        // An empty updates table means every queued change has been sent. Waiting on both keeps
        // the later local-copy checks from racing the sender.
        waitFor("server times", () -> (day + "14:30:00").equals(server("1002", "j_end")) && queued("updates") == 0);
        // Picking the end time sets cmp to 2 on the server, the finished status.
        assertEquals(day + "09:05:00 2", server("1002", "j_start") + " " + server("1002", "cmp"));
        assertEquals(day + "09:05:00 " + day + "14:30:00 2", saved().get("j_start") + " " + saved().get("j_end") + " " + saved().get("cmp"));
        back(details, list);
        assertEquals(R.drawable.check_mark, rowIcon(0));
        DetailsActivity again = tap(0, DetailsActivity.class).get();
        // A freshly opened screen formats the stored times with a space before AM/PM and a
        // two-digit hour.
        assertEquals("09:05 AM [edit] 02:30 PM [edit] ", text(again, R.id.start_job_time) + text(again, R.id.end_job_time));
    }

    @Test
    public void jobCommentShowsOnTheJobAndReachesTheServer() {
        open(TOM, "tom123");
        ActivityController<DetailsActivity> details = tap(0, DetailsActivity.class);
        details.get().findViewById(R.id.ad_comment).performClick();
        comment(details, "Side gate locked");
        // red_comments, hidden in the first test, appears once the user has commented.
        assertTrue(visible(details.get(), R.id.red_comments));
        assertEquals("Your Comment: Side gate locked", text(details.get(), R.id.red_comments));
        // The local copy keeps the "Your Comment: " prefix. The server instead stores the author's
        // name, as the next check shows.
        assertEquals("Your Comment: Side gate locked", saved().get("cal_com"));
        // The wait also requires the comments queue to be empty, so the comment has left the
        // device.
        waitFor("server comment", () -> server("1002", "cal_com").matches("Tom Baker \\(.*\\): Side gate locked") && queued("comments") == 0);
        back(details, list);
        // A job with a comment of the user's shows flag_red in the list.
        assertEquals(R.drawable.flag_red, rowIcon(0));
    }

    @Test
    public void photoFromTheCameraIsScaledUploadedStoredAndShown() throws Exception {
        open(TOM, "tom123");
        // Mounted storage and a resolvable ACTION_IMAGE_CAPTURE handler let the screen go on to
        // offer the camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "com.example.camera", "com.example.camera.Camera"));
        ActivityController<DetailsActivity> details = tap(0, DetailsActivity.class);
        DetailsActivity d = details.get();

        d.findViewById(R.id.ad_camera).performClick();
        PermissionsRequest asked = shadowOf(d).getLastRequestedPermission();
        // With both permissions denied, the screen only shows a denial toast.
        d.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Permission to use camera or media storage is denied"));
        // With one of the two permissions granted, no photo dialog opens. Both are needed.
        d.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Grants the permissions at the application level too, in case the screen checks them
        // again after the callback.
        shadowOf((Application) app()).grantPermissions(asked.requestedPermissions);
        d.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add Photo!", shadowOf(choice).getTitle().toString());
        // Item 0 is the camera. Cancelling its result must not open the comment screen, and the
        // next started activity is the chooser.
        shadowOf(choice).clickOnItem(0);
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(d).getNextStartedActivity().getAction());

        d.findViewById(R.id.ad_camera).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult shot = shadowOf(d).getNextStartedActivityForResult();
        // The camera request is a chooser whose EXTRA_INTENT holds the capture intent, and that
        // intent names the output Uri.
        Uri output = ((Intent) shot.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 1600x1200 JPEG under the app's external Pictures directory, using the output
        // Uri's last path segment as the file name.
        try (OutputStream out = new FileOutputStream(new File(d.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(d).receiveResult(shot.intent, Activity.RESULT_OK, null);
        ActivityController<AddPhotoCommentActivity> photo = start(details, AddPhotoCommentActivity.class);
        ((EditText) photo.get().findViewById(R.id.uph_comment_text)).setText("New post set");
        // Offline, the save button shows an alert and leaves the screen open. Back online, the
        // same click finishes it.
        setOnline(false);
        photo.get().findViewById(R.id.uph_add).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You device doesn't have"));
        assertFalse(photo.get().isFinishing());
        setOnline(true);
        photo.get().findViewById(R.id.uph_add).performClick();
        assertTrue(photo.get().isFinishing());
        back(photo, details);

        // The 1600x1200 capture is shown at 1200x900, a factor of 0.75 on both sides (1600 × 0.75
        // = 1200, 1200 × 0.75 = 900).
        waitFor("the photo shown", () -> images(d).size() == 1 && size(images(d).get(0)).equals("1200x900"));
        assertTrue(rows(d).contains("image|New post set"));
        // The server's image list names the uploaded file 1002_1.jpg, stored with the comment.
        assertTrue(server("1002", "image_array").matches(".*1002_1\\.jpg.*New post set.*"));
        back(details, list);
        ListView rows = ListContent.list_jobs;
        // Once job 1002 has a photo, its list row shows icon_ph.
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.icon_ph).getVisibility());
    }

    @Test
    public void mapIconSendsTheAddressToTheMapsApp() {
        open(TOM, "tom123");
        DetailsActivity details = tap(0, DetailsActivity.class).get();
        details.findViewById(R.id.map_icon).performClick();
        Intent geo = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " com.google.android.apps.maps", geo.getAction() + " " + geo.getPackage());
        // The address's line breaks become single spaces, encoded as %20, in a geo:0,0 query.
        assertEquals("geo:0,0?q=12%20Oak%20Street%20Gate%20B%20Springfield%20IL%2062701", geo.getData().toString());
    }

    /** The device's media store, with one picture, number 57. */
    public static class MediaStoreWithOnePicture extends ContentProvider {
        /**
         * The only file path the provider returns. The test sets it before registering the
         * provider.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
            if (selection.equals(MediaStore.Images.Media._ID + "=?") && args[0].equals("57")) {
                // The row holds just the path, so the caller must request a single column.
                rows.addRow(new Object[] {path});
            }
            return rows;
        }

        /**
         * Type lookup, insert, delete and update are not supported here: they answer null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photoFromTheLibraryOpensTheCommentScreenWithItsFile() {
        MediaStoreWithOnePicture.path = "/sdcard/DCIM/fence.jpg";
        Robolectric.setupContentProvider(MediaStoreWithOnePicture.class, MediaStore.AUTHORITY);
        // With permissions granted up front, the camera button goes straight to the photo dialog.
        shadowOf((Application) app()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        open(TOM, "tom123");
        DetailsActivity d = tap(0, DetailsActivity.class).get();
        // The first pass cancels with no data. The second returns the Uri of picture 57, and only
        // that pass should start the comment screen.
        for (Uri picked : new Uri[] {null, Uri.parse("content://media/external/images/media/57")}) {
            d.findViewById(R.id.ad_camera).performClick();
            // Item 1 of the photo dialog picks from the library.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent,
                    picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        }
        Intent comment = shadowOf(d).getNextStartedActivity();
        assertEquals(AddPhotoCommentActivity.class.getName(), comment.getComponent().getClassName());
        // The comment screen gets the file path resolved through the provider, not the content
        // Uri, plus the job's cal_id.
        assertEquals("/sdcard/DCIM/fence.jpg 1002", comment.getStringExtra("photoPath") + " " + comment.getStringExtra("cal_id"));
    }

    private void open(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Login finishes its activity once the server accepts the credentials. The JobList is then
        // built from the intent the login screen started.
        waitFor("login", login::isFinishing);
        list = Robolectric.buildActivity(JobList.class, shadowOf(login).getNextStartedActivity()).setup();
        openJobList(list.get());
    }

    private <T extends Activity> ActivityController<T> tap(int row, Class<T> screen) {
        ListView rows = ListContent.list_jobs;
        // Builds a fresh row view and clicks it with both position and id equal to row.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return start(list, screen);
    }

    private static <T extends Activity> ActivityController<T> start(ActivityController<?> from, Class<T> screen) {
        // Pausing and stopping the caller mirrors it going to the background when the next screen
        // opens.
        from.pause().stop();
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        // Fails unless the last started intent targets the expected screen.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static void back(ActivityController<?> top, ActivityController<?> below) {
        // Destroys the top screen and brings the lower one back through onRestart and onResume,
        // where it can redraw from changed data.
        top.pause().stop().destroy();
        below.restart().resume();
    }

    private static void comment(ActivityController<?> from, String comment) {
        ActivityController<CommentsActivity> screen = start(from, CommentsActivity.class);
        ((EditText) screen.get().findViewById(R.id.comment_text)).setText(comment);
        screen.get().findViewById(R.id.ac_save).performClick();
        // Saving a comment must finish the comment screen before returning to the caller.
        assertTrue(screen.get().isFinishing());
        back(screen, from);
    }

    private void status(String question, String cmp, int detailsIcon, int rowIcon) {
        ActivityController<DetailsActivity> details = tap(0, DetailsActivity.class);
        details.get().findViewById(R.id.ad_status).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation title names the change, such as "started at", "ended at" or "reset this
        // job".
        assertTrue(shadowOf(dialog).getTitle().toString().contains(question));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the button posted to the main thread before the icon is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(detailsIcon, resId(details.get().findViewById(R.id.ad_status)));
        // Waits for the server's cmp and an empty updates queue, so the local copy checked next is
        // in its final state.
        waitFor("server status " + cmp, () -> cmp.equals(server("1002", "cmp")) && queued("updates") == 0);
        assertEquals(cmp, saved().get("cmp"));
        back(details, list);
        assertEquals(rowIcon, rowIcon(0));
    }

    private static void pickTime(int hour, int minute) {
        // The picker is shown through the main looper, so it exists only after idling. Idling
        // again applies the picked time.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every child of ad_layout must be a ViewGroup. Text cells give their text and any other view
     * gives "image".
     */
    private static List<String> rows(Activity details) {
        List<String> rows = new ArrayList<>();
        ViewGroup layout = details.findViewById(R.id.ad_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            for (View cell : cells((ViewGroup) layout.getChildAt(i))) {
                row.add(cell instanceof TextView ? ((TextView) cell).getText().toString() : "image");
            }
            rows.add(String.join("|", row));
        }
        return rows;
    }

    private static List<View> cells(ViewGroup group) {
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            cells.add(group.getChildAt(i));
        }
        return cells;
    }

    /**
     * Looks only two levels deep: the rows of ad_layout and their direct children.
     */
    private static List<ImageView> images(Activity details) {
        List<ImageView> images = new ArrayList<>();
        for (View row : cells(details.findViewById(R.id.ad_layout))) {
            for (View cell : cells((ViewGroup) row)) {
                if (cell instanceof ImageView) {
                    images.add((ImageView) cell);
                }
            }
        }
        return images;
    }

    private static String size(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Gives "" for a drawable that is not a bitmap, such as a resource placeholder.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() + "x"
                + ((BitmapDrawable) drawable).getBitmap().getHeight() : "";
    }

    private static int resId(ImageView view) {
        // The resource id the drawable was created from, as recorded by its shadow.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int rowIcon(int row) {
        ListView rows = ListContent.list_jobs;
        // Builds a fresh row view each call, so the icon reflects the adapter's current data.
        return resId(rows.getAdapter().getView(row, null, rows).findViewById(R.id.icon1));
    }

    private static HashMap<String, String> saved() {
        // Walks the three nested maps of saved details and returns the first record under job
        // 1002. It gives null if no record is found.
        for (var names : new SavedDatesDatabase(app()).getDataDetails().values()) {
            for (var jobs : names.values()) {
                if (jobs.containsKey(1002)) {
                    return jobs.get(1002).get(0);
                }
            }
        }
        return null;
    }

    private static long queued(String table) {
        // Row count of a local queue table. Zero means nothing is left to send.
        return DatabaseUtils.queryNumEntries(new SavedDatesDatabase(app()).getReadableDatabase(), table);
    }

    private static String server(String calId, String key) {
        // Returns "" for a key missing from the entry, and null if no entry has the cal_id.
        JSONArray entries = BackendServer.state().optJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            if (entries.optJSONObject(i).optString("cal_id").equals(calId)) {
                return entries.optJSONObject(i).optString(key);
            }
        }
        return null;
    }
}
