/*
 * Shows employee day entries in a list and opens a detail screen for a tapped row. On creation it
 * installs one placeholder row. changeList later swaps in real data through the adapter's static
 * data source. A tap finds the row's entry in JobList.employee_day_map by position and starts
 * EventActivity or DetailsActivity, unless JobList.check_press is set.
 */
package com.rentera.stm;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ListContent extends ListFragment {
    
   
    /**
     * Static, so one adapter is shared by every instance; it is null until onActivityCreated runs,
     * and changeList needs it set.
     */
    private static MySimpleArrayAdapter adapter;
    public static ListView list_jobs;
    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HashMap<String, String> map;
        
        HashMap<Integer, HashMap<String, String>> employee_day_map;
        LinkedList<HashMap<Integer, HashMap<String, String>>> employee_day_list;
        
        employee_day_list = new LinkedList<>();
        employee_day_map = new HashMap<>();
        
        map = new HashMap<>();
        
        // placeholder row shown until the real list arrives
        map.put("start","start");
        map.put("employee","employee");
        map.put("jbl_view","jbl_view");
        map.put("name","name");
        map.put("address","address");
        map.put("city","city");
        map.put("cmp","0");
        map.put("cal_type","J");
        map.put("photo","N");
        
        // Data shape used throughout: a list of maps from day key to a map of row fields; the
        // placeholder sits under day 0, the key showDetails reads.
        employee_day_map.put(0,map);
        employee_day_list.add(employee_day_map);

        adapter = new MySimpleArrayAdapter(getActivity(),employee_day_list);
           
        list_jobs = getListView();
        
        setListAdapter(adapter);
       
    }
    
    public void onListItemClick(ListView l, View v, int position, long id) {
    	showDetails(position); 
    }
      
    
    /**
     * When JobList.check_press is 1 the tap is ignored and the flag reset to 0, so exactly one
     * click is skipped; otherwise the entry whose key equals the position is opened.
     */
    void showDetails(int index) {
        
        if (JobList.check_press != 1) {
            Intent intent = new Intent();
             
            for (Map.Entry<Integer,HashMap<Integer, HashMap<String, String>>> m1 : JobList.employee_day_map.entrySet() ) {
                 if (m1.getKey().equals(index)) {
                 
                   HashMap<Integer, HashMap<String, String>> employee_day_map1 = new HashMap<>();
                   
                   employee_day_map1 = m1.getValue();
                   Integer day = 0;
                   
                   for (Map.Entry<Integer, HashMap<String, String>> m2 : employee_day_map1.entrySet() ) {
                       
                       day = m2.getKey();
                       
                       HashMap<String, String> map = new HashMap<>();
                       map = m2.getValue();
                       
                       // Only the day-0 row chooses the screen: position 2 with day-0 cal_type
                       // "NN" starts EventActivity with extra index 2, while cal_type "J" starts
                       // DetailsActivity.
                       if (day.equals(0) ) {
                           // "NS" and "NN" entries are events, everything else is a job
                           if (map.get("cal_type").equals("NS") || map.get("cal_type").equals("NN")) {
                             intent.setClass(getActivity(), EventActivity.class);
                             intent.putExtra("index", index);
                             startActivity(intent);
                           }
                           else {
                             intent.setClass(getActivity(), DetailsActivity.class);
                             intent.putExtra("index", index);
                             startActivity(intent);
                           }
                       
                       }
                   }                 
                 
                 }
            }
        }
        else {JobList.check_press = 0;};    
    }
    
    /**
     * The adapter class's static source is replaced first, then the shared adapter is notified so
     * the view redraws with the new rows.
     */
    public void changeList(LinkedList<HashMap<Integer, HashMap<String, String>>> user_list) {
         MySimpleArrayAdapter.changeDataSource(user_list);
         adapter.notifyDataSetChanged();
    } 
    
}
