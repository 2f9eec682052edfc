/*
 * Checks start-up routing, login and logout against the backend. A fresh start goes from
 * MainActivity to LoginActivity, and a login stores the user and opens today's jobs. A device
 * token received before login is sent to the server after login, and after a restart the stored
 * user goes straight to JobList. Empty fields, a wrong password, an unreachable server or no
 * network leave the app on the login screen with no user stored. Logout removes the token on the
 * server, deletes cached files and clears the app's data.
 */
package com.rentera.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import library.DatabaseHandler;

public class StartUpAndLoginTest extends AppTest {

    @Test
    public void freshStartShowsLoginAndLoginOpensTheDay() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity screen = follow(main, LoginActivity.class);
        assertTrue(screen.findViewById(R.id.btnLogin).isShown());

        JobList jobList = login(TOM, "tom123");
        assertEquals("uid-12", new DatabaseHandler(app()).getUserDetails().get("uid"));
        assertEquals("Tom Baker", text(jobList, R.id.name_view));
        // The date text is passed as the message, so a failure shows what was on screen.
        assertTrue(text(jobList, R.id.date_view), text(jobList, R.id.date_view).startsWith("TODAY  (3)"));
        ListView list = ListContent.list_jobs;
        assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
    }

    @Test
    public void loginRegistersTheDeviceTokenAndAStoredUserStartsOnTheDay() throws Exception {
        // The token arrives before anyone is logged in; the wait below shows it reaches the server
        // only after login.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("device-token-1");
        login(TOM, "tom123");
        waitFor("token", () -> token(TOM) != null);
        assertEquals("device-token-1", token(TOM).getString("token"));

        restartProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After a restart the stored user makes MainActivity forward to JobList instead of the
        // login screen.
        JobList jobList = openJobList(follow(main, JobList.class));
        assertEquals("Tom Baker", text(jobList, R.id.name_view));
    }

    @Test
    public void loginRefusesEmptyFieldsWrongPasswordFailedRequestAndNoNetwork() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(TOM);
        // With the password empty, the click only shows a toast.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Email or password fields are empty!", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.loginPassword)).setText("tom999");
        login.findViewById(R.id.btnLogin).performClick();
        // The button is hidden while the request runs and shown again when the reply comes in.
        assertFalse(visible(login, R.id.btnLogin));
        waitFor("login reply", () -> visible(login, R.id.btnLogin));
        assertEquals("Incorrect email or password!", text(login, R.id.login_error));

        withServerUnreachable(() -> {
            login.findViewById(R.id.btnLogin).performClick();
            // Waiting for sending_from_login to return to 0 as well makes sure the failed request
            // has finished.
            waitFor("failed login", () -> visible(login, R.id.btnLogin) && LoginActivity.sending_from_login == 0);
        });
        assertFalse(login.isFinishing());

        setOnline(false);
        // With no network the error shows at once, before any request.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Your device doesn't have network connection!", text(login, R.id.con_error));
        assertFalse(login.isFinishing());
        // None of the refused attempts stored a user.
        assertEquals(0, new DatabaseHandler(app()).getRowCount());
    }

    @Test
    public void logoutRemovesTheTokenAndClearsTheAppData() throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("device-token-1");
        JobList jobList = login(TOM, "tom123");
        waitFor("token", () -> token(TOM) != null);
        // A file in the cache directory checks that logout deletes cached files.
        File cached = new File(app().getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());

        jobList.onOptionsItemSelected(shadowOf(jobList).getOptionsMenu().findItem(R.id.action_logout));
        waitFor("token removed", () -> token(TOM) == null);
        assertFalse(cached.exists());
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    /**
     * Returns the server's token entry for the email, or null when it has none, which the waits
     * above rely on.
     */
    private static JSONObject token(String email) {
        return BackendServer.state().optJSONObject("tokens").optJSONObject(email);
    }
}
