/*
 * Robolectric tests of JobList. They cover the day list's rows and icons, stepping through days
 * and employees, the manager's all-employee time view, the date picker, refresh, the idle Waiter's
 * refresh, map markers with geocoded positions, and a manager calling or texting an employee.
 * Every test starts from login and reads rows by building fresh views from ListContent.list_jobs's
 * adapter. updateOnServer changes job 1002 on the server through AddToServer, so that only a
 * refresh can bring the change into the list. entry reads BackendServer's state and fails the test
 * when the entry is missing.
 */
package com.rentera.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import backend.BackendServer;
import library.AddToServer;
import library.DatePickerFragment;

public class JobListTest extends AppTest {

    @Test
    public void dayListShowsTheUsersJobsWithStatusIconsCountAndColour() {
        JobList jobList = login(TOM, "tom123");
        // Tom has three jobs today, and the header shows that count in parentheses.
        assertEquals("TODAY  (3)", text(jobList, R.id.date_view));
        assertEquals(Color.parseColor("#FFAD46"), ((ColorDrawable) jobList.findViewById(R.id.linear_name).getBackground()).getColor());
        assertEquals(3, rows());
        assertEquals("08:30 AM", ((TextView) row(0).findViewById(R.id.start_view)).getText().toString());
        assertEquals("Fence repair\r\n12 Oak Street\r\nGate B\r\nSpringfield IL 62701", label(0));
        assertEquals(R.drawable.flag_orange, icon(0));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.icon_ph).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.icon_estimate).getVisibility());
        // Row 2 is an estimate: it shows icon_estimate and hides the status icon.
        assertEquals(View.GONE, row(2).findViewById(R.id.icon1).getVisibility());
        // A non-manager gets no employee arrows and no phone menu item.
        assertFalse(visible(jobList, R.id.prev_name) || visible(jobList, R.id.next_name));
        assertFalse(item(jobList, R.id.action_phone_menu).isVisible());
    }

    @Test
    public void daysAndEmployeesMoveThroughTheServersData() {
        JobList jobList = login(MARIA, "maria123");
        assertEquals("Maria Lopez", text(jobList, R.id.name_view));
        // Maria starts as the first employee, so her previous-name arrow is hidden.
        assertEquals("TODAY  (6)", text(jobList, R.id.date_view));
        assertFalse(visible(jobList, R.id.prev_name));

        // Two steps forward reach Ana Silva, the last employee, where the next arrow disappears.
        click(jobList, R.id.next_name);
        click(jobList, R.id.next_name);
        assertEquals("Ana Silva", text(jobList, R.id.name_view));
        assertEquals(R.drawable.working, icon(0));
        assertFalse(visible(jobList, R.id.next_name));

        click(jobList, R.id.prev_date);
        waitFor("yesterday", () -> !visible(jobList, R.id.cover_progress));
        // Yesterday's header counts one job, yet Ana has none, so no_schedules shows.
        assertEquals(header(-1, 1), text(jobList, R.id.date_view));
        assertTrue(visible(jobList, R.id.no_schedules));

        // Stepping back from Ana gives Tom, whose job yesterday was finished.
        click(jobList, R.id.prev_name);
        assertEquals("Tom Baker", text(jobList, R.id.name_view));
        assertTrue(label(0).startsWith("Gutter cleaning"));
        assertEquals(R.drawable.check_mark, icon(0));

        click(jobList, R.id.next_date);
        assertEquals("TODAY  (6)", text(jobList, R.id.date_view));
        assertTrue(label(0).startsWith("Fence repair"));

        click(jobList, R.id.next_date);
        waitFor("tomorrow", () -> !visible(jobList, R.id.cover_progress));
        // Tomorrow's header counts two jobs, and Tom's first one is the faucet replacement.
        assertEquals(header(1, 2), text(jobList, R.id.date_view));
        assertTrue(label(0).startsWith("Faucet replacement"));

        click(jobList, R.id.jbl_today);
        assertEquals("TODAY  (6)", text(jobList, R.id.date_view));
        // Today's header still says 6 while Tom's list has 3 rows.
        assertEquals(3, rows());
    }

    @Test
    public void managersTimeViewListsEverybodyInTimeOrderAndSurvivesARestart() throws Exception {
        JobList jobList = login(MARIA, "maria123");
        // Cleared so that the assert below shows the relaunched screen geocoded this address
        // itself.
        FoundGeocoder.asked = null;
        jobList.onOptionsItemSelected(item(jobList, R.id.JB_job_list_all_time_button));
        // The all-time menu item finishes this JobList and starts a new one, which follow builds.
        assertTrue(jobList.isFinishing());
        assertTimeView(openJobList(follow(jobList, JobList.class)));
        assertEquals("7 Maple Avenue Springfield IL 62701", FoundGeocoder.asked);

        // The time view must come back the same after the app process restarts.
        restartProcess();
        assertTimeView(startJobList());
    }

    private static void assertTimeView(JobList jobList) {
        // The time view hides the employee bar and labels each row with the employee's name, a
        // line break and the start time, ordered by time across employees.
        assertFalse(visible(jobList, R.id.linear_name));
        assertEquals("TODAY  (6)", text(jobList, R.id.date_view));
        List<String> starts = new ArrayList<>();
        for (int i = 0; i < rows(); i++) {
            starts.add(((TextView) row(i).findViewById(R.id.start_view)).getText().toString());
        }
        assertEquals(Arrays.asList("Maria Lopez\r\n08:00 AM", "Tom Baker\r\n08:30 AM", "Ana Silva\r\n09:00 AM",
                "Tom Baker\r\n10:30 AM", "Tom Baker\r\n01:00 PM", "Maria Lopez\r\n04:00 PM"), starts);
    }

    @Test
    public void goToDateShowsThePickedDay() {
        JobList jobList = login(TOM, "tom123");
        DatePickerDialog dialog = openDatePicker(jobList);
        Calendar day = day(2);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until JobList.date_shown is the picked day in yyyy-MM-dd form and the loading
        // cover is gone.
        waitFor("picked day", () -> date(2).equals(JobList.date_shown) && !visible(jobList, R.id.cover_progress));
        assertEquals(header(2, 1), text(jobList, R.id.date_view));
        assertTrue(label(0).startsWith("Window sealing"));

        // Reopening the picker starts it on the day now shown.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), openDatePicker(jobList).getDatePicker().getDayOfMonth());
    }

    private static DatePickerDialog openDatePicker(JobList jobList) {
        jobList.onOptionsItemSelected(item(jobList, R.id.go_to_date_menu));
        // Idling lets the fragment transaction commit, so the picker can be found by its
        // "datePicker" tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) jobList.getFragmentManager().findFragmentByTag("datePicker");
        assertTrue(picker instanceof DatePickerFragment);
        return (DatePickerDialog) picker.getDialog();
    }

    @Test
    public void refreshShowsAChangeMadeOnTheServer() throws Exception {
        JobList jobList = login(TOM, "tom123");
        assertEquals(R.drawable.flag_orange, icon(0));
        // Marks job 1002 started on the server behind the list's back.
        updateOnServer("start", "1");
        // The first refresh gets replies with the "aemail" key renamed. The list still shows three
        // jobs and stays visible.
        withReplies(reply -> reply.replace("\"aemail\":", "\"aemail_\":"),
                () -> jobList.onOptionsItemSelected(item(jobList, R.id.action_refresh)));
        assertEquals("TODAY  (3)", text(jobList, R.id.date_view));
        assertTrue(visible(jobList, R.id.listFragment));
        // A second, unaltered refresh picks up the server change and shows the job as started.
        jobList.onOptionsItemSelected(item(jobList, R.id.action_refresh));
        waitFor("refreshed list", () -> icon(0) == R.drawable.working_orange);
    }

    @Test
    public void idleWaiterRefreshesAndAnInteractionRestartsTheCount() throws Exception {
        JobList jobList = login(TOM, "tom123");
        // The server now has job 1002 finished, which only a refresh will show.
        updateOnServer("end", "2");
        Waiter waiter = ((ControlApplication) app()).waiter;
        // With a 1000 ms period, each 1100 ms sleep is longer than one idle period.
        waiter.setPeriod(1000);
        jobList.onUserInteraction();
        tick(waiter);
        Thread.sleep(1100);
        // A user interaction right before the ticks restarts the idle count, so no refresh happens
        // and the job keeps flag_orange.
        jobList.onUserInteraction();
        tick(waiter);
        tick(waiter);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(jobList, R.id.offline));
        assertEquals(R.drawable.flag_orange, icon(0));

        // With no interaction during this sleep, the ticks find the app idle, and the refresh
        // shows check_mark.
        Thread.sleep(1100);
        tick(waiter);
        tick(waiter);
        waitFor("idle refresh", () -> icon(0) == R.drawable.check_mark);
    }

    /** Wakes the Waiter and waits until it sleeps again, having measured the idle time anew. */
    private static void tick(Waiter waiter) {
        // Interrupting wakes the Waiter from its timed sleep.
        waiter.forceInterrupt();
        // The interrupt flag is cleared and the thread is back in a timed wait, so the Waiter has
        // run one pass.
        waitFor("waiter asleep", () -> !waiter.isInterrupted() && waiter.getState() == Thread.State.TIMED_WAITING);
    }

    @Test
    public void mapShowsNumberedMarkersAndSendsGeocodedPositions() throws Exception {
        login(TOM, "tom123");
        List<String> titles = new ArrayList<>();
        // Markers follow the row order and are titled with the customer name.
        for (MarkerOptions marker : JobList.mMap.getMarkers()) {
            titles.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("Green Acres HOA", "Peter Novak", "Rosa Martin"), titles);
        assertEquals(39.7817, JobList.mMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(39.7911, JobList.mMap.getMarkers().get(1).getPosition().latitude, 1e-9);
        // The Maple Avenue job needed geocoding. Its position found by the geocoder is then
        // written to server entry 1003.
        assertEquals("7 Maple Avenue Springfield IL 62701", FoundGeocoder.asked);
        waitFor("position on the server", () -> "39.7911".equals(entry("1003").optString("lat")));
        assertEquals("-89.6622", entry("1003").getString("lng"));
    }

    @Test
    public void managerCallsAndTextsTheShownEmployee() {
        JobList jobList = login(MARIA, "maria123");
        click(jobList, R.id.next_name);
        // After one step forward the manager is viewing Tom, and the SMS item is shown.
        assertTrue(item(jobList, R.id.action_sms).isVisible());

        jobList.onOptionsItemSelected(item(jobList, R.id.action_phone_menu));
        Intent call = shadowOf(jobList).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550102", call.getDataString());

        jobList.onOptionsItemSelected(item(jobList, R.id.action_sms));
        Intent sms = shadowOf(jobList).getNextStartedActivity();
        assertEquals("smsto:5550102", sms.getDataString());
        // The SMS body numbers each job with its time, title, flattened address, phone and charge.
        // The deck's $1400.00 is 1020.00 + 380.00, before tax.
        assertEquals("1) 08:30 AM Fence repair Address: 12 Oak Street Gate B Springfield IL 62701 Ph: 5552002 $90.00 "
                + "2) 10:30 AM Water heater check Address: 7 Maple Avenue Springfield IL 62701 Ph: 5552003 $0.00 "
                + "3) 01:00 PM Deck estimate Address: 220 Lake Road Springfield IL 62701 Ph: 5552004 $1400.00 ",
                sms.getStringExtra("sms_body"));
    }

    /** The manager marks Tom's first job of today through the app's own request. */
    private static void updateOnServer(String type, String cmp) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("cal_id", "1002"));
        params.add(new Pair<>("uid", "uid-11"));
        // The time is today at 08:40, in the yyyy-MM-dd form the server stores.
        params.add(new Pair<>("time", date(0) + " 08:40:00"));
        params.add(new Pair<>("type", type));
        params.add(new Pair<>("cmp", cmp));
        new AddToServer().addUpdate(params);
        // Returns only once the server holds the new cmp, so a later refresh is sure to see it.
        waitFor("change on the server", () -> cmp.equals(entry("1002").optString("cmp")));
    }

    private static JSONObject entry(String calId) {
        try {
            JSONArray entries = BackendServer.state().getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).getString("cal_id").equals(calId)) {
                    return entries.getJSONObject(i);
                }
            }
            // A missing entry or a JSON error fails the test instead of returning null.
            throw new AssertionError("no entry " + calId);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static MenuItem item(JobList jobList, int id) {
        return shadowOf(jobList).getOptionsMenu().findItem(id);
    }

    private static void click(JobList jobList, int id) {
        jobList.findViewById(id).performClick();
    }

    private static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        return day;
    }

    private static String date(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd").format(day(offset).getTime());
    }

    private static String header(int offset, int jobs) {
        // Two single quotes produce a literal apostrophe before the two-digit year. Three spaces
        // and the job count in parentheses follow.
        return new SimpleDateFormat("EEEE, MMM d ''yy").format(day(offset).getTime()) + "   (" + jobs + ")";
    }

    private static int rows() {
        ListView list = ListContent.list_jobs;
        // Footer views are left out, so only job rows are counted.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static View row(int position) {
        ListView list = ListContent.list_jobs;
        // Creates a new view for the position each time, with no recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String label(int position) {
        return ((TextView) row(position).findViewById(R.id.label)).getText().toString();
    }

    private static int icon(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.icon1)).getDrawable()).getCreatedFromResId();
    }
}
