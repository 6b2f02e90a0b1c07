/*
 * Reads the pharmacies of one province from the database into string arrays, sorts them by
 * locality and shows them in a list where each locality gets its own non-clickable header row.
 * onCreate loads and sorts the rows once into cats. Each change of the search box reruns
 * filter_cats, which builds a fresh display list from cats and hands it to addseparators, which
 * then pushes the result into the shared ZonaAdapter. Tapping a pharmacy row opens FichaActivity
 * with that row's numeric id, and the cursor and database opened in onCreate are released in
 * onDestroy.
 */
package com.norvatia.farmaguardia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Lists the pharmacies of the province passed in the "nombre" extra, grouped under a header row
 * per value of column 3 and filtered by the search box.
 */
public class EstablecimientosActivity extends Activity{

    /**
     * Every pharmacy row loaded in onCreate, sorted by locality; it holds pharmacy rows only,
     * never separator rows.
     */
    private List<String[]> cats = new ArrayList<String[]>();
    /**
     * List last handed to the adapter: matching rows of cats with separator rows of the form
     * {"separator", locality} mixed in.
     */
    private List<String[]> cats_sort = new ArrayList<String[]>();
    private ZonaAdapter m_adapter;
    private Database db;
    private Cursor categ;
    private EditText edittext;
    private ListView storeList;
    private String searchString;
    private String nombre;
    //dialogo de carga
    protected ProgressDialog cargarProgressDialog = null;
    private Location miposicion = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todas);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        db = new Database(this);

        edittext = (EditText) findViewById(R.id.input_search_query);
        storeList = (ListView) findViewById(R.id.listview);
        storeList.setTextFilterEnabled(true);
        storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Separator rows report isEnabled false, so only pharmacy rows reach this listener
                // and o[0] is always the numeric _id.
                String[] o = (String[]) storeList.getItemAtPosition(position);
                Intent i = new Intent(EstablecimientosActivity.this, FichaActivity.class);
                Bundle extras = new Bundle();
                extras.putInt("id", Integer.parseInt(o[0],10));
                i.putExtras(extras);
                startActivity(i);

            }
        });
        // The "nombre" extra is the province name; it both titles the screen and selects the rows
        // read from the database.
        Bundle extras = getIntent().getExtras();
        nombre = extras.getString("nombre");

        getSupportActionBar().setTitle(nombre);

        if (m_adapter == null) {
            m_adapter = new ZonaAdapter(this);
        }

        // Built from the coordinates kept in MySingleton, so initInstance must have run before
        // this activity starts or getInstance returns null.
        miposicion = new Location("Mi posicion");

        miposicion.setLatitude(MySingleton.getInstance().poslat);
        miposicion.setLongitude(MySingleton.getInstance().poslon);

        storeList.setAdapter(m_adapter);

        categ = db.getFarmacias(nombre);

        // The do-while reads a row before its first moveToNext, so the cursor must already sit on
        // its first row; with zero rows nothing is loaded and the adapter stays empty.
        if(categ.getCount()>0){
            do{
                // The column order fixed here is what the rest of the class indexes: 0 id, 1 name,
                // 2 address, 3 locality, 6 distance, which getView formats in metres or
                // kilometres.
                String[] com = {
                        categ.getString(categ.getColumnIndex("_id")),
                        categ.getString(categ.getColumnIndex("nombre")),
                        categ.getString(categ.getColumnIndex("direccion")),
                        categ.getString(categ.getColumnIndex("localidad")),
                        categ.getString(categ.getColumnIndex("lat")),
                        categ.getString(categ.getColumnIndex("lon")),
                        categ.getString(categ.getColumnIndex("distancia")),
                        categ.getString(categ.getColumnIndex("12h")),
                        categ.getString(categ.getColumnIndex("24h"))

                };
                cats.add(com);
            }while (categ.moveToNext());

            // Closed as soon as the rows are copied; onDestroy closes it only if it is still open,
            // which covers the zero-row case.
            categ.close();

            // Sorting by locality first keeps equal localities next to each other, which
            // addseparators needs in order to emit one header per locality.
            sort_cats(cats);

            filter_cats();
        }

        edittext.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                filter_cats();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home is the action bar up button enabled in onCreate; every item is reported as handled,
        // whether or not it matched.
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        if ((categ!=null)&&(!categ.isClosed())) categ.close();
        db.close();
        super.onDestroy();
    }

    private void sort_cats(List<String[]> cts){
        Comparator<String[]> comperator = new Comparator<String[]>() {
            public int compare(String[] object1, String[] object2) {
                // Case-insensitive order on column 3, the locality.
                return object1[3].compareToIgnoreCase(object2[3]);
            }
        };
        Collections.sort(cts, comperator);
    }

    private void filter_cats(){
        cats_sort.clear();
        // The query is trimmed here and lowercased below, so matching ignores surrounding spaces
        // and letter case on both sides.
        searchString = edittext.getText().toString().trim();
        if(cats.size()>0){
            if (searchString.length() > 0) {
                searchString = searchString.toLowerCase();
                for(String[] name: cats){
                    if(!name[0].equals("separator")){
                        // A row matches when the query occurs in its name or its locality, so
                        // "san" keeps a row whose locality is "San Blas".
                        if ((name[1].toLowerCase().contains(searchString)) || (name[3].toLowerCase().contains(searchString))) {
                            cats_sort.add(name);
                        }
                    }
                }
                addseparators(cats_sort);
            } else {
                cats_sort.clear();
                cats_sort=null;
                // A copy is needed because addseparators inserts into the list it receives;
                // passing cats itself would put separator rows into the master list.
                cats_sort = new ArrayList<String[]>(cats);
                addseparators(cats_sort);
            }
        }
    }

    /**
     * Inserts a {"separator", locality} row before the first row of each run of equal localities,
     * then makes the list the adapter's data. The first pass records the index where each new
     * locality starts, and the second pass inserts the headers. For localities A, A, B the starts
     * are 0 and 2; inserting at 0+0 and then at 2+1 gives sepA, A, A, sepB, B.
     */
    private void addseparators(List<String[]> cts){
        int i=0;
        String[] ind;
        String cmpr="";
        int h;
        ArrayList<String[]> positions = new ArrayList<String[]>();

        for(String[] name: cts){
            if(!name[3].equals(cmpr)){

                cmpr=name[3];
                String[] com = {
                        i+"",
                        cmpr
                };
                positions.add(com);
            }
            i+=1;
        }
        // every separator already inserted shifts the following positions by one
        int j=0;
        for(String[] num: positions){
            h = Integer.parseInt(num[0]);
            ind = new String[]{"separator",num[1]};
            cts.add(h+j,ind);
            j+=1;
        }

        // setData clears and refills the adapter, so the previous display is fully replaced.
        m_adapter.setData(cts);
    }

    /**
     * Adapter over the mixed list, with two row types told apart by element 0 being "separator".
     */
    public static class ZonaAdapter extends ArrayAdapter<String[]> {

        private final LayoutInflater mInflater;

        public ZonaAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public void setData(List<String[]> data) {
            clear();
            if (data != null) {
                for (String[] appEntry : data) {
                    add(appEntry);
                }
            }
        }
        @Override
        public boolean isEnabled(int position)
        {
            // Disabled rows are not selectable, which keeps separator headers inert in the list.
            String[] item = getItem(position);
            return !item[0].equals("separator");
        }

        @Override
        public int getViewTypeCount() {
            // separator rows use type 0, pharmacy rows type 1
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            String[] item = getItem(position);
            return !item[0].equals("separator")?1:0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Check if an existing view is being reused, otherwise inflate the view
            String[] item = getItem(position);
            int theType = getItemViewType(position);
            // Because the two view types are declared, the list hands back a recycled view of the
            // same type as this position, so inflation happens only when none is given.
            if (view == null){
                if (theType == 0) {
                    view = mInflater.inflate(R.layout.alphabet_separator, parent, false);
                } else if (theType == 1) {
                    view = mInflater.inflate(R.layout.estabrow2, parent, false);
                }
            }

            if (theType==1) {

                ImageView theimag = (ImageView) view.findViewById(R.id.disclosure);
                theimag.setImageResource(R.drawable.disclosure);

                ImageView theminiimag = (ImageView) view.findViewById(R.id.minipin);
                theminiimag.setImageResource(R.drawable.minipin);


                TextView thename = (TextView) view.findViewById(R.id.nombre);
                thename.setText(item[1]);

                TextView thedir = (TextView) view.findViewById(R.id.direccion);
                thedir.setText(item[2]+" - "+item[3]);

                // Column 6 is shown as whole kilometres above 1000 and whole metres otherwise; for
                // example, 1500 gives "2 km" and 1000 gives "1000 m".
                float flt= Float.parseFloat(item[6]);
                String distancia = (flt>1000)?(Math.round(flt/1000))+" km":(Math.round(flt))+" m";

                TextView theDistancia = (TextView) view.findViewById(R.id.distancia);
                theDistancia.setText(distancia);

            } else if (theType==0) {
                // Separator rows carry the locality in element 1.
                TextView thelocation = (TextView) view.findViewById(R.id.alphabet_letter);
                thelocation.setText(item[1]);
            }
            return view;

        }
    }
}
