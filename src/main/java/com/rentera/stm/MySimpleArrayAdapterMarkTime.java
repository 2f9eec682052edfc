/*
 * Shows clock-in history rows. Each position maps entries to string maps with clock_in and
 * clock_out in yyyy-MM-dd HH:mm:ss and a type code. getView reuses the recycled row's view holder,
 * turns both times into "Today h:mm a" or "MMMM d, h:mm a" text, and picks a label icon by type. A
 * row whose leave time cannot be shown is blanked. The delete icon is shown only for "EM". The
 * history list is static and shared by all instances; changeDataSourceMT swaps it and getCount
 * reads it. One calendar field is reused for every conversion and is compared with a fixed cutoff.
 */
package com.rentera.stm;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MySimpleArrayAdapterMarkTime extends ArrayAdapter<LinkedList<HashMap<Integer, HashMap<String, String>>>> {
    private static final String TAG = "ArrayAdapterMarkTime";

    private Context context_mt;
    /**
     * This list is static, so every instance and changeDataSourceMT share one reference.
     */
    private static LinkedList<HashMap<Integer, HashMap<String, String>>> data_mt;
    //date & time handling objects
    private SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * format2 is used for times that are not today. format2same gives only the time for today, for
     * example "Today 1:05 PM".
     */
    private SimpleDateFormat format2 = new SimpleDateFormat("MMMM d, h:mm a");
    private SimpleDateFormat format2same = new SimpleDateFormat("h:mm a");
    private SimpleDateFormat format2date = new SimpleDateFormat("MMMM d");
    private SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
    /**
     * Times that are neither today nor after this cutoff produce no text.
     */
    private Date unset_cutoff;
    private Calendar cala;
    //Layout inflater for MarkTime ListView
    LayoutInflater  inflater;

    public MySimpleArrayAdapterMarkTime(Activity context, LinkedList<HashMap<Integer, HashMap<String, String>>> list_mt){
        super(context,  R.layout.rowlayout_mark_time);
        context_mt = context;
        inflater = (LayoutInflater) context_mt
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        data_mt = list_mt;
        // The cutoff is built once per adapter. cala is then reused as scratch space by getView.
        // set leaves the seconds and milliseconds as getInstance gave them.
        cala = Calendar.getInstance();
        cala.set(2012, 02, 05, 1, 1);
        unset_cutoff = cala.getTime();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MTViewHolder holder;

        // Recycled rows keep their earlier text, icon and delete visibility until overwritten or
        // cleared below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.rowlayout_mark_time, parent, false);
            holder = new MTViewHolder();

            holder.hist_pict = convertView.findViewById(R.id.hist_pict);
            holder.cell_start = convertView.findViewById(R.id.cell_start);
            holder.cell_delete = convertView.findViewById(R.id.cell_delete);


            convertView.setTag(holder);
        } else {
            holder = (MTViewHolder) convertView.getTag();
        }

        HashMap<String, String> vals_items = new HashMap<String, String>();

        //get current LinkedList
        LinkedList<HashMap<Integer, HashMap<String, String>>> l_hist = MySimpleArrayAdapterMarkTime.data_mt;
        //get current position HashMap from LinkedList
        HashMap<Integer, HashMap<String, String>> temp_map = l_hist.get(position);

        // Every entry writes to the same holder views. With several entries, the one iterated last
        // sets the row.
        for (Map.Entry<Integer, HashMap<String, String>> data_row : temp_map
                .entrySet()) {
            // Interpret data row
            HashMap<String, String> vals = new HashMap<String, String>();
            vals = data_row.getValue();
            String arrive = vals.get("clock_in");
            String leave = vals.get("clock_out");

            String temp_type = vals.get("type");

            String temp_time_arriv = "";
            String temp_time_leave = "";
            try {
                // The today test compares yyyy-MM-dd strings, so any time earlier today counts. A
                // clock_in of today at 13:05:00 becomes "Today 1:05 PM". Another date after the
                // cutoff becomes month, day and time, and one not after the cutoff becomes "".
                cala.setTime(format3.parse(arrive));
                if (format1.format(cala.getTime()).equals(format1.format(new Date()))) {
                    temp_time_arriv = "Today " + format2same.format(cala.getTime());
                } else if(cala.getTime().after(unset_cutoff)) {
                    temp_time_arriv = format2.format(cala.getTime());
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // An empty arrival string means arrival was not shown, so leave is not parsed and the
            // row is blanked below.
            if (temp_time_arriv.length() > 1 ) {
                try {
                    cala.setTime(format3.parse(leave));
                    if (format1.format(cala.getTime()).equals(format1.format(new Date()))) {
                        temp_time_leave = "Today " + format2same.format(cala.getTime());
                    } else if (cala.getTime().after(unset_cutoff)) {
                        temp_time_leave = format2.format(cala.getTime());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // A row without a displayable leave time is left blank, as a new row is, and skips the
            // icon step entirely.
            if (temp_time_leave.length() > 1) {
                // The delete icon is hidden first in both branches. This also resets a recycled
                // row, so only the "EM" case below reveals it.
                holder.cell_delete.setVisibility(View.INVISIBLE);
                holder.cell_start.setText(temp_time_arriv + "\r\n" + temp_time_leave);
            } else {
                holder.cell_delete.setVisibility(View.INVISIBLE);
                holder.cell_start.setText("");
                holder.hist_pict.setImageDrawable(null);
                continue;
            }

            // The type must be present, as equals on a null type throws a NullPointerException.
            if (temp_type.equals("R")) {
                holder.hist_pict.setImageResource(R.drawable.label_clock_in);
            } else if (temp_type.equals("G")) {
                holder.hist_pict.setImageResource(R.drawable.label_clock_gps);
            } else if (temp_type.equals("EM")) {
                holder.hist_pict.setImageResource(R.drawable.label_empl_mark);
                holder.cell_delete.setVisibility(View.VISIBLE);
            } else if (temp_type.equals("MM")) {
                holder.hist_pict.setImageResource(R.drawable.label_manger_mark);
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // ArrayAdapter received no items, so the row count comes from the static list.
        return data_mt.size();
    }

    private static class MTViewHolder {
        ImageView hist_pict;
        TextView cell_start;
        ImageView cell_delete;
    }

    /**
     * Only the reference is swapped; the previous list is left as it was, whereas
     * MySimpleArrayAdapter.changeDataSource clears its old list.
     */
    public static void changeDataSourceMT(LinkedList<HashMap<Integer, HashMap<String, String>>> newHistList) {

        data_mt = newHistList;

    }
}
