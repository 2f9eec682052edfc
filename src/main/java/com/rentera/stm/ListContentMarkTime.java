/*
 * Shows clock-in history in a list fragment, starting with one placeholder row and replacing it
 * through changeList; tapping a row passes its position to MarkTime.delete_hist_selected.
 */
package com.rentera.stm;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;
import java.util.LinkedList;

public class ListContentMarkTime extends ListFragment {       
   
    /**
     * Static and null until onActivityCreated runs; changeList needs it set.
     */
    private static MySimpleArrayAdapterMarkTime adapter_mt;
    public static ListView list_mt;
    private String TAG = "ListContentMarkTime";
    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HashMap<String, String> map;
  
        HashMap<Integer, HashMap<String, String>> hist_map;
        LinkedList<HashMap<Integer, HashMap<String, String>>> hist_list;
        
        hist_list = new LinkedList<>();
        hist_map = new HashMap<>();
        
        map = new HashMap<>();
        
        map.put("clock_in","2002-02-02");
        map.put("clock_out","2002-02-02");
        map.put("type","EM");
        // Placeholder row under key 0, in the same list-of-maps shape the adapter receives from
        // changeList.
        hist_map.put(0,map);
        hist_list.add(hist_map);

        adapter_mt = new MySimpleArrayAdapterMarkTime(getActivity(),hist_list);
        list_mt = getListView();    
        setListAdapter(adapter_mt); 
    }
    
    public void onListItemClick(ListView l, View v, int position, long id) {
    	showDetails(position); 
    }
     
    
    void showDetails(int index) {
                    MarkTime.delete_hist_selected(index);
           
    }
    
    /**
     * Updates the adapter class's static data source before notifying the shared adapter so the
     * redraw uses the new history.
     */
    public void changeList(LinkedList<HashMap<Integer, HashMap<String, String>>> hist_list) {
         MySimpleArrayAdapterMarkTime.changeDataSourceMT(hist_list);
         adapter_mt.notifyDataSetChanged();
    } 
    
}
