/*
 * Robolectric tests drive the Caldroid month calendar in three settings: the dialog opened from
 * JobList's month button, which draws per-day job counts fetched from the backend; the MonthView
 * screen, with an embedded calendar and a dialog; and a bare CaldroidFragment limited to dates
 * from December 2024 into January 2025. The helpers find a day's grid position by formatting each
 * adapter item with DAY. They then build that cell through the adapter or click it through
 * performItemClick. Expected counts come from tomsCounts, which works from the real current date,
 * so the month checks hold on any day.
 */
package com.rentera.stm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import Caldroid.CaldroidFragment;
import Caldroid.CaldroidListener;
import Caldroid.TextDrawable;

public class CalendarTest extends AppTest {

    /**
     * Tag under which the calendar dialogs are shown and looked up; dialog() and the show call in
     * the limits test both depend on it.
     */
    static final String DIALOG = "CALDROID_DIALOG_FRAGMENT";
    /**
     * The pattern matches LocalDate.toString, so TODAY, tomsCounts keys and formatted grid items
     * compare as equal strings.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * ISO form of the current date, the same shape DAY produces, so it can be passed to cell() and
     * used as a count map key.
     */
    static final String TODAY = LocalDate.now().toString();

    @Test
    public void monthHeaderShowsServerCountsAndATappedDayOpensIt() {
        JobList jobList = login(TOM, "tom123");
        jobList.findViewById(R.id.jbl_month).performClick();
        // The dialog's month request is awaited through JobList's static caldroid_success, polled
        // until it is non-null.
        waitFor("month counts", () -> JobList.caldroid_success != null);
        CaldroidFragment cal = dialog(jobList);
        assertEquals(title(YearMonth.now()), text(cal, R.id.caldroid_month_year_textview));
        Map<String, String> counts = tomsCounts(YearMonth.now());
        // Pins the fixture: today must carry three jobs, so a changed seed fails here and not
        // inside the loop.
        assertEquals("3", counts.get(TODAY));
        for (Map.Entry<String, String> day : counts.entrySet()) {
            // A day with jobs must have a TextDrawable background; a plainly drawn day fails the
            // cast with ClassCastException.
            TextDrawable count = (TextDrawable) cell(cal, day.getKey()).getBackground();
            assertEquals(day.getValue(), drawnText(count));
            // Today's count uses the today colour key and every other counted day uses the regular
            // one.
            assertEquals(day.getKey().equals(TODAY) ? "today" : "regular", count.diff_cell_color);
        }

        cal.getView().findViewById(R.id.caldroid_right_arrow).performClick();
        waitFor("next month's counts", () -> JobList.caldroid_success != null);
        YearMonth next = YearMonth.now().plusMonths(1);
        assertEquals(title(next), text(cal, R.id.caldroid_month_year_textview));
        // The whole map is compared, so an extra or missing day fails; if today is mid-month, all
        // four seeded days fall in the current month and both sides are empty maps.
        assertEquals(tomsCounts(next), JobList.jobs_month_count);

        String first = next.atDay(1).toString();
        tap(cal, first);
        // The day counts as loaded only once date_shown matches and the cover progress view is
        // hidden, so the header read below is final.
        waitFor("the tapped day", () -> first.equals(JobList.date_shown) && !visible(jobList, R.id.cover_progress));
        assertNull(jobList.getSupportFragmentManager().findFragmentByTag(DIALOG));
        // The header ends with the day's count in parentheses, (0) when no seeded job falls on the
        // first of the month.
        assertTrue(text(jobList, R.id.date_view).endsWith("(" + tomsCounts(next).getOrDefault(first, "0") + ")"));
    }

    @Test
    public void monthCalendarSaysSoWhenTheServerCannotBeReached() {
        JobList jobList = login(TOM, "tom123");
        // The click, the idle and the wait all run inside the block, so the dialog meets the
        // failed request before the server is reachable again.
        withServerUnreachable(() -> {
            jobList.findViewById(R.id.jbl_month).performClick();
            // Idling the main looper lets the dialog fragment commit, so dialog() can find it.
            shadowOf(Looper.getMainLooper()).idle();
            waitFor("server problem", () -> jobList.getString(R.string.caldroid_server_problem)
                    .equals(text(dialog(jobList), R.id.caldroid_looking_for_month_date)));
        });
        CaldroidFragment cal = dialog(jobList);
        // After the failure the status text and the grid both stay visible, and today falls back
        // to a plain yellow ColorDrawable with no count.
        assertTrue(cal.caldroid_looking_for_month_date.isShown());
        assertTrue(cal.caldroid_calendar_view.isShown());
        assertEquals(Color.YELLOW, ((ColorDrawable) cell(cal, TODAY).getBackground()).getColor());
    }

    @Test
    public void monthViewDrawsSavedCountsCustomisesAndKeepsItsMonth() {
        // setup() takes the activity through create, start and resume, so the embedded fragment
        // already has its view.
        ActivityController<MonthView> controller = Robolectric.buildActivity(MonthView.class).setup();
        MonthView screen = controller.get();
        CaldroidFragment cal = embedded(screen);
        assertEquals(title(YearMonth.now()), text(cal, R.id.caldroid_month_year_textview));
        // Before login no counts are drawn, so today's cell holds the yellow ColorDrawable.
        assertEquals(Color.YELLOW, ((ColorDrawable) cell(cal, TODAY).getBackground()).getColor());

        login(TOM, "tom123");
        // After login, moving right and back left redraws the current month, which the test
        // expects to show today's count of three.
        cal.getView().findViewById(R.id.caldroid_right_arrow).performClick();
        cal.getView().findViewById(R.id.caldroid_left_arrow).performClick();
        TextDrawable count = (TextDrawable) cell(cal, TODAY).getBackground();
        assertEquals("3", drawnText(count));
        assertEquals("today", count.diff_cell_color);

        // The first click applies MonthView's limits and hides the left arrow; the second click
        // must undo all of it and empty the text view.
        screen.findViewById(R.id.customize_button).performClick();
        assertCustomised(cal, true);
        assertTrue(text(screen, R.id.textview).contains("Disabled Date: "));
        assertFalse(cal.getLeftArrowButton().isShown());
        screen.findViewById(R.id.customize_button).performClick();
        assertCustomised(cal, false);
        assertEquals("", text(screen, R.id.textview));
        assertTrue(cal.getLeftArrowButton().isShown());

        screen.findViewById(R.id.show_dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CaldroidFragment dialog = (CaldroidFragment) screen.getSupportFragmentManager().findFragmentByTag(DIALOG);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(title(YearMonth.now()), text(dialog, R.id.caldroid_month_year_textview));

        // The month reached before recreate must carry over: the recreated activity's embedded
        // calendar is expected to show next month.
        cal.getView().findViewById(R.id.caldroid_right_arrow).performClick();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title(YearMonth.now().plusMonths(1)),
                text(embedded(controller.get()), R.id.caldroid_month_year_textview));
    }

    @Test
    public void limitsDisabledAndSelectedDaysAndMonthsAcrossAYearEnd() throws Exception {
        // Callbacks are logged in order, so the final assertion checks both which ones fired and
        // their sequence.
        List<String> heard = new ArrayList<>();
        CaldroidFragment cal = new CaldroidFragment();
        Bundle args = new Bundle();
        // Starting at December 2024 puts every fixed date used below on the grid, whatever today
        // is.
        args.putInt("month", 12);
        args.putInt("year", 2024);
        cal.setArguments(args);
        cal.setCaldroidListener(new CaldroidListener() {
            public void onSelectDate(Date date, View view) {
                heard.add("select " + DAY.format(date));
            }

            public void onLongClickDate(Date date, View view) {
                heard.add("long " + DAY.format(date));
            }

            public void onChangeMonth(int month, int year) {
                heard.add(month + "/" + year);
            }
        });
        // A bare FragmentActivity hosts the dialog, so none of the app's screens take part.
        FragmentManager manager = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        cal.show(manager, DIALOG);
        shadowOf(Looper.getMainLooper()).idle();

        cal.setMinDate(DAY.parse("2024-12-10"));
        cal.setMaxDate(DAY.parse("2025-01-03"));
        cal.setDisableDates(new ArrayList<>(Arrays.asList(DAY.parse("2024-12-24"))));
        cal.setSelectedDates(DAY.parse("2024-12-30"), DAY.parse("2024-12-31"));
        // The new limits reach the grid only after refreshView.
        cal.refreshView();
        // Only 2024-12-10 and 2025-01-03 reach onSelectDate: 12-09 is before the minimum, 01-04 is
        // after the maximum and 12-24 is disabled, as the expected log shows.
        for (String day : new String[] {"2024-12-09", "2024-12-10", "2024-12-24", "2025-01-03", "2025-01-04"}) {
            tap(cal, day);
        }
        GridView grid = cal.caldroid_calendar_view;
        int eve = position(cal, "2024-12-24");
        // The long click goes straight to the grid's listener on the disabled 12-24 cell; no long
        // entry appears in the log, so disabled days ignore long clicks as well.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(cal, "2024-12-24"), eve, eve);
        assertFalse(cell(cal, "2024-12-24").isEnabled());
        assertTrue(cell(cal, "2024-12-30").isSelected() && cell(cal, "2024-12-31").isSelected());
        // Selection covers exactly the two given days, and the neighbours on both sides, across
        // the year boundary too, stay unselected.
        assertFalse(cell(cal, "2024-12-29").isSelected() || cell(cal, "2025-01-01").isSelected());

        // Null minimum and maximum remove both limits.
        cal.setMinDate(null);
        cal.setMaxDate(null);
        cal.clearDisableDates();
        cal.clearSelectedDates();
        cal.refreshView();
        // With the limits cleared, the formerly disabled day now selects, which gives the log's
        // third select entry.
        tap(cal, "2024-12-24");
        assertFalse(cell(cal, "2024-12-30").isSelected());

        // Each arrow click fires onChangeMonth, giving 1/2025, 12/2024 and 11/2024; the log's
        // first 12/2024 comes from the initial show.
        cal.getView().findViewById(R.id.caldroid_right_arrow).performClick();
        assertEquals("January 2025", text(cal, R.id.caldroid_month_year_textview));
        cal.getView().findViewById(R.id.caldroid_left_arrow).performClick();
        cal.getView().findViewById(R.id.caldroid_left_arrow).performClick();
        assertEquals("November 2024", text(cal, R.id.caldroid_month_year_textview));
        assertEquals(Arrays.asList("12/2024", "select 2024-12-10", "select 2025-01-03", "select 2024-12-24",
                "1/2025", "12/2024", "11/2024"), heard);
    }

    /** Tom's seeded jobs by day offset from today (-1: 1, 0: 3, 1: 1, 2: 1), those in the month. */
    static Map<String, String> tomsCounts(YearMonth month) {
        // Counts are strings because they are compared with drawn text.
        Map<String, String> counts = new HashMap<>();
        String[] jobs = {"1", "3", "1", "1"};
        for (int offset = -1; offset <= 2; offset++) {
            LocalDate day = LocalDate.now().plusDays(offset);
            if (YearMonth.from(day).equals(month)) {
                // jobs is indexed by offset + 1; on the first of a month, yesterday falls in the
                // previous month, so this month gets only today 3, tomorrow 1 and the next day 1.
                counts.put(day.toString(), jobs[offset + 1]);
            }
        }
        return counts;
    }

    /** Each shown day against MonthView's customised range: -7 to +14 days, +5 to +7 disabled, +2 and +3 selected. */
    static void assertCustomised(CaldroidFragment cal, boolean customised) {
        GridView grid = cal.caldroid_calendar_view;
        for (int i = 0; i < grid.getCount(); i++) {
            // Each item is formatted with DAY and parsed back as a LocalDate to get its offset in
            // days from today.
            long offset = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(DAY.format(grid.getItemAtPosition(i))));
            View cell = grid.getAdapter().getView(i, null, grid);
            // Uncustomised, every cell is enabled; customised, offsets -7 to 14 are enabled except
            // 5, 6 and 7, so offset 6 and offset 15 are both disabled.
            assertEquals(!customised || offset >= -7 && offset <= 14 && (offset < 5 || offset > 7), cell.isEnabled());
            // Only offsets 2 and 3 are selected, and only while customised.
            assertEquals(customised && (offset == 2 || offset == 3), cell.isSelected());
        }
    }

    static CaldroidFragment dialog(FragmentActivity activity) {
        return (CaldroidFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG);
    }

    static CaldroidFragment embedded(FragmentActivity activity) {
        // The embedded calendar is whichever fragment occupies the calendar1 container.
        return (CaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.calendar1);
    }

    static String title(YearMonth month) {
        // Full month name and four-digit year in the default locale, the header's form, for
        // example January 2025.
        return month.format(DateTimeFormatter.ofPattern("MMMM yyyy"));
    }

    static String text(CaldroidFragment cal, int id) {
        return ((android.widget.TextView) cal.getView().findViewById(id)).getText().toString();
    }

    static int position(CaldroidFragment cal, String day) {
        GridView grid = cal.caldroid_calendar_view;
        for (int i = 0; i < grid.getCount(); i++) {
            // Linear scan where the first match wins; a day outside the current grid ends in the
            // AssertionError below.
            if (DAY.format(grid.getItemAtPosition(i)).equals(day)) {
                return i;
            }
        }
        throw new AssertionError(day + " is not shown");
    }

    static View cell(CaldroidFragment cal, String day) {
        GridView grid = cal.caldroid_calendar_view;
        // Passing no convertView makes the adapter build a fresh cell, so the view reflects the
        // adapter's current state.
        return grid.getAdapter().getView(position(cal, day), null, grid);
    }

    static void tap(CaldroidFragment cal, String day) {
        int i = position(cal, day);
        // performItemClick goes through the grid's item click listener, the same path a user's tap
        // takes.
        cal.caldroid_calendar_view.performItemClick(cell(cal, day), i, i);
    }

    static String drawnText(TextDrawable count) {
        try {
            // The drawn text sits in TextDrawable's private text field and is read by reflection;
            // if the field is renamed, the lookup fails as an AssertionError.
            java.lang.reflect.Field text = TextDrawable.class.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(count);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
