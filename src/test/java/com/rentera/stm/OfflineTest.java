/*
 * Checks how the app keeps working without a network. A day downloaded at login is shown again
 * after a restart with no connection. Edits made offline wait in four local tables (comments,
 * updates, clock times, GPS estimates) and reach the server once it can be reached. Only the rows
 * that the sending code confirms leave those tables. Another test follows the single user row in
 * DatabaseHandler through clocking in and out. The static helpers count the queued rows and read
 * the server's JSON state, so each test can compare what is still local with what the server
 * recorded.
 */
package com.rentera.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import library.DatabaseHandler;
import library.SavedDatesDatabase;

public class OfflineTest extends AppTest {

    /**
     * Login of the user whose local data is keyed by uid-13, as the user-row test shows.
     */
    static final String ANA = "ana@jobsync.example";
    /**
     * Written wherever a time is not set, such as a clock-out not yet made; the assertions expect
     * this same value back from both the local database and the server.
     */
    static final String ZERO = "0000-00-00 00:00:00";
    /**
     * Today's date as yyyy-MM-dd, computed once when the class loads.
     */
    static final String TODAY = day(0);
    /**
     * The order sets how queued() reports its counts, so "[1, 2, 1, 0]" means one comment, two
     * updates, one clock time and no GPS estimate.
     */
    static final String[] QUEUES = { "comments", "updates", "clock_times", "gps_estimates" };

    @Test
    public void savedDayShowsWhenStartedWithoutNetwork() throws Exception {
        login(TOM, "tom123");
        SavedDatesDatabase saved = new SavedDatesDatabase(app());
        // Login saves one resource, mapped from its display name to its colour.
        assertEquals("{Tom Baker=#FFAD46}", saved.getResources().toString());
        assertEquals("3", saved.getDateCount().get(TODAY));
        // The nesting is date, then resource name, then job id, then row index, then field name to
        // value.
        Map<Integer, HashMap<Integer, HashMap<String, String>>> jobs = saved.getDataDetails().get(TODAY).get("Tom Baker");
        assertEquals("[1002, 1003, 1004]", jobs.keySet().toString());
        assertEquals("Deck estimate", jobs.get(1004).get(0).get("title"));
        assertEquals("Railing kit", jobs.get(1004).get(2).get("description"));

        // The process restarts with the network off, so the job list can only use what login
        // saved.
        setOnline(false);
        restartProcess();
        JobList jobList = startJobList();
        // The banner names the time of the last download.
        assertEquals("NO DATA SERVICE. You are viewing jobs that were downloaded on " + saved.getLastSavedTime(),
                text(jobList, R.id.offline));
        assertTrue(visible(jobList, R.id.offline));
        assertTrue(text(jobList, R.id.date_view).startsWith("TODAY  (3)"));
        assertEquals("Tom Baker", text(jobList, R.id.name_view));
        ListView list = ListContent.list_jobs;
        // Footer views are subtracted so that only job rows are counted.
        assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void editsMadeOfflineReachTheServerOnceOnline() throws Exception {
        login(ANA, "ana123");
        setOnline(false);
        restartProcess();
        JobList jobList = startJobList();

        // Clocking in through the menu and picking the first dialog item queues one clock time
        // while offline.
        jobList.onOptionsItemSelected(new RoboMenuItem(R.id.action_clock_in));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ListContent.list_jobs.performItemClick(null, 0, 0);
        DetailsActivity details = follow(jobList, DetailsActivity.class);
        assertEquals("Oakwood School", text(details, R.id.cust_name));
        // Confirming the status dialog queues an update; the start time set below queues the
        // second.
        details.findViewById(R.id.ad_status).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        details.findViewById(R.id.start_job_time).performClick();
        // The picker opens asynchronously, so the test waits for it before casting.
        waitFor("time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        details.findViewById(R.id.ad_comment).performClick();
        CommentsActivity comments = follow(details, CommentsActivity.class);
        ((EditText) comments.findViewById(R.id.comment_text)).setText("Gate was locked");
        comments.findViewById(R.id.ac_save).performClick();

        // Nothing has left the device yet: one comment, two updates, one clock time.
        assertEquals("[1, 2, 1, 0]", queued());
        // The server still has the job's earlier status, which shows the status change was not
        // sent.
        assertEquals("1", entry("1007").getString("cmp"));

        setOnline(true);
        jobList.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // A refresh with the network back sends all four queues; the wait ends only when every
        // table is empty.
        waitFor("queues sent", () -> queued().equals("[0, 0, 0, 0]"));
        JSONObject job = entry("1007");
        assertEquals("2", job.getString("cmp"));
        assertEquals(TODAY + " 09:45:00", job.getString("j_start"));
        // The end time is set by the status change made offline, so only its date is checked.
        assertTrue(job.getString("j_end").startsWith(TODAY));
        // The server stores the comment after the user's name and a bracketed part.
        assertTrue(job.getString("cal_com"), job.getString("cal_com").matches("Ana Silva \\(.*\\): Gate was locked"));
        // The clock-in arrived with no clock-out yet.
        assertTrue(clockIns("uid-13").contains(">" + ZERO));
    }

    @Test
    public void onlyConfirmedRowsLeaveTheQueues() throws Exception {
        login(ANA, "ana123");
        SavedDatesDatabase saved = new SavedDatesDatabase(app());
        // All four queues start empty after login.
        assertEquals(0, saved.getCommRowCount("uid-13") + saved.getUpdateRowCount("uid-13")
                + saved.get_clock_in_clock_out_row_count("uid-13") + saved.get_gps_estimate_row_count("uid-13"));

        saved.addComment("1007", "first", "t1", "Oakwood School", "307", "J");
        saved.addComment("1007", "second", "t2", "Oakwood School", "307", "J");
        saved.addComment("1009", "other", "t3", "City Library", "309", "J");
        // Of the two comments for job 1007, one leaves the table here without being sent: the
        // server later gets "first" but never "second".
        JobList.afterAddComment("1007");

        saved.updateStatus("1007", "2", TODAY + " 11:00:00", "end");
        saved.updateStatus("1009", "1", day(1) + " 13:05:00", "start");
        saved.updateStatus("1009", "2", day(1) + " 14:00:00", "end");
        saved.updateStatus("1007", "2", TODAY + " 09:20:00", "start");
        // This removes the queued end update for job 1007, and updateStatusDel drops both rows of
        // job 1009, leaving only the 09:20 start.
        JobList.send_simple_result("1007", "end", "2");
        saved.updateStatusDel("1009");
        assertEquals(1, saved.getUpdateResult().length());

        saved.save_clock_in_clock_out_time("clock_in", TODAY + " 07:00:00", ZERO, "R");
        saved.save_clock_in_clock_out_time("clock_in", TODAY + " 07:10:00", ZERO, "G");
        saved.save_clock_in_clock_out_time("clock_in", TODAY + " 07:20:00", ZERO, "R");
        JobList.clock_in_out_time_sent(TODAY + " 07:00:00", ZERO, "R");
        // The 07:00 and 07:10 rows both leave, although the 07:10 row was saved with a different
        // last argument, so only the 07:20 clock-in reaches the server.
        JobList.clock_in_out_time_sent(TODAY + " 07:10:00", ZERO, "CL");

        saved.addGPSestimate("1007", TODAY + " 08:55:00", TODAY + " 12:05:00");
        saved.addGPSestimate("1007", TODAY + " 08:40:00", ZERO);
        // The estimate with no end time is confirmed, leaving the 08:55 one, which becomes the
        // job's GPS start on the server.
        JobList.gps_estimate_sent("1007", TODAY + " 08:40:00", ZERO);
        assertEquals("[2, 1, 1, 1]", queued());

        // A restart and a fresh job list send the queues without a refresh press.
        restartProcess();
        startJobList();
        waitFor("queues sent", () -> queued().equals("[0, 0, 0, 0]"));
        JSONObject job = entry("1007");
        assertTrue(job.getString("cal_com").contains(": first"));
        assertFalse(job.getString("cal_com").contains("second"));
        assertTrue(entry("1009").getString("cal_com").contains(": other"));
        // The server holds the remaining 09:20 start and no end time; the confirmed end update
        // never arrived.
        assertEquals(TODAY + " 09:20:00 " + ZERO, job.getString("j_start") + " " + job.getString("j_end"));
        assertEquals(ZERO, entry("1009").getString("j_start"));
        assertEquals(TODAY + " 08:55:00", job.getString("gps_start"));
        String ins = clockIns("uid-13");
        assertTrue(ins.contains("07:20:00"));
        assertFalse(ins, ins.contains("07:00:00") || ins.contains("07:10:00"));

        saved.addComment("1009", "later", "t4", "City Library", "309", "J");
        // The row count is read while withReplies answers null, and afterwards the new comment is
        // still queued.
        withReplies(reply -> null, () -> saved.getCommRowCount("uid-13"));
        assertEquals("[1, 0, 0, 0]", queued());
    }

    @Test
    public void userRowStartsWithDefaultsAndFollowsClocking() {
        DatabaseHandler db = new DatabaseHandler(app());
        db.addUser("Tom Baker", TOM, "uid-12", "7", "12", "N", "2023-03-15 10:00:00");
        db.addUser("Ana Silva", ANA, "uid-13", "7", "13", "N", "2023-04-20 09:15:00");
        // A second addUser leaves one row, so the table holds only the latest user.
        assertEquals(1, db.getRowCount());
        // Right after addUser the user row holds view "default", not clocked in, GPS off and an
        // empty request type.
        assertEquals("uid-13 default N off", user(db));
        assertEquals(ZERO + ZERO, db.get_work_start_date() + db.get_work_end_date());

        // A GPS clock-in sets clocked in, GPS on and request type GPS_IN.
        db.db_clock_in_GPS(TODAY + " 07:00:00");
        assertEquals("uid-13 default Y on GPS_IN", user(db));
        // The one-off GPS clock-in keeps the user clocked in but turns GPS off.
        db.db_clock_in_GPS_once(TODAY + " 07:30:00");
        assertEquals("uid-13 default Y off GPS_ONCE", user(db));
        // Clocking out restores the flags after addUser but keeps the later clock-in time, 07:30.
        db.db_clock_out();
        assertEquals("uid-13 default N off", user(db));
        assertEquals(TODAY + " 07:30:00", db.getClockInTime());

        db.update_mark_start_time(TODAY + " 06:00:00");
        db.update_mark_end_time(TODAY + " 07:00:00");
        assertEquals(TODAY + " 07:00:00", db.get_work_end_date());
        // Deleting the marked times sets both back to the zero timestamp.
        db.delete_mark_work_times();
        assertEquals(ZERO + ZERO, db.get_work_start_date() + db.get_work_end_date());
    }

    /**
     * Shifts today by a number of days; for example 1 gives tomorrow, and Calendar rolls the month
     * and year over where needed.
     */
    static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    static String user(DatabaseHandler db) {
        HashMap<String, String> u = db.getUserDetails();
        // trim drops the trailing space left by an empty last field: "uid-13 default N off "
        // becomes "uid-13 default N off". A missing key would print as "null".
        return (u.get("uid") + " " + u.get("job_list_view") + " " + u.get("clocked_in") + " " + u.get("gpsOnOff") + " "
                + u.get("gps_request_type")).trim();
    }

    /**
     * Counts the rows of each table in QUEUES order and formats them with Arrays.toString, for
     * example "[2, 1, 1, 1]".
     */
    static String queued() {
        long[] n = new long[QUEUES.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = DatabaseUtils.queryNumEntries(new SavedDatesDatabase(app()).getReadableDatabase(), QUEUES[i]);
        }
        return java.util.Arrays.toString(n);
    }

    /**
     * Linear search of the server's entries by cal_id; an id not found throws an AssertionError
     * naming it, which fails the test.
     */
    static JSONObject entry(String calId) throws Exception {
        JSONArray entries = BackendServer.state().getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("cal_id").equals(calId)) {
                return entries.getJSONObject(i);
            }
        }
        throw new AssertionError(calId);
    }

    /** The uid's clock records on the server, as "clock_in>clock_out" pairs. */
    static String clockIns(String uid) throws Exception {
        StringBuilder s = new StringBuilder();
        JSONArray clock = BackendServer.state().getJSONArray("clock");
        for (int i = 0; i < clock.length(); i++) {
            JSONObject c = clock.getJSONObject(i);
            if (c.getString("uid").equals(uid)) {
                // Each pair ends with a space, so a check such as ">" plus the zero timestamp
                // matches a clock-in that has no clock-out.
                s.append(c.getString("clock_in")).append('>').append(c.getString("clock_out")).append(' ');
            }
        }
        return s.toString();
    }
}
