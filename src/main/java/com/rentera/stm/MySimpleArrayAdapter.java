/*
 * Builds the rows of a job list from a list of position maps. Each map holds entries whose values
 * are string maps with keys such as start, jbl_view, employee, name, address, cmp, cal_type and
 * photo. getView inflates a new row each call and writes the start time and the name plus address.
 * It then chooses background and icons from cal_type, with a status icon from cmp for other types,
 * and shows the photo icon for "Y". The data list is static, so every instance reads the same
 * list. changeDataSource replaces it, and getCount reports its size.
 */
package com.rentera.stm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MySimpleArrayAdapter extends ArrayAdapter<LinkedList<HashMap<Integer, HashMap<String, String>>>> {
    private static final String TAG = "ArrayAdapter";
    private static class Holder {
        ImageView imageView;
        ImageView imageView1;  // to display "start flag", "working" or wo, wr, fo, fr
        ImageView imageViewPhoto; // to display "photograph icon"
        ImageView imageViewEstimate; //image besides proposal icon
        ImageView imageViewEvent;
        TextView textView;
        TextView startView;
    }

    /**
     * This list is static and shared by all instances. Building a new adapter replaces the list
     * that existing adapters read as well.
     */
    private static LinkedList<HashMap<Integer, HashMap<String, String>>> data;
    private Context context;

    public MySimpleArrayAdapter(Activity context, LinkedList<HashMap<Integer, HashMap<String, String>>> list_jobs) {
        // No items are passed to ArrayAdapter, so the row count comes only from the getCount
        // override on the static list.
        super(context,  R.layout.rowlayout);
        this.context = context;
        this.data = list_jobs;
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so no state carries over between rows. Views this
        // code does not touch keep the visibility defaults from rowlayout.
        View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
        final Holder holder = new Holder();

        holder.textView = rowView.findViewById(R.id.label);
        holder.startView = rowView.findViewById(R.id.start_view);
        holder.imageView1 = rowView.findViewById(R.id.icon1); // for "start flag" or "wr, fr ,wo, fo" icon
        holder.imageViewPhoto = rowView.findViewById(R.id.icon_ph); // for "photo" icon
        holder.imageViewEstimate = rowView.findViewById(R.id.icon_estimate); // for "estimate" icon
        holder.imageViewEvent = rowView.findViewById(R.id.icon_event); // for "event" icon

        rowView.setTag(holder);

        HashMap<String, String> vals_items = new HashMap<String, String>();

        //get current LinkedList
        LinkedList<HashMap<Integer, HashMap<String, String>>> l_jobs = data;
        //get current position HashMap from LinkedList
        HashMap<Integer, HashMap<String, String>> temp_map = l_jobs.get(position);


        // Every entry writes to the same views. If the map holds several entries, the one iterated
        // last decides what the row shows.
        for (Map.Entry<Integer, HashMap<String, String>> data_row : temp_map
                .entrySet()) {
            // Interpret data row
            HashMap<String, String> vals = new HashMap<String, String>();
            vals = data_row.getValue();


            //set Start Time
            String start_time = vals.get("start");
            //checkout if job local
            String jbl_view = vals.get("jbl_view");
            // Each value map must contain jbl_view, cal_type, cmp and photo; a missing key gives a
            // NullPointerException on equals.
            if(jbl_view.equals("jbl_time")){
                String employee_name = vals.get("employee");
                // For "jbl_time" rows, the employee name sits on its own line above the start
                // time.
                start_time = employee_name + "\r\n" + start_time;
            }
            holder.startView.setText(start_time);

            //set Job Name
            String address = vals.get("name") + "\r\n" + vals.get("address");
            holder.textView.setText(address);

            String cmp = vals.get("cmp");
            String cal_type = vals.get("cal_type"); //get calendar type - "E" - Proposal
            // "E" rows get a green background and the estimate icon. The event and status icons
            // are hidden.
            if (cal_type.equals("E")) {
                holder.imageViewEvent.setVisibility(View.GONE);
                holder.imageView1.setVisibility(View.GONE);
                rowView.setBackgroundColor(Color.parseColor("#c0f0b9"));
                holder.imageViewEstimate.setVisibility(View.VISIBLE);
            }else if(cal_type.equals("NS")){
                holder.imageViewEstimate.setVisibility(View.GONE);
                holder.imageView1.setVisibility(View.GONE);
                rowView.setBackgroundColor(Color.parseColor("#fbf965"));
                holder.imageViewEvent.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewEstimate.setVisibility(View.GONE);
                holder.imageViewEvent.setVisibility(View.GONE);
                rowView.setBackgroundColor(Color.TRANSPARENT);

                if (cmp.equals("1")){
                    holder.imageView1.setImageResource(R.drawable.working);
                }else if (cmp.equals("2")){
                    holder.imageView1.setImageResource(R.drawable.check_mark);
                }else if (cmp.equals("wo")){
                    holder.imageView1.setImageResource(R.drawable.working_orange);
                } else if (cmp.equals("wr")){
                    holder.imageView1.setImageResource(R.drawable.working_red);
                }else if (cmp.equals("fo")){
                    holder.imageView1.setImageResource(R.drawable.flag_orange);
                }else if (cmp.equals("fr")){
                    holder.imageView1.setImageResource(R.drawable.flag_red);
                } else{
                    holder.imageView1.setImageResource(R.drawable.start_flag);
                }
            }


            //photo
            String photo = vals.get("photo");
            // Only the exact string "Y" shows the photo icon.
            if (photo.equals("Y")){
                holder.imageViewPhoto.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewPhoto.setVisibility(View.GONE);
            }

        }



        return rowView;
    }

    public static void changeDataSource(LinkedList<HashMap<Integer, HashMap<String, String>>> newUserList) {
        // clear empties the list object held before the swap. Passing that same list back in
        // therefore leaves the adapter with an empty list. No change notification is sent here.
        data.clear();
        data = newUserList;

    }
}
