/*
 * Keeps the logged-in user's profile together with clock-in, GPS and mark-time state in a one-row
 * SQLite table. addUser keeps the table at one row, so every writer updates all rows with no where
 * clause and every reader goes through getUserDetails, which returns each column as a string. Any
 * update made before addUser touches no row and changes nothing. The time getters go through
 * getValue, so they return NO_TIME instead of null when no user is stored.
 */
package library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The logged-in user, one row. The defaults are what JobList expects right after a login.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "user_login";
    private static final String TABLE_LOGIN = "login";
    /**
     * Marker for an unset time, used both as a column default and as the value getValue falls back
     * to.
     */
    private static final String NO_TIME = "0000-00-00 00:00:00";

    public DatabaseHandler(Context context) {
        // Version 1 with the default cursor factory; onUpgrade is never called while this stays 1.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // addUser writes only the profile columns, so a fresh login row starts with these
        // defaults: clocked out, GPS off, every permission 'N' and every time NO_TIME.
        db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (id INTEGER PRIMARY KEY, name TEXT, email TEXT, uid TEXT,"
                + " sup_comp_id TEXT, sup_id TEXT, manager TEXT, created_at TEXT,"
                + " job_list_view TEXT DEFAULT 'default', allow_clock_in TEXT DEFAULT 'N',"
                + " allow_gps TEXT DEFAULT 'N', allow_mark_time TEXT DEFAULT 'N', clocked_in TEXT DEFAULT 'N',"
                + " clock_in_time TEXT DEFAULT '" + NO_TIME + "', gpsOnOff TEXT DEFAULT 'off',"
                + " gps_request_type TEXT DEFAULT '', mark_start TEXT DEFAULT '" + NO_TIME + "',"
                + " mark_end TEXT DEFAULT '" + NO_TIME + "')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version.
    }

    /**
     * Replaces any stored user, so the table keeps one row.
     */
    public void addUser(String name, String email, String uid, String sup_comp_id, String sup_id, String manager, String created_at) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deleting every row before the insert is what keeps the table at one row; it also resets
        // the clock and mark state to the defaults.
        db.delete(TABLE_LOGIN, null, null);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("email", email);
        values.put("uid", uid);
        values.put("sup_comp_id", sup_comp_id);
        values.put("sup_id", sup_id);
        values.put("manager", manager);
        values.put("created_at", created_at);
        db.insert(TABLE_LOGIN, null, values);
    }

    /**
     * Every column of the stored user by name; empty when nobody is logged in.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        Cursor cursor = this.getReadableDatabase().query(TABLE_LOGIN, null, null, null, null, null, null);
        // Only the first row is read; on an empty table moveToFirst is false and the map stays
        // empty.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                user.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        cursor.close();
        return user;
    }

    public int getRowCount() {
        // 0 means no user is stored, and 1 means a user is stored after addUser.
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT id FROM " + TABLE_LOGIN, null);
        int rowCount = cursor.getCount();
        cursor.close();
        return rowCount;
    }

    private String getValue(String column) {
        String value = getUserDetails().get(column);
        // With an empty table the map has no entry, so for example getClockInTime returns NO_TIME.
        return value == null ? NO_TIME : value;
    }

    private void update(ContentValues values) {
        // A null where clause updates every row, which is the single user row, or none.
        this.getWritableDatabase().update(TABLE_LOGIN, values, null, null);
    }

    private void update(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        update(values);
    }

    public void setJobListView(String view) {
        update("job_list_view", view);
    }

    public void updateTimeAllowSettings(String allow_clock_in, String allow_gps, String allow_mark_time, String clocked_in) {
        ContentValues values = new ContentValues();
        values.put("allow_clock_in", allow_clock_in);
        values.put("allow_gps", allow_gps);
        values.put("allow_mark_time", allow_mark_time);
        values.put("clocked_in", clocked_in);
        update(values);
    }

    private void clock(String clocked_in, String time, String gpsOnOff, String gps_request_type) {
        ContentValues values = new ContentValues();
        values.put("clocked_in", clocked_in);
        // db_clock_out passes null here, so the last clock-in time stays stored and getClockInTime
        // still returns it after clocking out.
        if (time != null) {
            values.put("clock_in_time", time);
        }
        values.put("gpsOnOff", gpsOnOff);
        values.put("gps_request_type", gps_request_type);
        update(values);
    }

    public void db_clock_in(String time) {
        // Plain clock-in: GPS off and no request type, so no location tracking is asked for.
        clock("Y", time, "off", "");
    }

    public void db_clock_in_GPS(String time) {
        // GPS_IN is the mode in which GPStracker keeps tracking after each location.
        clock("Y", time, "on", "GPS_IN");
    }

    public void db_clock_in_GPS_once(String time) {
        // GPS_ONCE leaves gpsOnOff off, and GPStracker stops after one location.
        clock("Y", time, "off", "GPS_ONCE");
    }

    public void db_clock_out() {
        clock("N", null, "off", "");
    }

    /**
     * The last clock-in as yyyy-MM-dd HH:mm:ss.
     */
    public String getClockInTime() {
        return getValue("clock_in_time");
    }

    public String get_work_start_date() {
        return getValue("mark_start");
    }

    public String get_work_end_date() {
        return getValue("mark_end");
    }

    public void update_mark_start_time(String time) {
        update("mark_start", time);
    }

    public void update_mark_end_time(String time) {
        update("mark_end", time);
    }

    public void delete_mark_work_times() {
        // Two separate updates, so each resets one column to the unset marker.
        update("mark_start", NO_TIME);
        update("mark_end", NO_TIME);
    }
}
