package com.rentera.stm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import library.AddToServer;
import library.DatabaseHandler;
import library.SavedDatesDatabase;

/**
 * Location service JobList starts for clocking with location. From each location it estimates
 * arrival at (gps_start) and leave from (gps_end) the logged-in employee's jobs of today that have
 * coordinates. JobList.gps_request_type "GPS_IN" tracks until stopped; "GPS_ONCE" and "GPS_OUT"
 * take one location and stop.
 */
public class GPStracker extends Service implements LocationListener {

    private static final String TAG = "GPStracker";

    /**
     * A job is reached when the location is within this many metres of it.
     */
    static final float REACH_METERS = 150;
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    /**
     * 1 while JobList is on screen, set by JobList.onStart and onStop.
     */
    public static int JobList_running;

    private static final SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private LocationManager locationManager;
    private String user_uid;
    private String user_name;

    @Override
    public void onCreate() {
        super.onCreate();
        HashMap<String, String> user = new DatabaseHandler(getApplicationContext()).getUserDetails();
        user_uid = user.get("uid");
        user_name = user.get("name");

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        estimate(location);
        // Only GPS_IN keeps tracking; a single-location clock-in or its clock-out stops here.
        if (!"GPS_IN".equals(JobList.gps_request_type)) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Coming within REACH_METERS of a job sets its gps_start if unset. Being out of reach after
     * having arrived sets its gps_end if unset.
     */
    void estimate(Location location) {
        if (JobList.dates_map_dates_saved == null) {
            return;
        }
        LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> day =
                JobList.dates_map_dates_saved.get(format1.format(new Date()));
        if (day == null) {
            return;
        }
        LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> today = day.get(user_name);
        if (today == null) {
            return;
        }

        String now = format3.format(new Date());
        boolean changed = false;
        float[] distance = new float[1];

        for (Map.Entry<Integer, HashMap<Integer, HashMap<String, String>>> entry : today.entrySet()) {
            HashMap<String, String> job = entry.getValue().get(0);
            // needs_geo "0" means lat/lng are stored, as in JobList.mapOnGoogle.
            if (!"0".equals(job.get("needs_geo"))) {
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    Double.parseDouble(job.get("lat")), Double.parseDouble(job.get("lng")), distance);

            if (distance[0] <= REACH_METERS) {
                if (!isSet(job.get("gps_start"))) {
                    job.put("gps_start", now);
                    send(job);
                    changed = true;
                }
            } else if (isSet(job.get("gps_start")) && !isSet(job.get("gps_end"))) {
                job.put("gps_end", now);
                send(job);
                changed = true;
            }
        }

        if (changed && JobList_running == 1) {
            JobList.jobListOnLoad(JobList.date_shown, JobList.name_shown);
        }
    }

    /**
     * Unset as DetailsActivity reads it: missing, empty, "null" or starting with '0'.
     */
    private static boolean isSet(String time) {
        return time != null && !time.isEmpty() && !time.equals("null") && !time.startsWith("0");
    }

    /**
     * Queues the job's estimate locally and sends it when online. The server's confirmation drops
     * it from the queue through JobList.gps_estimate_sent.
     */
    private void send(HashMap<String, String> job) {
        String cal_id = job.get("cal_id");
        String gps_start = job.get("gps_start");
        String gps_end = job.get("gps_end");

        new SavedDatesDatabase(getApplicationContext()).addGPSestimate(cal_id, gps_start, gps_end);

        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
            params.add(new Pair<>("uid", user_uid));
            params.add(new Pair<>("cal_id", cal_id));
            params.add(new Pair<>("gps_start", gps_start));
            params.add(new Pair<>("gps_end", gps_end));

            new AddToServer().addGPSestimate(params);
        }
    }
}
