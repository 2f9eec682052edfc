/*
 * Fetches a job list from a server in the background and unpacks the JSON reply into static fields
 * of JobList. getJSONforJobList form-encodes the parameters with getQuery and starts
 * DownloadJobListTask, whose worker thread POSTs them through downloadUrl. downloadUrl turns the
 * reply into nested maps (employee, then date, then calendar entry, then job and charge rows) plus
 * an image map without repeats, and stores them on JobList. The static is_loaded flag carries the
 * outcome from the worker thread to onPostExecute. That method calls JobList.after_info_from_async
 * only after a reply with success "1" has parsed without an exception; a success "0" reply logs
 * the user out and opens LoginActivity instead.
 */
package library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.rentera.stm.JobList;
import com.rentera.stm.LoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserJobList {

    static InputStream is = null;
    static JSONObject jObj = null;
    static String json = "";
    /**
     * Set to "Y" by a response with success "1" and back to "N" when the rest of it fails to
     * parse; onPostExecute resets it and notifies JobList once per wholly parsed response.
     */
    private static String is_loaded = "N";

    public JSONParserJobList() {

    }

    private static final String DEBUG_TAG = "HttpExample";

    /* pulls string out of inputstream*/
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        // A single read call may fill fewer than len chars; unfilled slots stay as zero chars, so
        // the returned string always has length len.
        reader.read(buffer);
        return new String(buffer);
    }

    /**
     * Starts the download and returns at once with the static jObj field. The parsed reply reaches
     * callers only through JobList's static fields and the after_info_from_async callback.
     */
    public static JSONObject getJSONforJobList(String get_url, List<Pair<String, String>> params) {

        String query = "";

        try {
            query = getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it did, the task would receive a null body.
            query = null;
        }

        // The task reads index 0 as the URL and index 2 as the form body; the empty string at
        // index 1 only fills its slot.
        new JSONParserJobList.DownloadJobListTask().execute(get_url, "", query);

        return jObj;
    }

    /**
     * Runs downloadUrl off the main thread, then uses is_loaded on the main thread to decide
     * whether JobList is notified. The string result of doInBackground is not used.
     */
    private static class DownloadJobListTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                // An IOException from connecting, sending or an HTTP error status becomes a
                // message string; is_loaded is not touched on that path, and it holds "N" unless
                // an earlier parse left it at "Y".
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // is_loaded is only ever assigned the literals "Y" and "N", so this == test against
            // the literal matches. Resetting it first means a later task must set it again before
            // JobList is called back.
            if (is_loaded == "Y") {
                is_loaded = "N";
                JobList.after_info_from_async();
            }
        }
    }

    /**
     * Sends params as a form-encoded POST to myurl, reads the whole reply and writes the parsed
     * data into JobList. The returned string is the static json field, not the response body.
     */
    private static String downloadUrl(String myurl, String params) throws IOException {
        InputStream is = null;
        HttpURLConnection conn = null;

        // Used both to start the login screen on a success "0" reply and to save jobs to the
        // database on a first load.
        Context context_view = JobList.context_view;
        // i is never reassigned here, so it stays 0. It is the key of the job row in every
        // job_map_Array and the first image key.
        Integer i = 0;
        // Collects images across all employees, dates and jobs of this one reply, keyed 0, 1, 2…
        // in the order they are first seen.
        LinkedHashMap<Integer, HashMap<String, String>> images_map = new LinkedHashMap<Integer, HashMap<String, String>>();

        try {
            URL url = new URL(myurl);
            int osVersion = android.os.Build.VERSION.SDK_INT;
            // On API level 19 and below, TLSSocketFactory becomes the process-wide default for
            // every later HttpsURLConnection. It is reinstalled on each call, and any failure is
            // ignored, leaving the platform factory in place.
            if (osVersion <= android.os.Build.VERSION_CODES.KITKAT) {
                try{
                    HttpsURLConnection.setDefaultSSLSocketFactory( new TLSSocketFactory());
                }
                catch (Exception e){}
            }
            conn = (HttpURLConnection) url.openConnection();
            // Waits up to 30 seconds to connect and up to 60 seconds between reads before an
            // IOException ends the request.
            conn.setReadTimeout(60000 /* milliseconds */);
            conn.setConnectTimeout(30000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // getQuery percent-encodes its output, so it is ASCII and its UTF-8 byte count equals
            // its char count, which is what Content-Length must state.
            byte[] postData = params.getBytes( "UTF-8" );
            conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length",String.valueOf(postData.length));
            // getOutputStream already opens the connection, so the connect() below has no further
            // effect; the body has to be fully written before the response is requested.
            OutputStream wr =  conn.getOutputStream();
            wr.write( postData );
            wr.close();

            // Starts the query
            conn.connect();
            // Forces the exchange; for an error status the next getInputStream throws IOException,
            // which skips all parsing and the image publishing below.
            conn.getResponseCode();
            is = conn.getInputStream();

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks, so one is added back; JSON treats it as
                    // whitespace.
                    sb.append(line + "\n");
                }

                JSONObject json_resp = null;

                try {

                    json_resp = new JSONObject(sb.toString());

                    String end_date = new String();
                    Calendar startCal = Calendar.getInstance();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar endCal = Calendar.getInstance();
                    // Shape is employee key, then date key, then cal_id, then rows: row 0 is the
                    // job, rows 1 to n its charges.
                    LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> dates_map =
                            new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>>() ;

                    // Filled only when JobList.first_load is null or 0. It holds the same
                    // weekly_map objects as dates_map, not copies.
                    LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> dates_map_dates_saved =
                            new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>>() ;

                    LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> dates_map_old;
                    LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> weekly_map;
                    LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> jobs_map;

                    // Cleared up front so it stays null unless the reply parses as far as
                    // request_date.
                    JobList.request_date_async = null;

                    LinkedHashMap<String, String> all_names = new LinkedHashMap<String, String>();

                    // getString throws JSONException when the key is missing, so a reply without
                    // success goes to the JSONException handler and leaves is_loaded at "N".
                    if (json_resp.getString("success") != null) {
                        String success = json_resp.getString("success");

                        // "0" ends the session. Any other value except "1" changes no JobList
                        // field besides request_date_async, and still publishes the empty image
                        // map.
                        if(success.equals("0")){
                            new UserFunctions().logoutUser(context_view);
                            Intent login = new Intent(context_view, LoginActivity.class);
                            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context_view.startActivity(login);
                        } else if(success.equals("1")){
                            // Set before the rest is read; any exception later in the parse puts
                            // it back to "N", so JobList is notified only for a complete parse.
                            is_loaded = "Y";

                            String start_date = json_resp.getString("show_from_date");
                            end_date = json_resp.getString("end_with_date");

                            JobList.allow_clock_in = json_resp.getString("allow_clock_in");
                            JobList.allow_gps = json_resp.getString("allow_gps");
                            JobList.allow_mark_time = json_resp.getString("allow_mark_time");
                            JobList.clocked_in = json_resp.getString("clocked_in");

                            try {

                                // If a date fails to parse, its calendar keeps the current date
                                // and time of day, and the day range below is built from that.
                                startCal.setTime(formatter.parse(start_date));
                            } catch (ParseException pe) {
                                pe.printStackTrace();
                            }

                            try {

                                endCal.setTime(formatter.parse(end_date));
                            } catch (ParseException pe) {
                                pe.printStackTrace();
                            }

                            // First entry is the start_date string as sent; each loop pass adds
                            // one day. Example: an end three days after the start gives four
                            // entries, the start and the next three days. An end on or before the
                            // start gives the start alone.
                            JobList.dates_loaded.clear();
                            JobList.dates_loaded.add(start_date);

                            while (startCal.getTime().before(endCal.getTime())) {

                                startCal.add(Calendar.DATE, 1);

                                String result = formatter.format(startCal.getTime());

                                JobList.dates_loaded.add(result);

                            }

                            JobList.request_date_async = json_resp.getString("request_date");

                            JobList.manager = json_resp.getString("manager");

                            JSONArray employee = json_resp.getJSONArray("employee");

                            for (int j = 0; j < employee.length(); j++) {

                                // Maps each employee name to its color. A repeated name keeps its
                                // first position but takes the later color.
                                all_names.put(employee.getJSONObject(j).getString("name"),employee.getJSONObject(j).getString("color"));

                            }
                            JobList.empl = employee;

                            JobList.all_names = all_names;

                            String full = json_resp.getString("full");

                            dates_map_old = JobList.dates_map;

                            if (dates_map_old != null) {
                                // Cleared in place, so any other holder of the previous map sees
                                // it empty even before the new map is assigned below.
                                JobList.dates_map.clear();
                            }

                            // Any other value of full publishes an empty dates_map.
                            if (full.equals("show_jobs")) {


                                /* Array of Employee */
                                JSONObject employee_list = json_resp.getJSONObject("jobs");

                                // key of the next image added to images_map
                                Integer image_key = i;

                                // Outer level of jobs: each key is an employee, whose value is an
                                // object keyed by date.
                                for (int i1 = 0; employee_list.length() > i1; i1++) {
                                    String keyemp = employee_list.names().get(i1).toString();
                                    JSONObject jsonObject = new JSONObject();

                                    jsonObject = (JSONObject) employee_list
                                            .get(employee_list.names().getString(i1));

                                    weekly_map = new LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>();

                                    // Each date key maps to an array of calendar entries for that
                                    // employee and day.
                                    for (int i2 = 0; jsonObject.names().length() > i2; i2++) {
                                        JSONArray dated_array = new JSONArray();
                                        dated_array = (JSONArray) jsonObject
                                                .get(jsonObject.names().getString(i2));

                                        jobs_map = new LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>();

                                        /* Array of Found Items by date */
                                        for (int i3 = 0; dated_array.length() > i3; i3++) {
                                            JSONObject json_data = dated_array.getJSONObject(i3);
                                            // Holds one calendar entry: the job fields at key 0,
                                            // then its charges at keys 1 and up.
                                            HashMap<Integer, HashMap<String, String>> job_map_Array = new HashMap<Integer, HashMap<String, String>>();
                                            HashMap<String, String> map1 = new HashMap<String, String>();

                                            // Keys jobs_map; a second entry with the same cal_id
                                            // on the same date replaces the first. A non-numeric
                                            // value throws NumberFormatException, which the outer
                                            // handler catches, setting is_loaded to "N".
                                            int cal_id = Integer.parseInt(json_data.getString("cal_id"));

                                            map1.put("cal_id", json_data.getString("cal_id"));
                                            map1.put("title", json_data.getString("title"));
                                            map1.put("start", json_data.getString("start"));
                                            map1.put("end", json_data.getString("end"));

                                            map1.put("hours", json_data.getString("hours"));
                                            map1.put("houre", json_data.getString("houre"));
                                            map1.put("tot_am", json_data.getString("tot_am"));
                                            map1.put("resourceId", json_data.getString("resourceId"));
                                            map1.put("job_id", json_data.getString("job_id"));
                                            map1.put("notes_id", json_data.getString("notes_id"));
                                            map1.put("color", json_data.getString("color"));
                                            map1.put("cal_com", json_data.getString("cal_com"));
                                            map1.put("r_s", json_data.getString("r_s"));
                                            map1.put("cmp", json_data.getString("cmp"));

                                            map1.put("cal_type", json_data.getString("cal_type"));
                                            map1.put("image", json_data.getString("image"));
                                            map1.put("j_start", json_data.getString("j_start"));
                                            map1.put("j_end", json_data.getString("j_end"));
                                            map1.put("gps_start", json_data.getString("gps_start"));
                                            map1.put("gps_end", json_data.getString("gps_end"));

                                            map1.put("cust_id", json_data.getString("cust_id"));
                                            map1.put("cust_name", json_data.getString("cust_name"));
                                            map1.put("address1", json_data.getString("address1"));
                                            map1.put("address2", json_data.getString("address2"));
                                            map1.put("address3", json_data.getString("address3"));
                                            map1.put("city", json_data.getString("city"));
                                            map1.put("state", json_data.getString("state"));
                                            map1.put("zip", json_data.getString("zip"));
                                            map1.put("lat", json_data.getString("lat"));
                                            map1.put("lng", json_data.getString("lng"));
                                            map1.put("needs_geo", json_data.getString("needs_geo"));
                                            map1.put("job_com", json_data.getString("job_com"));
                                            map1.put("projected_tax", json_data.getString("projected_tax"));
                                            map1.put("cust_com", json_data.getString("cust_com"));

                                            map1.put("phone", json_data.getString("phone"));
                                            map1.put("aphone", json_data.getString("aphone"));
                                            map1.put("mobile", json_data.getString("mobile"));
                                            map1.put("email", json_data.getString("email"));
                                            map1.put("aemail", json_data.getString("aemail"));

                                            // Every field above is read with getString, so a
                                            // single missing key throws JSONException and abandons
                                            // the whole reply.
                                            job_map_Array.put(i, map1);

                                            /* Start Bill Items List */
                                            JSONArray charges_json_array = new JSONArray();
                                            charges_json_array = (JSONArray) json_data
                                                    .get("charges");
                                            // i4 is incremented before the put, so charges land at
                                            // keys 1 to n and never overwrite the job row at key
                                            // 0. Example: two charges give keys 0 (job), 1 and 2.
                                            for (int i4 = 0; charges_json_array.length() > i4; ) {
                                                HashMap<String, String> map = new HashMap<>();
                                                JSONObject bills_json_data = charges_json_array.getJSONObject(i4);

                                                map.put("amount", bills_json_data.getString("amount"));
                                                map.put("qty", bills_json_data.getString("qty"));
                                                map.put("rate", bills_json_data.getString("rate"));
                                                map.put("acc_name", bills_json_data.getString("acc_name"));
                                                map.put("items_id", bills_json_data.getString("items_id"));
                                                map.put("description", bills_json_data.getString("description"));

                                                i4++;
                                                job_map_Array.put(i4, map);
                                            }
                                            /* End Bill Items List */

                                            jobs_map.put(cal_id, job_map_Array);

                                            //Images Array
                                            JSONArray images_json_array = new JSONArray();
                                            images_json_array = (JSONArray) json_data.get("image_array");
                                            // Each image is added only if no earlier image in this
                                            // reply has the same cal_id and image_location.
                                            for (int img = 0; images_json_array.length() > img; img++) {
                                                HashMap<String, String> images_row_map = new HashMap<>();
                                                JSONObject images_json_data = images_json_array.getJSONObject(img);

                                                /*
                                                Iterate through map to find out if image has already been added
                                                 */
                                                String selected = "N";
                                                Set set = images_map.entrySet();
                                                Iterator iterator = set.iterator();
                                                HashMap<String, String> maps;

                                                // Scans every image collected so far for each new
                                                // image, so the work grows with the square of the
                                                // image count.
                                                while(iterator.hasNext()) {
                                                    Map.Entry mentry = (Map.Entry)iterator.next();
                                                    maps = (HashMap) mentry.getValue();
                                                    String img_location = maps.get("image_location");

                                                    if ((maps.get("cal_id")).equals(json_data.getString("cal_id"))
                                                            && img_location.equals(images_json_data.getString("image_location"))) {
                                                        selected = "Y";
                                                    }
                                                }

                                                if(selected != null && selected.equals("N")){
                                                    images_row_map.put("cal_id", json_data.getString("cal_id"));
                                                    images_row_map.put("image_location", images_json_data.getString("image_location"));
                                                    images_row_map.put("img_comment", images_json_data.getString("img_comment"));
                                                    images_row_map.put("user_name", images_json_data.getString("user_name"));
                                                    images_row_map.put("time_added", images_json_data.getString("time_added"));
                                                    // image_key rises only on insertion, so kept images
                                                    // get consecutive keys without gaps left by skipped
                                                    // repeats.
                                                    images_map.put(image_key,images_row_map);
                                                    image_key = image_key + 1;
                                                }
                                            }


                                        }

                                        // Stores this date's entries under the date key as it
                                        // appears in the reply.
                                        weekly_map.put(jsonObject.names().get(i2).toString(),  jobs_map);
                                    }

                                    dates_map.put(employee_list.names().get(i1).toString(),  weekly_map);

                                    // The same first_load test gates every saved-copy assignment
                                    // and the database save below, so a reload leaves those
                                    // snapshots untouched.
                                    if(JobList.first_load == null || JobList.first_load == 0) {
                                        dates_map_dates_saved.put(employee_list.names().get(i1).toString(), weekly_map);
                                    }
                                }

                                // Keeps the previously shown employee if this reply still lists
                                // them; otherwise picks the first name in the employee array. An
                                // empty employee array makes next() throw NoSuchElementException,
                                // which the outer handler catches, setting is_loaded to "N".
                                if(JobList.name_shown != null){
                                    if (all_names.containsKey(JobList.name_shown)) {
                                        JobList.request_name = JobList.name_shown;
                                    } else{
                                        JobList.request_name = all_names.entrySet().iterator().next().getKey();
                                    }
                                } else{
                                    JobList.request_name = all_names.entrySet().iterator().next().getKey();
                                }

                                // Assigned only after the loop completes, so a parse failure
                                // mid-loop leaves JobList.dates_map as the old map, already
                                // cleared above.
                                JobList.dates_map = dates_map;

                                if(JobList.first_load == null || JobList.first_load == 0) {
                                    JobList.dates_map_dates_saved = dates_map_dates_saved;
                                }
                            } else {

                                // Publishes the empty map created at the start of the parse.
                                JobList.dates_map = dates_map;

                                if(JobList.first_load == null || JobList.first_load == 0) {
                                    // Here the saved field and dates_map are the same object.
                                    JobList.dates_map_dates_saved = dates_map;
                                }
                            }

                            // Saves the employee array and the dates_map just built; not repeated
                            // on later loads.
                            if (JobList.first_load == null || JobList.first_load == 0) {

                                /*
                                 * If the list is loaded for the first time,
                                 * save the data to the database.
                                 */
                                SaveDBwhileAsync.saveLoadedJobs(context_view, employee, dates_map);

                            }

                        }

                    }

                } catch (JSONException e) {
                    // Drops the "Y" set after the success check, so onPostExecute does not call
                    // JobList back for a partly parsed reply.
                    is_loaded = "N";
                    e.printStackTrace();
                }

            }catch(Exception e){
                // read or parse failures still publish the images collected so far, but JobList
                // is not told of a load
                is_loaded = "N";
            }

            // Runs whenever the response stream was obtained, even after a parse failure, so it
            // may publish a partial or empty image map.
            JobList.images_map = images_map;
            if(JobList.first_load == null || JobList.first_load == 0) {
                // On a first load, both fields refer to the same map object.
                JobList.images_map_today = images_map;
            }

            // return JSON String
            return json;

        } finally {
            // Runs on every path, including exceptions, so the stream and connection are released
            // before the task ends.
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Joins each pair as key=value, both parts URL-encoded as UTF-8, with & between pairs.
     * Example: ("a","b c") and ("d","e") give "a=b+c&d=e"; an empty list gives an empty string.
     */
    static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }
}
