/*
 * Robolectric tests cover clocking in and out from JobList's menu, GPS tracking that stamps
 * arrival and leave estimates on calendar entries, and time marked by hand in MarkTime. Each test
 * acts through menus, alert dialogs and pickers. Results are checked in up to three places: the
 * backend state from BackendServer.state(), the local user row from DatabaseHandler, and the
 * pending queues in SavedDatesDatabase, which count as sent once empty. Location fixes are fed
 * through simulateLocation, each 20 seconds of elapsed time after the last, and waitFor polls for
 * results that arrive later.
 */
package com.rentera.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import backend.BackendServer;
import library.DatabaseHandler;
import library.SavedDatesDatabase;

public class ClockTest extends AppTest {

    /**
     * Marks both a clock record still open and a GPS estimate not yet set.
     */
    static final String ZERO = "0000-00-00 00:00:00";
    static final String TODAY = LocalDate.now().toString();

    /**
     * Number of fixes simulated so far, used to space their elapsed-time stamps; JUnit 4 makes a
     * new instance for each test, so it starts at zero.
     */
    private long step;

    @Test
    public void clockInAndOutFromTheMenu() throws Exception {
        JobList jobList = login(TOM, "tom123");
        Menu menu = shadowOf(jobList).getOptionsMenu();
        // Item 0 of the clock-in choices is expected to open a server clock record of type R with
        // no clock-out.
        clock(jobList, R.id.action_clock_in, "Currently Clocked OUT", 0);
        clocked("uid-12", "R", true);
        assertEquals("Y", user("clocked_in"));
        assertFalse(menu.findItem(R.id.action_clock_in).isVisible());
        assertTrue(menu.findItem(R.id.action_clock_out).isVisible());

        // After a process restart the clocked-in state must come back: the menu offers clock-out
        // and the GPS off button.
        restartProcess();
        jobList = startJobList();
        menu = shadowOf(jobList).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_clock_out).isVisible());
        assertTrue(menu.findItem(R.id.action_gps_off_button).isVisible());

        // Item 1 of the clock-out choices is expected to lead to MarkTime and leave the clock-in
        // open.
        clock(jobList, R.id.action_clock_out, "Currently Clocked IN and Working", 1);
        follow(jobList, MarkTime.class);
        waitFor("history with the open clock-in", () -> history() == 5);
        // Position 0 is drawn into the view built for position 1 as convertView, so the blank
        // start and missing picture show the adapter clears recycled fields instead of keeping row
        // 1's values.
        View open = ListContentMarkTime.list_mt.getAdapter().getView(0, row(1), ListContentMarkTime.list_mt);
        assertEquals("", ((TextView) open.findViewById(R.id.cell_start)).getText().toString());
        assertNull(((ImageView) open.findViewById(R.id.hist_pict)).getDrawable());

        // Item 0 of the clock-out choices closes the R record and sets clocked_in back to N.
        clock(jobList, R.id.action_clock_out, "Currently Clocked IN and Working", 0);
        clocked("uid-12", "R", false);
        assertEquals("N", user("clocked_in"));
        assertTrue(menu.findItem(R.id.action_clock_in).isVisible());
        assertFalse(menu.findItem(R.id.action_clock_out).isVisible());
    }

    @Test
    public void gpsTrackingRecordsArrivalAndLeave() throws Exception {
        allowLocation();
        JobList jobList = login(TOM, "tom123");
        ServiceController<GPStracker> tracker = clockInWithTracking(jobList, "uid-12");
        // The first fix is expected to set gps_start on entry 1002 and the later fix farther away
        // to set gps_end, while the tracker keeps running.
        at(39.7817, -89.6501);
        estimated("1002", "gps_start");
        at(39.8100, -89.6000);
        estimated("1002", "gps_end");
        assertFalse(shadowOf(tracker.get()).isStoppedBySelf());
        // Entry 1003 must gain no arrival from these fixes.
        assertFalse(set(entry("1003"), "gps_start"));

        clock(jobList, R.id.action_clock_out, "Currently Clocked IN and Working", 0);
        // Clocking out is expected to stop the tracker service and close the G clock record.
        assertEquals(GPStracker.class.getName(), shadowApp().getNextStoppedService().getComponent().getClassName());
        clocked("uid-12", "G", false);

        restartProcess();
        jobList = startJobList();
        // After a restart, the first listed job's details must show 1002's stored estimates in the
        // hh:mm a form.
        shadowOf(ListContent.list_jobs).performItemClick(0);
        DetailsActivity details = follow(jobList, DetailsActivity.class);
        assertEquals(shown(entry("1002").getString("gps_start")), text(details, R.id.gps_arrive_estimate));
        assertEquals(shown(entry("1002").getString("gps_end")), text(details, R.id.gps_leave_estimate));
    }

    @Test
    public void clockInWithOneLocationSendsOneAndStops() throws Exception {
        allowLocation();
        JobList jobList = login(TOM, "tom123");
        // Item 1 of the clock-in choices stores the GPS_ONCE request type and still opens a G
        // record.
        clock(jobList, R.id.action_clock_in, "Currently Clocked OUT", 1);
        clocked("uid-12", "G", true);
        assertEquals("GPS_ONCE", user("gps_request_type"));
        assertTrue(shadowOf(jobList).getOptionsMenu().findItem(R.id.action_gps_off_button).isVisible());

        GPStracker tracker = startedTracker().get();
        at(39.7817, -89.6501);
        estimated("1002", "gps_start");
        // One fix is enough for this tracker to stop itself.
        assertTrue(shadowOf(tracker).isStoppedBySelf());

        clock(jobList, R.id.action_clock_out, "Currently Clocked IN and Working", 0);
        clocked("uid-12", "G", false);
        // Clock-out starts a fresh tracker for the leave fix, and it too stops after one fix.
        tracker = startedTracker().get();
        at(39.8100, -89.6000);
        estimated("1002", "gps_end");
        assertTrue(shadowOf(tracker).isStoppedBySelf());
    }

    @Test
    public void locationClockInNeedsPermissionAndLocationService() throws Exception {
        JobList jobList = login(TOM, "tom123");
        // Without the location permission, item 1 starts a permission request instead of clocking
        // in.
        clock(jobList, R.id.action_clock_in, "Currently Clocked OUT", 1);
        ShadowActivity.PermissionsRequest request = shadowOf(jobList).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The denial is fed back by calling the result callback directly with the request's own
        // code.
        jobList.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Location service is disabled for WorkPlanner app.", title());
        assertEquals("N", user("clocked_in"));

        shadowApp().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but both providers off, a granted result must still end in
        // the disabled-location dialog.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Dialog denied = ShadowDialog.getLatestDialog();
        jobList.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // A new dialog must appear, and the unchanged title plus no started service show the
        // clock-in was refused again.
        assertNotSame(denied, ShadowDialog.getLatestDialog());
        assertEquals("Location service is disabled for WorkPlanner app.", title());
        assertEquals("N", user("clocked_in"));
        assertNull(shadowApp().getNextStartedService());
    }

    @Test
    public void arrivalAndLeaveRule() throws Exception {
        allowLocation();
        JobList jobList = login(MARIA, "maria123");
        clockInWithTracking(jobList, "uid-11");
        // The same point gave Tom's entry 1002 its arrival, yet the assertion below shows it marks
        // nothing for Maria.
        at(39.7817, -89.6501);
        String yesterday = LocalDate.now().minusDays(1).toString();
        // Today's saved jobs are moved under yesterday's key during the next fix and moved back
        // after it, so the fix near 1005 finds nothing for today and records nothing.
        JobList.dates_map_dates_saved.put(yesterday, JobList.dates_map_dates_saved.remove(TODAY));
        at(39.8010, -89.6600);
        JobList.dates_map_dates_saved.put(TODAY, JobList.dates_map_dates_saved.remove(yesterday));
        assertEquals(0, queued("gps_estimates"));
        assertEquals(ZERO, local("1005").get("gps_start"));

        // A fix at almost the same spot, with today's jobs back, sets 1005's arrival and drains
        // the queue.
        at(39.8011, -89.6601);
        estimated("1005", "gps_start");
        // Offline, later estimates stay local and wait in the gps_estimates queue.
        setOnline(false);
        // Coming back to the site after the arrival adds no new estimate.
        at(39.8010, -89.6600);
        assertEquals(0, queued("gps_estimates"));
        // Moving away writes the leave time into the local job at once.
        at(39.8200, -89.6600);
        assertFalse(local("1005").get("gps_end").startsWith("0"));
        at(39.8300, -89.6600);
        // The second fix away leaves exactly one row waiting, not two.
        assertEquals(1, queued("gps_estimates"));
        assertEquals(ZERO, entry("1002").getString("gps_start"));
    }

    @Test
    public void markedTimeIsSavedListedAndDeleted() throws Exception {
        MarkTime markTime = openMarkTime();
        LocalDate day = LocalDate.now().minusDays(5);
        // Until a date is picked, the start date label reads Today.
        pickTime(markTime, R.id.start_job_time_label, 9, 0);
        assertEquals("Today", text(markTime, R.id.start_job_date_label));
        pickDate(markTime, R.id.start_job_date_edit, day);
        DatePicker shown = ((DatePickerDialog) picker(markTime, R.id.start_job_date_edit)).getDatePicker();
        // Reopening the start date picker must show the chosen day; DatePicker months start at
        // zero, hence the + 1, and pick() confirms it again unchanged.
        assertEquals(day, LocalDate.of(shown.getYear(), shown.getMonth() + 1, shown.getDayOfMonth()));
        pick();
        pickTime(markTime, R.id.end_job_time_label, 11, 30);
        pickDate(markTime, R.id.end_job_date_edit, day);
        // Date labels show the full month name and the day of the month with no leading zero.
        String label = new SimpleDateFormat("MMMM d").format(java.sql.Date.valueOf(day));
        assertEquals(label, text(markTime, R.id.start_job_date_label));
        assertEquals(label, text(markTime, R.id.end_job_date_label));

        save(markTime);
        waitFor("history with the mark", () -> history() == 5);
        JSONObject mark = find("uid-12", day + " 09:00:00");
        assertEquals(day + " 11:30:00", mark.getString("clock_out"));
        // A hand-marked record is saved as type EM, and the form resets its label to Start Time.
        assertEquals("EM", mark.getString("type"));
        assertEquals("Start Time", text(markTime, R.id.start_job_date_label));

        // The new mark sits at row 4 and, as a marked row, shows a delete control.
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.cell_delete).getVisibility());
        shadowOf(ListContentMarkTime.list_mt).performItemClick(4);
        confirm("Delete Marked Time?");
        waitFor("history without the mark", () -> history() == 4);
        assertNull(find("uid-12", day + " 09:00:00"));
        // An EM record three days back at 13:00 survives, so only the clicked mark is deleted.
        assertEquals("EM", find("uid-12", LocalDate.now().minusDays(3) + " 13:00:00").getString("type"));
    }

    @Test
    public void markedTimeRefusals() throws Exception {
        MarkTime markTime = openMarkTime();
        // Saving with no times picked is refused.
        save(markTime);
        assertEquals("Please enter valid start and end times.", title());

        pickTime(markTime, R.id.start_job_time_label, 11, 0);
        // An end before the start on the same day is refused.
        pickTime(markTime, R.id.end_job_time_label, 9, 0);
        save(markTime);
        assertEquals("End time should be after start time.", title());

        LocalDate yesterday = LocalDate.now().minusDays(1);
        pickDate(markTime, R.id.start_job_date_edit, yesterday);
        pickTime(markTime, R.id.end_job_time_label, 12, 0);
        pickDate(markTime, R.id.end_job_date_edit, yesterday);
        save(markTime);
        // Yesterday 11:00 to 12:00 clashes with an existing record, so the save is refused and
        // nothing is stored.
        waitFor("overlap dialog", () -> "MARKED TIME EXISTS ALREADY".equals(title()));
        assertNull(find("uid-12", yesterday + " 11:00:00"));

        Dialog overlap = ShadowDialog.getLatestDialog();
        // Rows without a delete control must ignore clicks: the latest dialog stays the overlap
        // one.
        for (int i = 0; i < 4; i++) {
            if (row(i).findViewById(R.id.cell_delete).getVisibility() != View.VISIBLE) {
                shadowOf(ListContentMarkTime.list_mt).performItemClick(i);
                assertSame(overlap, ShadowDialog.getLatestDialog());
            }
        }
    }

    private MarkTime openMarkTime() {
        JobList jobList = login(TOM, "tom123");
        // Item 3 of the clock-in choices is expected to open MarkTime, with a history of four
        // rows.
        clock(jobList, R.id.action_clock_in, "Currently Clocked OUT", 3);
        MarkTime markTime = follow(jobList, MarkTime.class);
        waitFor("history", () -> history() == 4);
        return markTime;
    }

    private static int history() {
        return ListContentMarkTime.list_mt.getAdapter().getCount();
    }

    private static View row(int position) {
        // Each call builds a new row with no convertView, so rows never share state.
        return ListContentMarkTime.list_mt.getAdapter().getView(position, null, ListContentMarkTime.list_mt);
    }

    private static void pickTime(MarkTime markTime, int label, int hour, int minute) {
        ((TimePickerDialog) picker(markTime, label)).updateTime(hour, minute);
        pick();
    }

    private static void pickDate(MarkTime markTime, int edit, LocalDate date) {
        // Checks the date edit is visible first, since a hidden view still accepts performClick.
        assertTrue(markTime.findViewById(edit).isShown());
        ((DatePickerDialog) picker(markTime, edit)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        pick();
    }

    private static Dialog picker(MarkTime markTime, int view) {
        markTime.findViewById(view).performClick();
        // Idling lets the click's dialog appear before it is fetched as the latest.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void pick() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<GPStracker> clockInWithTracking(JobList jobList, String uid) {
        clock(jobList, R.id.action_clock_in, "Currently Clocked OUT", 2);
        confirm("Location Use In Background.");
        clocked(uid, "G", true);
        assertEquals("on", user("gpsOnOff"));
        return startedTracker();
    }

    private static ServiceController<GPStracker> startedTracker() {
        Intent started = shadowApp().getNextStartedService();
        assertEquals(GPStracker.class.getName(), started.getComponent().getClassName());
        // Builds the service with the intent the app started, then runs onCreate and
        // onStartCommand with flags 0 and start id 0.
        return Robolectric.buildService(GPStracker.class, started).create().startCommand(0, 0);
    }

    private void at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Elapsed time grows 20 seconds per fix, so fixes 1, 2 and 3 are stamped 20, 40 and 60 s,
        // while the wall time is the real clock.
        location.setElapsedRealtimeNanos(++step * 20_000_000_000L);
        locations().simulateLocation(location);
        // Idling runs the work the listeners posted in response to the fix.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowApplication shadowApp() {
        return shadowOf((Application) app());
    }

    private static ShadowLocationManager locations() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    private static void allowLocation() {
        shadowApp().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the GPS provider is switched on.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static void clock(JobList jobList, int menuId, String title, int item) {
        // Selects the menu item directly, checks the choice dialog's title, then clicks the choice
        // by index.
        jobList.onOptionsItemSelected(shadowOf(jobList).getOptionsMenu().findItem(menuId));
        assertEquals(title, title());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void confirm(String title) {
        assertEquals(title, title());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void save(MarkTime markTime) {
        markTime.findViewById(R.id.save_marked_time).performClick();
    }

    private static String user(String column) {
        // A new DatabaseHandler on each call reads the stored user row afresh.
        return new DatabaseHandler(app()).getUserDetails().get(column);
    }

    private static String shown(String time) throws Exception {
        // Turns a stored 24-hour timestamp into the details screen's 12-hour form, so a time of
        // 14:05:00 becomes 02:05 PM.
        return new SimpleDateFormat("hh:mm a").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time));
    }

    private static void estimated(String calId, String key) {
        // Stored means the server entry holds a set value and the local gps_estimates queue has
        // drained.
        waitFor(key + " stored", () -> set(entry(calId), key) && queued("gps_estimates") == 0);
    }

    private static boolean set(JSONObject entry, String key) {
        // A missing key defaults to 0, so both it and ZERO read as unset, while a real timestamp
        // starting with a nonzero year passes.
        return !entry.optString(key, "0").startsWith("0");
    }

    private static Map<String, String> local(String calId) {
        // Walks today's saved map through its nested maps, takes the first map of each job list
        // and returns the one with the matching cal_id; get() throws when none matches.
        return JobList.dates_map_dates_saved.get(TODAY).values().stream().flatMap(jobs -> jobs.values().stream())
                .map(job -> job.get(0)).filter(job -> calId.equals(job.get("cal_id"))).findFirst().get();
    }

    private static long queued(String table) {
        // Row count of a local table; zero means nothing waits to be sent.
        return DatabaseUtils.queryNumEntries(new SavedDatesDatabase(app()).getReadableDatabase(), table);
    }

    private static JSONObject entry(String calId) {
        return first("entries", "cal_id", calId, null, null);
    }

    private static void clocked(String uid, String type, boolean in) {
        waitFor("clock record", () -> {
            JSONObject c = first("clock", "uid", uid, "clock_out", ZERO);
            // Only the first open record for the uid is checked: clocked in needs it to be of the
            // given type, clocked out needs it absent or of another type, and both need
            // clock_times empty.
            return (c != null && c.optString("type").equals(type)) == in && queued("clock_times") == 0;
        });
    }

    private static JSONObject find(String uid, String clockIn) {
        return first("clock", "uid", uid, "clock_in", clockIn);
    }

    private static JSONObject first(String list, String key, String value, String key2, String value2) {
        try {
            JSONArray a = BackendServer.state().getJSONArray(list);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // A null key2 skips the second match; a missing key makes getString throw, which
                // surfaces as an AssertionError.
                if (o.getString(key).equals(value) && (key2 == null || o.getString(key2).equals(value2))) {
                    return o;
                }
            }
            return null;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
