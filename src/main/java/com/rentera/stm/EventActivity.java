/*
 * Shows one calendar event's title, date, hours and comment, found by the "index" extra in
 * JobList.employee_day_map, and offers a button that opens CommentsActivity for that event. The
 * comment is held in the static event_comment rather than a field, so that show_comment can
 * redisplay whatever CommentsActivity left there when onRestart brings this screen back.
 * comment_view must be assigned in onCreate before show_comment first runs.
 */
package com.rentera.stm;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows one "NS" or "NN" event picked by the "index" extra, a key of JobList.employee_day_map.
 */
public class EventActivity extends AppCompatActivity {

    /**
     * Public and static so CommentsActivity can set it. onRestart shows it when this screen returns
     * to the front; null or empty hides the comment view.
     */
    public static String event_comment;

    private String cal_id;
    private String cal_type;
    private String cust_name;
    private String cust_id;

    private TextView comment_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        TextView title_view = findViewById(R.id.ev_title);
        TextView date_view = findViewById(R.id.ev_date);
        TextView hours_view = findViewById(R.id.ev_hours);
        comment_view = findViewById(R.id.ev_comment);

        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setTitle(R.string.event_details);

        // Bundle.getInt returns 0 when the "index" key is absent, so a missing index looks up key
        // 0.
        int position = getIntent().getExtras().getInt("index");

        HashMap<String, String> event = null;
        // Scans the map for an entry whose key equals position and takes entry 0 of its inner map
        // as the event.
        for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> entry : JobList.employee_day_map.entrySet()) {
            if (entry.getKey().equals(position)) {
                event = entry.getValue().get(0);
                break;
            }
        }

        // No event under the index: nothing to show.
        if (event == null) {
            finish();
            return;
        }

        cal_id = event.get("cal_id");
        cal_type = event.get("cal_type");
        cust_name = event.get("cust_name");
        cust_id = event.get("cust_id");

        title_view.setText(event.get("title"));
        try {
            // Parses "start" as yyyy-MM-dd and shows it as weekday name, short month and day
            // number; text after the date part is ignored by parse, and a parse failure leaves the
            // view's layout text in place.
            date_view.setText(DateFormat.format("EEEE, MMM d", new SimpleDateFormat("yyyy-MM-dd").parse(event.get("start"))));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The start and end hours are joined with " - "; a missing key shows as "null".
        hours_view.setText(event.get("hours") + " - " + event.get("houre"));

        // Server comments carry HTML line breaks, and these become CRLF for the TextView.
        event_comment = event.get("cal_com").replaceAll("<br>", "\r\n");
        show_comment();

        findViewById(R.id.ev_add_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These four values are everything CommentsActivity gets to identify the event and
                // its customer.
                Intent intent = new Intent().setClass(EventActivity.this, CommentsActivity.class);
                intent.putExtra("cust_name", cust_name);
                intent.putExtra("cust_id", cust_id);
                intent.putExtra("cal_id", cal_id);
                intent.putExtra("cal_type", cal_type);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes, returning to whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestart() {
        // Runs when the activity comes back from being stopped, for example after
        // CommentsActivity, and picks up any new event_comment.
        super.onRestart();
        show_comment();
    }

    private void show_comment() {
        if (event_comment != null && !event_comment.isEmpty()) {
            comment_view.setText(event_comment);
            comment_view.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the view's space in the layout.
            comment_view.setVisibility(View.INVISIBLE);
        }
    }
}
