/*
 * Copies already-loaded job data into SavedDatesDatabase. It stores one resource row per element
 * of a JSON array, then events, charges and a per-date count for each date that
 * JobList.dates_to_save contains. The nested map runs date, then display name, then calendar id,
 * then entry index, then a field map. saveData and count are static and shared by all three
 * methods. saveLoadedJobs must run first because it creates saveData. jobListNewDate resets count
 * before jobListByName adds to it.
 */
package library;

import android.content.Context;

import com.rentera.stm.JobList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SaveDBwhileAsync {

    private static SavedDatesDatabase saveData;
    private static Integer count;

    public static void saveLoadedJobs(Context context_passed, JSONArray empl, LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> dates_map) {

        saveData = new SavedDatesDatabase(context_passed);

        saveData.resetTables();

        // Each field is read in its own try block, so a missing key leaves only that field as an
        // empty string. addResName still runs for every element.
        for (int i = 0; i < empl.length(); i++) {
            String name ="";
            try {
                name = empl.getJSONObject(i).getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String color ="";
            try {
                color = empl.getJSONObject(i).getString("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String res_phone ="";
            try {
                res_phone = empl.getJSONObject(i).getString("res_phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String id ="";
            try {
                id = empl.getJSONObject(i).getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveData.addResName(name, color, res_phone, id);

        }

        for (Map.Entry<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> entry : dates_map.entrySet()) {
            String date = entry.getKey();
            // Dates absent from JobList.dates_to_save are skipped entirely and get no count row
            // either.
            if(JobList.dates_to_save.contains(date)) {
                LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> new_date_map = entry.getValue();
                jobListNewDate(date, new_date_map);
            }
        }
    }

    public static void jobListNewDate(String this_date, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> new_date_map) {

        // Count restarts at zero for each date, so the stored count covers only this date.
        count = 0;

        for (Map.Entry<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> entry : new_date_map.entrySet()) {

            String displayName = entry.getKey();
            LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> display = entry.getValue();
            jobListByName(this_date, displayName, display);
        }
        // The stored count is the number of calendar ids across all display names for the date.
        // For example, two names with 3 and 2 calendar ids store 5.
        saveData.addDateCount(this_date, count);
    }

    /**
     * count must already be set by jobListNewDate, because incrementing a null Integer throws.
     */
    public static void jobListByName(String this_date, String displayName, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> display) {

        for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> entry : display.entrySet()) {
            String cal_id = entry.getKey().toString();
            HashMap<Integer, HashMap<String, String>> value = entry.getValue();

            // The entries are fetched by index 0 to size minus 1, so the inner map's keys must be
            // exactly 0..n-1. A gap makes value.get return null, and the next put then throws a
            // NullPointerException.
            for (int i = 0; i < value.size(); i++) {

                // the first entry is the event itself, the rest are its charges
                if (i == 0) {
                    // The caller's map is modified in place. Date, res_name and cal_id are added
                    // to it before it is saved.
                    HashMap<String, String> mainEvent = value.get(i);
                    mainEvent.put("date", this_date);
                    mainEvent.put("res_name", displayName);
                    mainEvent.put("cal_id", cal_id);
                    saveData.addEvent(mainEvent);

                } else {
                    HashMap<String, String> secEvent = value.get(i);
                    // Charges get only cal_id, which ties them to the main event saved under the
                    // same calendar id.
                    secEvent.put("cal_id", cal_id);
                    saveData.addCharge(secEvent);
                }
            }

            // Count rises once per calendar id, not once per event or charge. A calendar id with
            // an empty inner map is still counted.
            count += 1;
        }
    }
}
