/*
 * Sends form-encoded POST requests for time marks, clock-ins and clock-outs, GPS estimates,
 * comments, updates and images, and routes each JSON reply to static callbacks on JobList,
 * MarkTime and DetailsActivity. Each public method turns a list of key/value pairs into a
 * URL-encoded body with getQuery. It then starts a matching AsyncTask with a three-slot array: the
 * endpoint, an empty string and that body. The task's doInBackground runs downloadUrl off the UI
 * thread, and its onPostExecute parses the reply on the UI thread and checks a status field before
 * calling back. downloadUrl stores each reply body in the static json field, which every instance
 * and task shares.
 */
package library;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.rentera.stm.DetailsActivity;
import com.rentera.stm.JobList;
import com.rentera.stm.MarkTime;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state, so one instance can start any number of requests; each public
 * method creates a fresh task object, since an AsyncTask can be executed only once.
 */
public class AddToServer {

    /**
     * Tag for the response-code log in downloadUrl and for the two update callbacks' logs.
     */
    private static final String DEBUG_TAG = "HttpComWithServer";
    /**
     * downloadUrl declares a local of the same name, so the stream it opens is held in that local,
     * not in this field.
     */
    static InputStream is = null;
    static JSONObject jObj = null;
    static JSONArray jArr = null;
    /**
     * downloadUrl overwrites this with the full body of the latest reply and returns it; it stays
     * the empty string until a reply has been read.
     */
    static String json = "";


    /**
     * Posts the pairs to the geolocation endpoint through AddTask, whose onPostExecute is empty,
     * so no caller learns whether the server accepted the point.
     */
    public void addGeolatlng(List<Pair<String, String>> params) {
        String query = null;
        try {
            query = this.getQuery(params);
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
        // Slot 1 of the array is an empty string; the tasks read only slot 0, the URL, and slot 2,
        // the encoded body.
        new AddTask().execute(new String[] { "https://www.jobsync.example/mobile/addGeolatlng.php", "", query });
    }

    /**
     * Posts a comment; on a reply with success "Y", AddComment hands the reply's cal_id to
     * JobList.afterAddComment.
     */
    public void addComment(List<Pair<String, String>> params) {
        String query = null;
        try {
            query = this.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new AddComment().execute(new String[] { "https://www.jobsync.example/mobile/addComment.php", "", query });
    }

    /**
     * Posts an update; AddTaskaddUpdate forwards cal_id, type and cmp from a successful reply to
     * JobList.send_simple_result.
     */
    public void addUpdate(List<Pair<String, String>> params) {
        String query = null;
        try {
            query = this.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new AddTaskaddUpdate().execute(new String[]{"https://www.jobsync.example/mobile/addUpdate.php", "", query});
    }

    /**
     * Posts comments to the fromDB endpoint; a successful reply triggers JobList.afterAddCommentDB
     * with no arguments, so no field of the reply is passed on.
     */
    public void addComments__fromDB(List<Pair<String, String>> params) {
        String query = null;
        try {
            query = this.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new AddTaskAddCommentFromDB().execute(new String[]{"https://www.jobsync.example/mobile/addComments_fromDB.php", "", query});
    }

    /**
     * Posts updates to the fromDB endpoint; a successful reply triggers
     * JobList.afterAddJobTimeUpdates with no arguments.
     */
    public void addUpdate__fromDB(List<Pair<String, String>> params) {
        String query = null;
        try {
            query = this.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new AddTaskAddUpdateFromDB().execute(new String[]{"https://www.jobsync.example/mobile/addUpdate_fromDB.php", "", query});
    }

    /**
     * The task is started inside the try, so if encoding throws, no request is sent for this
     * image.
     */
    public void addImage(List<Pair<String, String>> params) {
        try {
            String query = this.getQuery(params);
            new AddPhotoWithReturn().execute(new String[]{"https://www.jobsync.example/mobile/addImage.php", "", query});
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts a time mark; AddMarkTimeWithReturn then tells a newly saved mark apart from one the
     * server already holds.
     */
    public void addMarkTime(List<Pair<String, String>> params) {
        try {
            String query = this.getQuery(params);
            new AddMarkTimeWithReturn().execute(new String[]{"https://www.jobsync.example/employees/ajaxreq/mobile_mark_time.php", "", query});
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares GetHistTimeWithReturn with getHistoryMarkTimes, so a delete reply is handled exactly
     * like a history fetch: its clock_hist array goes to MarkTime.marked_time_hist when status is
     * "good".
     */
    public void deleteMarkTime(List<Pair<String, String>> params) {
        try {
            String query = this.getQuery(params);
            new GetHistTimeWithReturn().execute(new String[] { "https://www.jobsync.example/employees/ajaxreq/mobile_delete_mark_time.php", "", query });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches past time marks; the reply goes through the same GetHistTimeWithReturn handler as
     * deleteMarkTime.
     */
    public void getHistoryMarkTimes(List<Pair<String, String>> params) {
        try {
            String query = this.getQuery(params);
            new GetHistTimeWithReturn().execute(new String[] { "https://www.jobsync.example/employees/ajaxreq/mobile_get_hist_times.php", "", query });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a GPS estimate; AddGPSestimate passes cal_id, gps_start and gps_end from a successful
     * reply to JobList.gps_estimate_sent.
     */
    public void addGPSestimate(List<Pair<String, String>> params) {
        String query = null;
        try {
            query = this.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new AddGPSestimate().execute(new String[] { "https://www.jobsync.example/mobile/add_gps_estimate.php", "", query });
    }

    /**
     * Posts a clock-in or clock-out; AddClockInOutA passes clock_in, clock_out and gps_type from a
     * successful reply to JobList.clock_in_out_time_sent.
     */
    public void add_clock_in_out(List<Pair<String, String>> params) {
        String query = null;
        try {
            query = this.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new AddClockInOutA().execute(new String[] { "https://www.jobsync.example/employees/ajaxreq/mobile_clock_in_out.php", "", query });
    }


    /**
     * fromDB form of addGPSestimate; success only triggers JobList.afterGPSsavedSent, with no
     * fields from the reply.
     */
    public void addGPSestimate_fromDB(List<Pair<String, String>> params) {
        String query = null;
        try {
            query = this.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new AddGPSestimateDB().execute(new String[]{"https://www.jobsync.example/mobile/add_gps_estimate_fromDB.php", "", query});
    }
    /**
     * fromDB form of add_clock_in_out; success only triggers JobList.afterAddClockTime, with no
     * fields from the reply.
     */
    public void addClockInOut__fromDB(List<Pair<String, String>> params) {
        String query = null;
        try {
            query = this.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new AddClockInOutFromDB().execute(new String[]{"https://www.jobsync.example/employees/ajaxreq/mobile_clock_in_out_fromDB.php", "", query});
    }


    /**
     * Decodes the stream as UTF-8 into a char array of length len and returns the whole array as a
     * String.
     */
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        // One read call fills at most len characters; any slots it does not fill keep the zero
        // char, and since the whole array is turned into the String, the result is always exactly
        // len characters long.
        reader.read(buffer);
        return new String(buffer);
    }

    /**
     * Builds a form body from the pairs in list order. Example: [("cal_id","12"), ("note","a
     * b&c")] gives "cal_id=12&note=a+b%26c", since URLEncoder turns a space into '+' and '&' into
     * %26. An empty list gives the empty string, and duplicate keys are all kept.
     */
    private String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair<String, String> pair : params)
        {
            // The flag puts '&' only between pairs, never before the first or after the last.
            if (first)
                first = false;
            else
                result.append("&");

            // Keys and values are both encoded, so an '=' or '&' inside them cannot split a pair.
            result.append(URLEncoder.encode(pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }


    /**
     * Posts params to myurl as a form body and returns the whole reply as text, with '\n' after
     * each line. Any failure to connect, write or read ends in an IOException, which each task's
     * doInBackground turns into its fixed error text.
     */
    String downloadUrl(String myurl, String params) throws IOException {
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(myurl);
            conn = (HttpURLConnection) url.openConnection();
            // Waits up to 15 seconds to connect and up to 10 seconds on a read before an
            // IOException ends the request.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // URLEncoder output is pure ASCII, so the UTF-8 byte count sent as Content-Length
            // equals the length of the body string.
            byte[] postDataBytes = params.getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
            // The try-with-resources closes the output stream once written, which completes the
            // request body before the reply is read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postDataBytes);
            }
            conn.connect();

            // Reading the status code makes the request go out and the reply headers come in; the
            // code is only logged, not checked, and getInputStream throws IOException for status
            // 400 and above.
            int response = conn.getResponseCode();
            Log.d(DEBUG_TAG, "The response is: " + response);

            // Get the InputStream.
            is = conn.getInputStream();

            // convert to string
            try {

                // The 8-character buffer size affects only how the text is read in chunks, not the
                // text returned.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets '\n' back; a one-line reply
                    // "{...}" comes back as "{...}\n", which JSONObject accepts as trailing
                    // whitespace.
                    sb.append(line + "\n");
                }
                // The reply goes into the shared static field, and the return below reads it back
                // from there.
                json = sb.toString();
                Log.e("JSON", json);
            } catch (Exception e) {
                // A reply broken off midway is the task's error, not an earlier request's reply.
                throw new IOException(e);
            }
            // The finally block below still runs before this value reaches the caller.
            return json;

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            // Runs after the return and after any thrown exception, so the stream and the
            // connection are released whether or not the reply was read.
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * POST task whose onPostExecute ignores the reply. Every task below follows the same shape:
     * doInBackground runs downloadUrl on a background thread, and onPostExecute receives its
     * return value on the UI thread.
     */
    private class AddWithReturn extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                // urls[2] is the encoded body from getQuery; urls[1] is never read.
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                // Any IOException becomes this plain-text message; in tasks that parse their
                // result it is not JSON, so new JSONObject throws and the JSONException handler
                // only prints the stack trace.
                return "Unable to retrieve data from cloud.";
            }
        }

        /**
         * The result, success or error text, is dropped here.
         */
        @Override
        protected void onPostExecute(String result) {
        }
    }


    /**
     * Handles replies from both the history endpoint and the delete endpoint.
     */
    private class GetHistTimeWithReturn extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    // Needs a JSON object with a string status; any other reply, including the
                    // error text from doInBackground, lands in the catch without calling MarkTime.
                    JSONObject res = new JSONObject(result);
                    // Only "good" triggers the callback; status "good" without a clock_hist array
                    // throws JSONException, and the callback is skipped.
                    if (res.getString("status").equals("good")) {
                        MarkTime.marked_time_hist(res.getJSONArray("clock_hist"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the time-mark reply, which needs status and, when status is "good", also exist.
     */
    private class AddMarkTimeWithReturn extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject res = new JSONObject(result);
                    if (res.getString("status").equals("good")) {
                        // exist "N" means the mark was newly saved, and the returned clock_hist
                        // array is passed on; any other value, for example "Y", calls
                        // MarkTime.time_exists instead.
                        if (res.getString("exist").equals("N")) {
                            MarkTime.marked_time_saved(res.getJSONArray("clock_hist"));
                        } else {
                            MarkTime.time_exists();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Handles the image upload reply: it flags the matching task as having an image in
     * JobList.dates_map_dates_saved, records the image in JobList.images_map, and then reloads the
     * job list and the details view.
     */
    private class AddPhotoWithReturn extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    JSONObject res = new JSONObject(result);
                    // All three fields must be present, or JSONException skips the whole update.
                    String cal_id = res.getString("cal_id");
                    String image_location = res.getString("image_location");
                    String img_comment = res.getString("img_comment");
                    // Only a positive cal_id changes anything; "0" or a negative value leaves
                    // every map and view as it was.
                    if (Integer.parseInt(cal_id) > 0) {
                        // Rebuild the saved dates map, marking the task entry of this cal_id as having an image


                        LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> dates_list_2 = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>>();
                        // The saved map nests four levels: date key, then name key, then an
                        // Integer task key compared against cal_id, then an Integer index whose
                        // field map at index 0 gets the image flag.
                        LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> names_list_2 = new LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>();
                        LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> jobs_list_2 = new LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>();
                        HashMap<Integer, HashMap<String, String>> tasks_list_2 = new HashMap<Integer, HashMap<String, String>>();
                        HashMap<Integer, HashMap<String, String>> tasks_list_3 = new HashMap<Integer, HashMap<String, String>>();

                        // Rebuilds every level into new maps instead of editing in place; only the
                        // matched task's index-0 field map is replaced by a copy, and every other
                        // field map stays the same object.
                        for (Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> entry : JobList.dates_map_dates_saved.entrySet()) {
                            names_list_2 = new LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>();
                            for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> names_entry : entry.getValue().entrySet()) {
                                jobs_list_2 = new LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>();

                                for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> task_entry : names_entry.getValue().entrySet()) {
                                    tasks_list_2 = new HashMap<Integer, HashMap<String, String>>();
                                    // Kept so that a non-matching task key can be put back with
                                    // its original inner map.
                                    tasks_list_3 = task_entry.getValue();
                                    Integer task_key = task_entry.getKey();
                                    // Task keys are Integer and cal_id is a String, so the key is
                                    // turned into text first; "15" matches key 15. If cal_id
                                    // appears under several dates or names, each occurrence gets
                                    // flagged.
                                    if (cal_id.equals(task_key.toString())) {
                                        for (Map.Entry<Integer, HashMap<String, String>> task : task_entry.getValue().entrySet()) {
                                            Integer i = task.getKey();
                                            // Only index 0 gets the image flag; entries at other
                                            // indexes are carried over unchanged.
                                            if (i.equals(0)) {

                                                String exists = "N";
                                                // Scans images_map for an entry with the same
                                                // image_location, so an image already recorded there
                                                // is not added again.
                                                for (Map.Entry<Integer, HashMap<String, String>> in_task : JobList.images_map.entrySet()) {
                                                    if (in_task.getValue().get("image_location").equals(image_location)) {
                                                        exists = "Y";
                                                    }
                                                }
                                                // The flag is set on a copy, so the original field
                                                // map object is left unmodified.
                                                HashMap<String, String> task2 = new HashMap<String, String>();
                                                task2.putAll(task.getValue());
                                                task2.put("image", "Y");
                                                tasks_list_2.put(i, task2);
                                                if (exists.equals("N")) {
                                                    Map<String, String> builder = new HashMap<String, String>();
                                                    builder.put("cal_id", cal_id);
                                                    builder.put("image_location", image_location);
                                                    builder.put("img_comment", img_comment);
                                                    builder.put("user_name", res.getString("user_name"));
                                                    builder.put("time_added", res.getString("time_added"));
                                                    // The new key is the current size plus one; with
                                                    // keys 1 and 2 present, the new image gets key 3.
                                                    Integer index=JobList.images_map.size()+1;
                                                    JobList.images_map.put(index, (HashMap) builder);
                                                }
                                            } else {
                                                tasks_list_2.put(i, task.getValue());
                                            }
                                        }
                                        jobs_list_2.put(task_key, tasks_list_2);
                                    } else {
                                        // Non-matching task keys keep the very same inner map they
                                        // had before.
                                        jobs_list_2.put(task_key, tasks_list_3);
                                    }
                                }
                                names_list_2.put(names_entry.getKey(), jobs_list_2);
                            }
                            dates_list_2.put(entry.getKey(), names_list_2);
                        }
                        // Replacing the contents rather than the reference keeps the same map
                        // object, so any reference to JobList.dates_map_dates_saved sees the
                        // rebuilt data.
                        JobList.dates_map_dates_saved.clear();
                        JobList.dates_map_dates_saved.putAll(dates_list_2);

                        // Called after the map is replaced, with the date and name currently
                        // shown.
                        JobList.jobListOnLoad(JobList.date_shown, JobList.name_shown);
                        // Clearing the temporary outer map leaves dates_map_dates_saved untouched,
                        // because putAll already copied its entries, and the name and job maps
                        // those entries point to stay intact.
                        dates_list_2.clear();
                        // image_location and img_comment are passed straight from the reply.
                        DetailsActivity.reload_after_image(image_location,img_comment);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the fromDB GPS reply; success "Y" triggers JobList.afterGPSsavedSent.
     */
    private class AddGPSestimateDB extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result){
            // The whole parse is inside the try, so a reply without a success key, or the error
            // text, only prints a stack trace.
            try {
                if(result!=null) {
                    JSONObject res = new JSONObject(result);
                    if (res.getString("success").equals("Y")) {
                        JobList.afterGPSsavedSent();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Handles the GPS estimate reply; success "Y" forwards three fields to JobList.
     */
    private class AddGPSestimate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(result!=null) {
                try {
                    JSONObject res = new JSONObject(result);
                    if (res.getString("success").equals("Y")) {
                        // All three keys must be present; a missing one throws JSONException, and
                        // the callback is skipped.
                        JobList.gps_estimate_sent(res.getString("cal_id"), res.getString("gps_start"), res.getString("gps_end"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the fromDB clock reply; success "Y" triggers JobList.afterAddClockTime.
     */
    private class AddClockInOutFromDB extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if(result!=null) {
                    JSONObject res = new JSONObject(result);
                    if (res.getString("success").equals("Y")) {
                        JobList.afterAddClockTime();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Handles the clock-in or clock-out reply; success "Y" forwards three fields to JobList.
     */
    private class AddClockInOutA extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(result!=null) {
                try {
                    JSONObject res = new JSONObject(result);
                    if (res.getString("success").equals("Y")) {
                        // clock_in, clock_out and gps_type must all be present, or the callback is
                        // skipped through the JSONException handler.
                        JobList.clock_in_out_time_sent(res.getString("clock_in"), res.getString("clock_out"), res.getString("gps_type"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the fromDB comment reply; success "Y" triggers JobList.afterAddCommentDB.
     */
    private class AddTaskAddCommentFromDB extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if(result!=null) {
                    JSONObject res = new JSONObject(result);
                    if (res.getString("success").equals("Y")) {
                        JobList.afterAddCommentDB();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Handles the single comment reply; success "Y" forwards its cal_id.
     */
    private class AddComment extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(result!=null) {
                try {
                    JSONObject res = new JSONObject(result);
                    if (res.getString("success").equals("Y")) {
                        // A reply with success "Y" but no cal_id throws JSONException and skips
                        // the callback.
                        JobList.afterAddComment(res.getString("cal_id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Handles the fromDB update reply; success "Y" triggers JobList.afterAddJobTimeUpdates.
     */
    private class AddTaskAddUpdateFromDB extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Logs the raw result before parsing, including the error text when the request
            // failed.
            Log.e(DEBUG_TAG, "Start SAVE TIME FROM DB::::::::::: "+result);
            try {
                if(result!=null) {
                    JSONObject res = new JSONObject(result);
                    if (res.getString("success").equals("Y")) {
                        JobList.afterAddJobTimeUpdates();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Handles the single update reply; success "Y" forwards three fields to JobList.
     */
    private class AddTaskaddUpdate extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Logs only a fixed marker, not the reply.
            Log.e(DEBUG_TAG, "Start SAVE TIME: "  );
            try {
                if(result!=null) {
                    JSONObject res = new JSONObject(result);
                    if (res.getString("success").equals("Y")) {
                        // cal_id, type and cmp must all be present, or the callback is skipped
                        // through the JSONException handler.
                        JobList.send_simple_result(res.getString("cal_id"), res.getString("type"), res.getString("cmp"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Task started by addGeolatlng; it still makes the full request and reads the whole reply into
     * the shared json field.
     */
    private class AddTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        /**
         * The reply is dropped, so neither success nor the error text reaches any caller.
         */
        @Override
        protected void onPostExecute(String result) {

        }

    }

}
