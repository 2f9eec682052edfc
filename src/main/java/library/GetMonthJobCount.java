package library;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.rentera.stm.JobList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the job count of each day of a month for the calendar dialog. The reply goes into
 * JobList.caldroid_success and JobList.jobs_month_count, and JobList.drawDayNumbers draws it.
 */
public class GetMonthJobCount {

    private static final String DEBUG_TAG = "GetMonthJobCount";

    public static void getJSONMonthCount(String get_url, List<Pair<String, String>> params) {
        String query = null;
        try {
            query = getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new MonthCountTask().execute(get_url, "", query);
    }

    private static class MonthCountTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                return downloadUrl(urls[0], urls[2]);
            } catch (IOException e) {
                return "Unable to retrieve data from cloud.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed request does not parse, so caldroid_success stays null and drawDayNumbers
            // shows the server-problem text.
            try {
                JSONObject res = new JSONObject(result);
                JobList.caldroid_success = res.getString("success");

                JSONObject dates = res.getJSONObject("dates");
                LinkedHashMap<String, String> month_count = new LinkedHashMap<String, String>();
                Iterator<String> keys = dates.keys();
                while (keys.hasNext()) {
                    String date = keys.next();
                    month_count.put(date, dates.getString(date));
                }
                JobList.jobs_month_count = month_count;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JobList.drawDayNumbers();
        }
    }

    private static String downloadUrl(String myurl, String params) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            byte[] postData = params.getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
            conn.getOutputStream().write(postData);
            conn.connect();

            int response = conn.getResponseCode();
            Log.d(DEBUG_TAG, "The response is: " + response);
            is = conn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            return sb.toString();

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    private static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException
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
