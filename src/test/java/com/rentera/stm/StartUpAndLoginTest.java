package com.rentera.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        assertTrue(text(jobList, R.id.date_view), text(jobList, R.id.date_view).startsWith("TODAY  (3)"));
        ListView list = ListContent.list_jobs;
        assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
    }
}
