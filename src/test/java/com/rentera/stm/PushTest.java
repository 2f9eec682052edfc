/*
 * Checks push messages and what tapping a notification opens. A message handed to the messaging
 * service makes the job list reload. It also posts a notification on channel CH1 whose tap intent
 * carries user, date, job id and view letter to JobList. Other tests show that view J opens a
 * job's details, D a day's list and M a month calendar, and that NotificationActivity forwards its
 * extras. The helpers post a change straight to the server, read a list row's status icon and hand
 * an intent to a running JobList.
 */
package com.rentera.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;

public class PushTest extends AppTest {

    /**
     * ISO yyyy-MM-dd, the same format the server's dates use.
     */
    static final String TODAY = LocalDate.now().toString();

    @Test
    public void pushMessageRefreshesTheListAndPostsANotificationOpeningJobList() throws Exception {
        login(TOM, "tom123");
        assertEquals(R.drawable.flag_orange, statusIcon("Fence repair"));
        // A start for job 1002 posted straight to the server; the app only shows it once the push
        // makes it reload.
        post("/mobile/addUpdate.php", "cal_id=1002&uid=uid-12&type=start&cmp=1&time=" + TODAY + "+08%3A40%3A00");

        // The message names job 1003, yet the reload covers the whole list.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("x@gcm")
                .addData("user_id", "12").addData("date", TODAY).addData("cal_id", "1003").addData("M_D_J_view", "J")
                .addData("title", "Schedule change").addData("body", "Water heater moved").build());
        // The reload runs asynchronously, so the test polls until the icon changes.
        waitFor("refreshed list", () -> statusIcon("Fence repair") == R.drawable.working_orange);

        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("com.rentera.stm.CH1"));
        // The notification is found under the job id from the message.
        Notification notification = shadowOf(manager).getNotification(1003);
        assertEquals("com.rentera.stm.CH1", notification.getChannelId());
        assertEquals("Water heater moved", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the one a tap would fire.
        Intent open = opens[opens.length - 1];
        assertEquals(JobList.class.getName(), open.getComponent().getClassName());
        assertEquals("12 " + TODAY + " 1003 J", open.getStringExtra("user_id") + " " + open.getStringExtra("date") + " "
                + open.getStringExtra("cal_id") + " " + open.getStringExtra("M_D_J_view"));

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A message for job 1004 with no user or date does not replace the intent of the 1003
        // notification, as the next check shows.
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm").addData("cal_id", "1004").addData("M_D_J_view", "J").build());
        opens = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals("1003", opens[opens.length - 1].getStringExtra("cal_id"));
        // A day-view message with no cal_id posts a notification under id 5.
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm").addData("date", TODAY).addData("M_D_J_view", "D").build());
        assertNotNull(shadowOf(manager).getNotification(5));
    }

    @Test
    public void notificationIntentOpensTheJobTheDayOrTheMonth() {
        // This user can open other users' days, so the intents below name users 12 and 13.
        JobList jobList = login(MARIA, "maria123");
        // View J for job 1003 switches the list to user 12 and opens that job's details.
        deliver(jobList, "12", TODAY, "1003", "J");
        assertEquals("Tom Baker", text(jobList, R.id.name_view));
        assertEquals("Peter Novak", text(follow(jobList, DetailsActivity.class), R.id.cust_name));

        String tomorrow = LocalDate.now().plusDays(1).toString();
        // View D with cal_id 0 opens user 13's list for tomorrow, which holds one job.
        deliver(jobList, "13", tomorrow, "0", "D");
        ListView list = ListContent.list_jobs;
        waitFor("Ana's next day", () -> visible(jobList, R.id.listFragment)
                && list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
        assertEquals(tomorrow + " Ana Silva", JobList.date_shown + " " + text(jobList, R.id.name_view));
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.label)).getText().toString()
                .startsWith("Hedge trimming"));

        LocalDate later = LocalDate.now().plusMonths(2);
        // View M opens the month calendar on the given month, here two months ahead.
        deliver(jobList, "11", later.toString(), "0", "M");
        waitFor("month calendar", () -> jobList.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT") != null);
        DialogFragment calendar = (DialogFragment) jobList.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT");
        assertTrue(calendar.getDialog().isShowing());
        // The title is built from the same date with the pattern "MMMM yyyy".
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(java.sql.Date.valueOf(later)),
                ((TextView) calendar.getDialog().findViewById(R.id.caldroid_month_year_textview)).getText().toString());
    }

    @Test
    public void notificationActivityHandsItsExtrasOnToJobList() {
        Intent tapped = new Intent(app(), NotificationActivity.class).putExtra("user_id", "13").putExtra("date", TODAY)
                .putExtra("cal_id", "1007").putExtra("M_D_J_view", "J");
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(JobList.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking keeps only the two flags, so any others set on the intent do not affect the
        // check.
        assertEquals(flags, next.getFlags() & flags);
        assertEquals("Y 13 " + TODAY + " 1007 J", next.getStringExtra("fcm_notification") + " " + next.getStringExtra("user_id")
                + " " + next.getStringExtra("date") + " " + next.getStringExtra("cal_id") + " " + next.getStringExtra("M_D_J_view"));
    }

    /** Hands a notification's intent to the running job list, as the system does for a singleTop activity. */
    private static void deliver(JobList jobList, String userId, String date, String calId, String view) {
        Intent intent = new Intent(app(), JobList.class).putExtra("fcm_notification", "Y").putExtra("user_id", userId)
                .putExtra("date", date).putExtra("cal_id", calId).putExtra("M_D_J_view", view);
        // callActivityOnNewIntent runs onNewIntent on the same instance, so no new activity is
        // created.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(jobList, intent);
    }

    /**
     * Returns the resource id of the icon in the first row whose label starts with the given
     * customer, or 0 when no row matches, so a waiting caller keeps polling.
     */
    private static int statusIcon(String customer) {
        ListView list = ListContent.list_jobs;
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.label)).getText().toString().startsWith(customer)) {
                return shadowOf(((ImageView) row.findViewById(R.id.icon1)).getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    /** A change made on the server by someone else. */
    private static void post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.app-backend.example" + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Writing the body sends the form as a POST because output is enabled; any status but 200
        // fails the test.
        assertEquals(200, connection.getResponseCode());
    }
}
