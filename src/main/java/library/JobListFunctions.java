/*
 * Fetches the job and event list for a user on a given date from a server endpoint. It returns the
 * reply as a JSONObject. Both methods send the same three parameters through
 * JSONParserJobList.getJSONforJobList: uid, the requested date, and the device's current date as
 * curr_date. getJobList is static and can be called without an instance, while getJobListOneDay
 * needs one.
 */
package library;

import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class JobListFunctions {
 
    private static JSONParserJobList jsonParser;
     
    private static String jobListURL = "https://www.jobs-portal.example/mobile/get_mob_jobs_events_one_day.php";
     
    public JobListFunctions(){
        jsonParser = new JSONParserJobList();
    }
     
    public static JSONObject getJobList(String uid, String dates){

        // Building Parameters
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

        params.add(new Pair<String, String>("uid", uid));
        params.add(new Pair<String, String>("date", dates));

        String currTime;
        String date_format="yyyy-MM-dd";
        // The pattern gives a four-digit year, two-digit month and two-digit day joined by
        // hyphens, so curr_date matches the yyyy-MM-dd shape of the requested date.
        SimpleDateFormat sdf = new SimpleDateFormat(date_format);
        // Calendar.getInstance uses the device's default time zone, so curr_date is the local
        // calendar day, which can differ from the server's day near midnight.
        Calendar cal = Calendar.getInstance();
        currTime = sdf.format(cal.getTime());

        params.add(new Pair<String, String>("curr_date", currTime));
        // getting JSON Object
        JSONObject json = JSONParserJobList.getJSONforJobList(jobListURL, params);
        // return json
        return json;
    }
     

     
    public JSONObject getJobListOneDay(String uid, String dates){
        // This holds the same endpoint as jobListURL, so the two methods send identical requests
        // for the same arguments.
        String one_day_URL = "https://www.jobs-portal.example/mobile/get_mob_jobs_events_one_day.php";
        // Building Parameters
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

        params.add(new Pair<String, String>("uid", uid));
        params.add(new Pair<String, String>("date", dates));
        String currTime;
        String date_format="yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(date_format);
        Calendar cal = Calendar.getInstance();
        currTime = sdf.format(cal.getTime());
        params.add(new Pair<String, String>("curr_date", currTime));
        // getting JSON Object
        JSONObject json = JSONParserJobList.getJSONforJobList(one_day_URL, params);
        // return json
        return json;
    }
    
}
