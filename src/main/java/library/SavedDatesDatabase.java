package library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved copy of the loaded jobs (employees, jobs, charges, day counts and the time they were
 * saved), and the queues of comments, status/time updates, clock times and GPS estimates that are
 * still to be sent. Queue columns are named like the fields of the single request, so a queued row
 * becomes one object of the rows array of the matching *_fromDB request.
 */
public class SavedDatesDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "saved_dates";

    private static final String[] JOB_FIELDS = { "cal_id", "title", "start", "end", "hours", "houre", "tot_am",
            "resourceId", "job_id", "notes_id", "color", "cal_com", "r_s", "cmp", "cal_type", "image", "j_start",
            "j_end", "gps_start", "gps_end", "cust_id", "cust_name", "address1", "address2", "address3", "city",
            "state", "zip", "lat", "lng", "needs_geo", "job_com", "projected_tax", "cust_com", "phone", "aphone",
            "mobile", "email", "aemail", "date", "res_name" };
    private static final String[] CHARGE_FIELDS = { "amount", "qty", "rate", "acc_name", "items_id", "description" };

    private static final String[] SAVED_TABLES = { "employees", "jobs", "charges", "date_count", "last_saved" };

    public SavedDatesDatabase(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE employees (id INTEGER PRIMARY KEY, name TEXT, color TEXT, res_phone TEXT, res_id TEXT)");
        db.execSQL("CREATE TABLE jobs (id INTEGER PRIMARY KEY, " + TextUtils.join(" TEXT, ", JOB_FIELDS) + " TEXT)");
        db.execSQL("CREATE TABLE charges (id INTEGER PRIMARY KEY, job_row INTEGER, " + TextUtils.join(" TEXT, ", CHARGE_FIELDS) + " TEXT)");
        db.execSQL("CREATE TABLE date_count (id INTEGER PRIMARY KEY, date TEXT, count TEXT)");
        db.execSQL("CREATE TABLE last_saved (time TEXT)");
        db.execSQL("CREATE TABLE comments (id INTEGER PRIMARY KEY, cal_id TEXT, comment TEXT, time TEXT, cust_name TEXT, cust_id TEXT, cal_type TEXT)");
        db.execSQL("CREATE TABLE updates (id INTEGER PRIMARY KEY, cal_id TEXT, cmp TEXT, time TEXT, type TEXT)");
        db.execSQL("CREATE TABLE clock_times (id INTEGER PRIMARY KEY, type TEXT, clock_in TEXT, clock_out TEXT, gps_type TEXT)");
        db.execSQL("CREATE TABLE gps_estimates (id INTEGER PRIMARY KEY, cal_id TEXT, gps_start TEXT, gps_end TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version.
    }

    /* Saved jobs */

    /**
     * Empties the saved jobs and records now as the last-saved time. The queues are kept.
     */
    public void resetTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        for (String table : SAVED_TABLES) {
            db.delete(table, null, null);
        }
        ContentValues values = new ContentValues();
        values.put("time", new SimpleDateFormat("EEEE, MMM d ''yy, HH:mm").format(Calendar.getInstance().getTime()));
        db.insert("last_saved", null, values);
    }

    public void addResName(String name, String color, String res_phone, String id) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("color", color);
        values.put("res_phone", res_phone);
        values.put("res_id", id);
        this.getWritableDatabase().insert("employees", null, values);
    }

    /**
     * One job row: the fields JSONParserJobList reads plus date, res_name and cal_id.
     */
    public void addEvent(HashMap<String, String> event) {
        ContentValues values = new ContentValues();
        for (String field : JOB_FIELDS) {
            values.put(field, event.get(field));
        }
        this.getWritableDatabase().insert("jobs", null, values);
    }

    /**
     * One charge of the job row last added with the charge's cal_id.
     */
    public void addCharge(HashMap<String, String> charge) {
        Object[] args = new Object[CHARGE_FIELDS.length + 1];
        args[0] = charge.get("cal_id");
        for (int i = 0; i < CHARGE_FIELDS.length; i++) {
            args[i + 1] = charge.get(CHARGE_FIELDS[i]);
        }
        this.getWritableDatabase().execSQL("INSERT INTO charges (job_row, " + TextUtils.join(", ", CHARGE_FIELDS)
                + ") VALUES ((SELECT MAX(id) FROM jobs WHERE cal_id = ?), ?, ?, ?, ?, ?, ?)", args);
    }

    public void addDateCount(String date, Integer count) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("count", count.toString());
        this.getWritableDatabase().insert("date_count", null, values);
    }

    /**
     * "EEEE, MMM d ''yy, HH:mm", or "" when nothing was saved yet.
     */
    public String getLastSavedTime() {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT time FROM last_saved", null);
        String time = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return time;
    }

    /**
     * Employee name to colour, in saved order.
     */
    public LinkedHashMap<String, String> getResources() {
        LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT name, color FROM employees ORDER BY id", null);
        while (cursor.moveToNext()) {
            names.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return names;
    }

    public String getResPhone(String name) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT res_phone FROM employees WHERE name = ?", new String[] { name });
        String phone = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return phone;
    }

    /**
     * Date to job count, in saved order.
     */
    public LinkedHashMap<String, String> getDateCount() {
        LinkedHashMap<String, String> counts = new LinkedHashMap<String, String>();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT date, count FROM date_count ORDER BY id", null);
        while (cursor.moveToNext()) {
            counts.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return counts;
    }

    /**
     * The saved jobs in JSONParserJobList's shape: date → employee → cal_id → {0: job fields,
     * 1..n: charges}, in saved order.
     */
    public LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> getDataDetails() {
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap<Long, HashMap<Integer, HashMap<String, String>>> by_row = new HashMap<Long, HashMap<Integer, HashMap<String, String>>>();
        LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>> dates_map =
                new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>>();

        Cursor cursor = db.rawQuery("SELECT * FROM jobs ORDER BY id", null);
        while (cursor.moveToNext()) {
            HashMap<String, String> job = new HashMap<String, String>();
            for (String field : JOB_FIELDS) {
                job.put(field, cursor.getString(cursor.getColumnIndex(field)));
            }
            HashMap<Integer, HashMap<String, String>> job_map_Array = new HashMap<Integer, HashMap<String, String>>();
            job_map_Array.put(0, job);
            by_row.put(cursor.getLong(0), job_map_Array);

            LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>> names = dates_map.get(job.get("date"));
            if (names == null) {
                names = new LinkedHashMap<String, LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>>();
                dates_map.put(job.get("date"), names);
            }
            LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>> jobs = names.get(job.get("res_name"));
            if (jobs == null) {
                jobs = new LinkedHashMap<Integer, HashMap<Integer, HashMap<String, String>>>();
                names.put(job.get("res_name"), jobs);
            }
            jobs.put(Integer.parseInt(job.get("cal_id")), job_map_Array);
        }
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM charges ORDER BY id", null);
        while (cursor.moveToNext()) {
            HashMap<Integer, HashMap<String, String>> job_map_Array = by_row.get(cursor.getLong(cursor.getColumnIndex("job_row")));
            if (job_map_Array != null) {
                HashMap<String, String> charge = new HashMap<String, String>();
                for (String field : CHARGE_FIELDS) {
                    charge.put(field, cursor.getString(cursor.getColumnIndex(field)));
                }
                charge.put("cal_id", job_map_Array.get(0).get("cal_id"));
                job_map_Array.put(job_map_Array.size(), charge);
            }
        }
        cursor.close();
        return dates_map;
    }

    /* Local edits */

    public void update_main_table_comments(String cal_id, String comments) {
        ContentValues values = new ContentValues();
        values.put("cal_com", comments);
        this.getWritableDatabase().update("jobs", values, "cal_id = ?", new String[] { cal_id });
    }

    /**
     * Writes the job's actual start ("start") or end ("end") time and its status.
     */
    public void update_main_table_start_end(String cal_id, String start_end, String time, String cmp) {
        ContentValues values = new ContentValues();
        values.put(start_end.equals("start") ? "j_start" : "j_end", time);
        values.put("cmp", cmp);
        this.getWritableDatabase().update("jobs", values, "cal_id = ?", new String[] { cal_id });
    }

    /* Queues */

    private void queue(String table, String[] columns, String... values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            row.put(columns[i], values[i]);
        }
        this.getWritableDatabase().insert(table, null, row);
    }

    /**
     * Deletes the newest queued row matching where.
     */
    private void dropNewest(String table, String where, String... args) {
        this.getWritableDatabase().execSQL("DELETE FROM " + table + " WHERE id = (SELECT MAX(id) FROM " + table + " WHERE " + where + ")", args);
    }

    private void clear(String table) {
        this.getWritableDatabase().delete(table, null, null);
    }

    /**
     * The queued rows as JSON objects keyed by column (id left out), each with uid when it is given.
     */
    private JSONArray getRows(String table, String uid) {
        JSONArray rows = new JSONArray();
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM " + table + " ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                row.put("uid", uid);
                rows.put(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();
        return rows;
    }

    /**
     * The uid and rows parameters of a *_fromDB request.
     */
    private List<Pair<String, String>> fromDBparams(String uid, JSONArray rows) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("uid", uid));
        params.add(new Pair<String, String>("rows", rows.toString()));
        return params;
    }

    public void addComment(String cal_id, String comment, String time, String cust_name, String cust_id, String cal_type) {
        queue("comments", new String[] { "cal_id", "comment", "time", "cust_name", "cust_id", "cal_type" },
                cal_id, comment, time, cust_name, cust_id, cal_type);
    }

    /**
     * The direct send of a comment for cal_id was confirmed: its newest queued comment is dropped.
     */
    public void CommSent(String cal_id) {
        dropNewest("comments", "cal_id = ?", cal_id);
    }

    /**
     * Sends every queued comment; returns how many were queued.
     */
    public int getCommRowCount(String uid) {
        JSONArray rows = getRows("comments", uid);
        if (rows.length() > 0) {
            new AddToServer().addComments__fromDB(fromDBparams(uid, rows));
        }
        return rows.length();
    }

    public void savedCommSent() {
        clear("comments");
    }

    public void updateStatus(String cal_id, String cmp, String time, String type) {
        queue("updates", new String[] { "cal_id", "cmp", "time", "type" }, cal_id, cmp, time, type);
    }

    /**
     * The job was reset: its queued updates are dropped.
     */
    public void updateStatusDel(String cal_id) {
        this.getWritableDatabase().delete("updates", "cal_id = ?", new String[] { cal_id });
    }

    /**
     * The direct send of an update was confirmed: the newest queued row with its cal_id, cmp and
     * type is dropped.
     */
    public void updateStatusResult(String cal_id, String cmp, String type) {
        dropNewest("updates", "cal_id = ? AND cmp = ? AND type = ?", cal_id, cmp, type);
    }

    /**
     * The queued updates, as getUpdateRowCount sends them (without uid).
     */
    public JSONArray getUpdateResult() {
        return getRows("updates", null);
    }

    public int getUpdateRowCount(String uid) {
        JSONArray rows = getRows("updates", uid);
        if (rows.length() > 0) {
            new AddToServer().addUpdate__fromDB(fromDBparams(uid, rows));
        }
        return rows.length();
    }

    public void savedTimesSent() {
        clear("updates");
    }

    public void save_clock_in_clock_out_time(String type, String clock_in, String clock_out, String gps_type) {
        queue("clock_times", new String[] { "type", "clock_in", "clock_out", "gps_type" }, type, clock_in, clock_out, gps_type);
    }

    /**
     * The direct send was confirmed: the row with these times is dropped. gps_type is not
     * compared, because a single-location clock-in is queued as "G" but sent and echoed as "CL".
     */
    public void clock_in_out_sent(String clock_in, String clock_out, String gps_type) {
        this.getWritableDatabase().delete("clock_times", "clock_in = ? AND clock_out = ?", new String[] { clock_in, clock_out });
    }

    public int get_clock_in_clock_out_row_count(String uid) {
        JSONArray rows = getRows("clock_times", uid);
        if (rows.length() > 0) {
            new AddToServer().addClockInOut__fromDB(fromDBparams(uid, rows));
        }
        return rows.length();
    }

    public void savedClockTimesSent() {
        clear("clock_times");
    }

    /**
     * Queues a GPS arrival/leave estimate (GPStracker).
     */
    public void addGPSestimate(String cal_id, String gps_start, String gps_end) {
        queue("gps_estimates", new String[] { "cal_id", "gps_start", "gps_end" }, cal_id, gps_start, gps_end);
    }

    public void gps_estiamte_sent_one(String cal_id, String gps_start, String gps_end) {
        this.getWritableDatabase().delete("gps_estimates", "cal_id = ? AND gps_start = ? AND gps_end = ?",
                new String[] { cal_id, gps_start, gps_end });
    }

    public int get_gps_estimate_row_count(String uid) {
        JSONArray rows = getRows("gps_estimates", uid);
        if (rows.length() > 0) {
            new AddToServer().addGPSestimate_fromDB(fromDBparams(uid, rows));
        }
        return rows.length();
    }

    public void savedGPSestimateSent() {
        clear("gps_estimates");
    }
}
