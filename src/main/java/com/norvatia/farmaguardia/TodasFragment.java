/*
 * Shows the province names from the database in a list filtered by the search box; tapping one
 * starts EstablecimientosActivity with that name as the "nombre" extra. onCreateView only inflates
 * the layout and wires the click listener. onActivityCreated then creates the adapter and
 * database, attaches the text watcher and calls refresh, which needs all of them, just as
 * filter_cats needs the search box. refresh loads data only when MySingleton reports the database
 * as available, and onDestroyView releases the cursor and the database.
 */
package com.norvatia.farmaguardia;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class TodasFragment extends Fragment {

    /**
     * All province names from the last refresh, sorted case-insensitively.
     */
    private List<String> cats = new ArrayList<String>();
    /**
     * Names currently given to the adapter.
     */
    private List<String> cats_sort = new ArrayList<String>();
    private ZonaAdapter m_adapter;
    private Database db;
    private Cursor categ;
    private EditText edittext;
    private ListView storeList;
    private String searchString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        RelativeLayout theLayout = (RelativeLayout) inflater.inflate(R.layout.todas, container, false);

        edittext = (EditText) theLayout.findViewById(R.id.input_search_query);
        storeList = (ListView) theLayout.findViewById(R.id.listview);
        storeList.setTextFilterEnabled(true);
        storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows hold plain province strings, so the tapped item is itself the name passed
                // on.
                String o = (String) storeList.getItemAtPosition(position);
                Intent i = new Intent(getActivity(), EstablecimientosActivity.class);
                Bundle extras = new Bundle();
                extras.putString("nombre", o);
                i.putExtras(extras);
                // Started with request code 1.
                startActivityForResult(i,1);

            }
        });

        return theLayout;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The adapter is kept in a field, so a later call on the same fragment instance reuses it
        // and only rebinds it to the newly inflated ListView.
        if (m_adapter == null) {
            m_adapter = new ZonaAdapter(getActivity());
        }

        storeList.setAdapter(m_adapter);
        db = new Database(getActivity());
        edittext.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                filter_cats();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Runs last because it needs db, the adapter and the search box, all of which are set up
        // above.
        refresh();
    }

    @Override
    public void onDestroyView() {
        if ((categ!=null)&&(!categ.isClosed())) categ.close();
        db.close();

        super.onDestroyView();
    }

    /**
     * cats is cleared first so repeated calls do not duplicate names; when the flag is false or
     * the cursor has no rows, the adapter keeps whatever it showed before.
     */
    public void refresh(){
        cats.clear();
        if(MySingleton.getInstance().dbavailable){
            categ = db.getProvincias();

            if(categ.getCount()>0){
                // Reads a row before the first moveToNext, so the cursor must start on its first
                // row; it stays open here and is closed in onDestroyView.
                do{
                    cats.add(categ.getString(categ.getColumnIndex("provincia")));
                }while (categ.moveToNext());

                sort_cats(cats);
                filter_cats();
            }

        } else {
            Log.d("ERROR", "No db");
        }
    }

    private void sort_cats(List<String> cts){

        Comparator<String> comperator = new Comparator<String>() {
            public int compare(String object1, String object2) {
                return object1.compareToIgnoreCase(object2);
            }
        };
        Collections.sort(cts, comperator);

        // Refilters after sorting so the adapter shows the names in their new order.
        filter_cats();
    }

    private void filter_cats(){
        cats_sort.clear();
        searchString = edittext.getText().toString().trim();
        if(cats.size()>0){
            // A trimmed, lowercased query keeps the names whose lowercase form contains it, so
            // "bar" keeps "Barcelona"; an empty query shows every name.
            if (searchString.length() > 0) {
                searchString = searchString.toLowerCase();
                for(String name: cats){
                    if (name.toLowerCase().contains(searchString)) {
                        cats_sort.add(name);
                    }
                }
                m_adapter.setData(cats_sort);
            } else {
                cats_sort.clear();
                cats_sort=null;
                cats_sort = new ArrayList<String>(cats);
                m_adapter.setData(cats_sort);
            }
        }
    }

    public static class ZonaAdapter extends ArrayAdapter<String> {

        private final LayoutInflater mInflater;

        public ZonaAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public void setData(List<String> data) {
            clear();
            if (data != null) {
                for (String appEntry : data) {
                    add(appEntry);
                }
            }
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // A single layout serves every row, so any recycled view can be reused as it is.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.list_item, parent, false);
            } else {
                view = convertView;
            }

            String item = getItem(position);

            ImageView theimag = (ImageView) view.findViewById(R.id.disclosure);
            theimag.setImageResource(R.drawable.disclosure);

            TextView thename = (TextView) view.findViewById(R.id.list_item_title);
            thename.setText(item);

            return view;

        }
    }
}
