package library;

import android.os.AsyncTask;
import android.util.Pair;

import com.rentera.stm.JobList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

    public static void getJSONMonthCount(String get_url, List<Pair<String, String>> params) {
        String query = null;
        try {
            query = JSONParserJobList.getQuery(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new MonthCountTask().execute(get_url, "", query);
    }

    private static class MonthCountTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                return new AddToServer().downloadUrl(urls[0], urls[2]);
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
}
