/*
 * Saves a comment for one calendar entry, chosen by the cal_id in the launching intent, in several
 * places. save_comments rewrites JobList's shared nested date map so the entry's "cal_com" field
 * holds the new comment ahead of earlier ones, then reloads the job list for the date and name it
 * currently shows. It stores the combined text in the local main table, passes it to EventActivity
 * or DetailsActivity depending on cal_type, and adds the new comment alone to a local comment
 * table. When a network is connected the comment is also posted to the server, and the activity
 * finishes either way.
 */
package com.rentera.stm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import library.AddToServer;
import library.DatabaseHandler;
import library.SavedDatesDatabase;

public class CommentsActivity extends AppCompatActivity {

    /**
     * These are static, so every instance shares them; each onCreate resets them, and
     * save_comments reads them.
     */
    private static String cal_id;
    private static String cal_type;
    private static String cust_name;
    private static String cust_id;
    private static String user_uid;
    private static SavedDatesDatabase save_local;
    private static EditText comments_view;
    /**
     * Month abbreviation, day, year and 24-hour time, used for the timestamp stored locally and
     * sent to the server.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("MMM d yyyy, HH:mm");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_comments);

        comments_view = findViewById(R.id.comment_text);

        TextView ac_save = this.findViewById(R.id.ac_save);
        TextView ac_cancel = this.findViewById(R.id.ac_cancel);

        Intent calender_activity_info = getIntent();
        cal_id = calender_activity_info.getStringExtra("cal_id");
        cal_type = calender_activity_info.getStringExtra("cal_type");
        cust_name = calender_activity_info.getStringExtra("cust_name");
        cust_id = calender_activity_info.getStringExtra("cust_id");

        save_local = new SavedDatesDatabase(CommentsActivity.this);
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        HashMap<String, String> user = db.getUserDetails();
        // The user's uid comes from the "uid" entry of the stored user details and is sent to the
        // server with the comment.
        user_uid = user.get("uid");

        ac_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save_comments();
            }
        });
        ac_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommentsActivity.this.finish();
            }
        });

        Toolbar mainToolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(mainToolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.comments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home){
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void save_comments(){
        String cal_comment = comments_view.getText().toString();

        LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>>  dates_map_secund =
                new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>>();

        // Map levels run from the with_date key to the date_only key, then the calendar id, then a
        // sub-key whose entry 0 carries the comment field, then field name to value. The loop
        // builds a parallel copy instead of editing the shared map while iterating it.
        for (Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String,String>>>>> parentEntry : JobList.dates_map_dates_saved.entrySet()) {
            String with_date  = parentEntry.getKey();
            LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String,String>>>> with_date_map =
                    parentEntry.getValue();

            LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String,String>>>> with_date_map_update =
                    new LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String,String>>>>();

            for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String,String>>>> date_entry : with_date_map.entrySet()) {
                String date_only = date_entry.getKey();

                LinkedHashMap<Integer, HashMap<Integer, HashMap<String,String>>> latest_id_map = date_entry.getValue();

                LinkedHashMap<Integer, HashMap<Integer, HashMap<String,String>>> latest_id_map_update =
                        new LinkedHashMap<Integer, HashMap<Integer, HashMap<String,String>>>();

                for( Map.Entry<Integer, HashMap<Integer, HashMap<String,String>>> id_entry : latest_id_map.entrySet()){
                    HashMap<Integer, HashMap<String,String>> with_id_value_update = new HashMap<Integer, HashMap<String,String>>();
                    HashMap<String,String> content_update = new HashMap<String,String>();

                    HashMap<Integer, HashMap<String, String>> with_id_value = id_entry.getValue();

                    Integer latest_id = id_entry.getKey();
                    String cal_id_compare = latest_id.toString();

                    // Ids are compared as strings, so cal_id must be non-null and written exactly
                    // as Integer.toString would write it, e.g. "42" and not "042".
                    if(cal_id.equals(cal_id_compare)){
                        for (Map.Entry<Integer, HashMap<String, String>> content_id : with_id_value.entrySet()) {
                            //Hashmap that store data of value that belongs to calendar id
                            Integer calender_id = content_id.getKey();
                            // Only sub-key 0 is rewritten; entries under other sub-keys are copied
                            // over by reference.
                            if (calender_id.equals( 0)) {
                                HashMap<String, String> content_comment = content_id.getValue();
                                String previous_content_comment = content_comment.get("cal_com");
                                String add_comments;

                                // Earlier text of 2 characters or fewer counts as no comment. With
                                // cal_comment "Done" and earlier text "Your Comment: Late", the
                                // result is "Your Comment: Done   Previous Comments: Your Comment:
                                // Late", so each save nests older comments after the newest.
                                // cal_com must be present, because length() is called on it.
                                if (previous_content_comment.length() > 2){
                                    add_comments = "Your Comment: " + cal_comment + "   " + "Previous Comments: "
                                            + previous_content_comment;
                                }
                                else {
                                    add_comments = "Your Comment: " + cal_comment;
                                }

                                // All fields of the old entry are copied first, so only cal_com
                                // changes.
                                content_update.putAll(content_comment);
                                content_update.put("cal_com", add_comments);

                                with_id_value_update.put(calender_id, content_update);
                                //update database comments table
                                save_local.update_main_table_comments(cal_id, add_comments);

                                Log.e("COMMMMM", "COMMENTS activity:::" + add_comments);

                                // cal_type "NS" sends the text to EventActivity's static field and
                                // any other value sends it to DetailsActivity's; cal_type must be
                                // non-null.
                                if(cal_type.equals("NS")) {
                                    //Update inser new comments to main detail dialog
                                    EventActivity.event_comment = add_comments;
                                }
                                else{
                                    //Update inser new comments to main detail dialog
                                    Log.e("COMMMMM", "COMMENTS activity555:::" + add_comments);
                                    DetailsActivity.red_comment = add_comments;
                                }
                            }

                            else{
                                //Hashmap that store data of value that belongs to calendar id
                                with_id_value_update.put(calender_id, content_id.getValue());
                            }
                        }
                        latest_id_map_update.put(latest_id, with_id_value_update);
                    }
                    else{
                        //put other calendar id value to map unchanged
                        latest_id_map_update.put(latest_id, with_id_value);
                    }


                }
                //put date_only to new map
                with_date_map_update.put(date_only, latest_id_map_update);

            }
            dates_map_secund.put(with_date, with_date_map_update);

        }

        //Map updated put to main
        JobList.dates_map_dates_saved.clear();
        // Clear and putAll run only after the full copy is built, and the shared map object itself
        // stays the same, so anything holding a reference to it sees the update.
        JobList.dates_map_dates_saved.putAll(dates_map_secund);
        // The list is reloaded with the date and name JobList currently shows, so it reflects the
        // new comment.
        JobList.jobListOnLoad(JobList.date_shown, JobList.name_shown);

        // putAll copied the mappings, so clearing this local map leaves JobList's contents intact.
        dates_map_secund.clear();

        //save comments to upload table
        Calendar c = Calendar.getInstance();
        String formattedDate = format.format(c.getTime());

        // Unlike the main table, this row holds only the newly typed comment, with the timestamp,
        // customer and type. It is written whether or not a network is available.
        save_local.addComment(cal_id, cal_comment, formattedDate, cust_name, cust_id, cal_type);

        NetworkInfo networkInfo = ((ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The server receives the new comment alone, not the combined text, and only while a
        // network is connected.
        if (networkInfo != null && networkInfo.isConnected()) {
            List<Pair<String, String>> postData2 = new ArrayList<Pair<String, String>>();
            postData2.add(new Pair<String, String>("cal_id", cal_id));
            postData2.add(new Pair<String, String>("uid", user_uid));
            postData2.add(new Pair<String, String>("time", formattedDate));
            postData2.add(new Pair<String, String>("cust_name", cust_name));
            postData2.add(new Pair<String, String>("cal_type", cal_type));
            postData2.add(new Pair<String, String>("cust_id", cust_id));
            postData2.add(new Pair<String, String>("comment", cal_comment));

            AddToServer asyncTask2 = new AddToServer();
            asyncTask2.addComment(postData2);
        }
        // Finishes in both the online and the offline case.
        finish();
    }
}
