/*
 * Shows the establishments held in MySingleton.getInstance().estabs as a list and, when Google
 * Play Services is available, as map markers, with the first entry marked as nearest. onCreateView
 * builds the views and click handlers. onActivityCreated sets up the map and adapter, opens the
 * database and captures the current time, then either asks FarmaguardiaActivity.updateCercanas()
 * to load data or calls refresh at once. refresh merges each establishment's opening hours into a
 * 24-field row and feeds the rows to ZonaAdapter and, through fillArray, to the map. onDestroyView
 * removes the map fragment and closes the cursor and database.
 */
package com.norvatia.farmaguardia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class AbiertasFragment extends Fragment {
	private TextView lblNombre;
	private GoogleMap map;
	private UiSettings mUiSettings;
	/**
	 * Rows built by refresh: fields 0–10 are copied from the establishment (0 id, 1 name, 2 and 3
	 * address parts, 4 and 5 latitude and longitude, 6 distance in metres, 8 the key passed to
	 * getHorarios), 11–22 are opening times and 23 is empty.
	 */
	private List<String[]> cats = new ArrayList<String[]>();
	private ListView storeList;
	private static Date ahora;
	private ZonaAdapter m_adapter;
	private Cursor categ;
	private Database db;
	/**
	 * Cleared in onCreateView when MapsInitializer fails; every map call that follows is guarded
	 * by it, because map stays null in that case.
	 */
	private boolean mapaenabled=true;
	/**
	 * Id of the first establishment in the last refresh; static so the static ZonaAdapter can
	 * compare its rows with it, which also makes it shared by every instance of this fragment.
	 */
	private static int nearestId=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Prepares the Maps factories that fillArray uses; without Play Services the fragment
            // runs list-only.
            MapsInitializer.initialize(this.getActivity());
        } catch (GooglePlayServicesNotAvailableException e) {
            // no Google Maps Layout
        	mapaenabled=false;
        }
		View mainView = inflater.inflate(R.layout.abiertas, container, false);
		lblNombre = (TextView) mainView.findViewById(R.id.textView2);
		lblNombre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), MapaActivity.class);
				// Each pin is {latitude, longitude, name, address}, taken from fields 4, 5, 1 and
				// 2, the same fields fillArray reads; it reads the singleton directly, so it works
				// before refresh has run.
				ArrayList<String[]> cats =  new ArrayList<String[]>();
				for (String[] o : MySingleton.getInstance().estabs) {
					String[]map = { o[4], o[5], o[1], o[2] };
					cats.add(map);
				}				
				i.putExtra("pins", cats);
				startActivity(i);
			}
		});
	    storeList = (ListView)mainView.findViewById(R.id.listView);
	    storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	            String[] o = (String[]) storeList.getItemAtPosition(position);
				Intent i = new Intent(getActivity(), FichaActivity.class);
				final Bundle extras = new Bundle();
				// Field 0 is the establishment id as decimal text; a non-numeric value throws
				// NumberFormatException here.
				extras.putInt("id", Integer.parseInt(o[0],10));
				i.putExtras(extras);
				startActivity(i);				
	        }
	    });

		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mapaenabled) {
			// The map lives in the activity's layout, not this fragment's, so it is looked up
			// through the activity's fragment manager once the activity exists.
			map = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map2)).getMap();
			map.setInfoWindowAdapter(new MyInfoWindowAdapter());
			mUiSettings = map.getUiSettings();
			mUiSettings.setMyLocationButtonEnabled(true);	
		}
		// Kept across view re-creation, so the same adapter is attached to each new ListView.
		if (m_adapter==null) m_adapter = new ZonaAdapter(getActivity());
		storeList.setAdapter(m_adapter);
		
		db = new Database(getActivity());			
		// refresh builds its date string from c, so it uses the moment captured here, not the time
		// of the refresh.
		c = Calendar.getInstance();
		day_of_week = c.get(Calendar.DAY_OF_WEEK);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		
		// Hour and minute are not zero-padded, so 9:05 becomes "9:5" before parsing with HH:mm.
		ahora = parseDate(""+hour+":"+min);
		// With no establishments loaded yet, the host activity is asked to fetch them; otherwise
		// the cached list is shown at once.
		if (MySingleton.getInstance().estabs.size()==0) {
			Activity activity = getActivity();
			if (activity instanceof FarmaguardiaActivity) ((FarmaguardiaActivity) activity).updateCercanas();
		} else refresh();
	}


	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment belongs to the activity, so it is removed explicitly when this view
        // goes away; commitAllowingStateLoss lets the removal go through even after the activity
        // state has been saved.
        if (mapaenabled) killOldMap();

        // categ holds the last cursor opened by refresh, which refresh has already closed, hence
        // the isClosed check.
        if (categ!=null)
        	if (!categ.isClosed())
        		categ.close();
        // onActivityCreated opens a new Database each time, so each view teardown closes the one
        // it opened.
        db.close();        
    }
	    
	private void killOldMap() {
		SupportMapFragment mapFragment = (SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.map2);
	    if (mapFragment != null) {
	        FragmentManager fM = getSupportFragmentManager();
	        fM.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
	    }	
	}
		
	private void fillArray() {		
		// LatLngBounds.Builder.build throws when no point has been included, so an empty list
		// leaves the map untouched.
		if (cats.size()>0) {			
			map.clear();
			int pin;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (final String[] appEntry : cats) {
				LatLng point = new LatLng(Float.parseFloat(appEntry[4]), Float.parseFloat(appEntry[5]));
				pin = R.drawable.ic_pin;
				// The nearest establishment gets the alternate pin.
				if (nearestId==Integer.parseInt(appEntry[0])) pin=R.drawable.ic_pin2;
			    Marker newMarker = map.addMarker(new MarkerOptions()
									    .position(point)
									    .snippet(appEntry[2])
									    .icon(BitmapDescriptorFactory.fromResource(pin)));
			    newMarker.setTitle(appEntry[1]);
				builder.include(point);
			}
			// Fits all markers into an assumed 320x480 pixel area with 3 pixels of padding; this
			// overload works before the map has been laid out.
			final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 320, 480, 3);
			map.moveCamera(cu);		
		}
	}
			
	public void refresh() {
		cats.clear();
		// Builds yyyy/MM/dd from c with zero padding, e.g. day 7 of month index 2 gives "/03/07"
		// at the end.
		String dy=""+c.get(Calendar.DAY_OF_MONTH);
		if (c.get(Calendar.DAY_OF_MONTH)<10) dy = "0"+dy;
		String mth;
		mth=""+(1+c.get(Calendar.MONTH));
		if (1+c.get(Calendar.MONTH)<10) mth="0"+mth;
		final String ff=""+c.get(Calendar.YEAR)+"/"+mth+"/"+dy;
		int i=0;
		for (final String[] appEntry : MySingleton.getInstance().estabs) {
			// Default row: the 11 establishment fields plus 13 empty strings, used when no opening
			// times are available.
			String[] o = { appEntry[0], appEntry[1], appEntry[2], appEntry[3],
					appEntry[4], appEntry[5], appEntry[6], appEntry[7],
					appEntry[8], appEntry[9], appEntry[10], "", "", "", "",
					"", "", "", "", "", "", "", "", "" } ;
			categ = db.getHorarios(appEntry[8]);
			String gfin="";
			// Entries that already carry opening times (more than 11 fields) keep their own fields
			// 11–22, and the database row is ignored.
			if (appEntry.length>11) {				 
					o = new String[] { appEntry[0], appEntry[1], appEntry[2], appEntry[3],
							appEntry[4], appEntry[5], appEntry[6], appEntry[7],
							appEntry[8], appEntry[9], appEntry[10], appEntry[11], appEntry[12], 
							appEntry[13], appEntry[14], appEntry[15], appEntry[16], appEntry[17],
							appEntry[18], appEntry[19], appEntry[20], appEntry[21], appEntry[22],
							gfin };
			} else {
				if (categ.getCount()>0) {
					// Fields 11–22 take twelve times: two start/end pairs for each of the LV, S
					// and H12 column groups, in the order HI_1, HF_1, HI_2, HF_2.
					o = new String[] { appEntry[0], appEntry[1], appEntry[2], appEntry[3],
							appEntry[4], appEntry[5], appEntry[6], appEntry[7],
							appEntry[8], appEntry[9], appEntry[10], categ.getString(categ.getColumnIndex("LV_HI_1")),
							categ.getString(categ.getColumnIndex("LV_HF_1")),categ.getString(categ.getColumnIndex("LV_HI_2")),
							categ.getString(categ.getColumnIndex("LV_HF_2")),
							categ.getString(categ.getColumnIndex("S_HI_1")),
							categ.getString(categ.getColumnIndex("S_HF_1")),categ.getString(categ.getColumnIndex("S_HI_2")),
							categ.getString(categ.getColumnIndex("S_HF_2")),
							categ.getString(categ.getColumnIndex("H12_HI_1")),
							categ.getString(categ.getColumnIndex("H12_HF_1")),categ.getString(categ.getColumnIndex("H12_HI_2")), 
							categ.getString(categ.getColumnIndex("H12_HF_2")),
							gfin
					} ;
				}
			}			
			categ.close();
			// Only the first establishment sets nearestId; its row and marker are the highlighted
			// ones.
			if (i==0) nearestId=Integer.parseInt(appEntry[0]);		
			i++;
			cats.add(o);
		}
		// The list is updated whether or not the map is available.
		m_adapter.setData(cats);

		if (mapaenabled) fillArray();
	}

	class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private final View myContentsView;
		
		MyInfoWindowAdapter(){
			// One view is inflated once and refilled for every marker.
			myContentsView = getLayoutInflater().inflate(R.layout.infowindow, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			TextView tvTitle = ((TextView)myContentsView.findViewById(R.id.title));
			tvTitle.setText(marker.getTitle());
			TextView tvSnippet = ((TextView)myContentsView.findViewById(R.id.snippet));
			tvSnippet.setText(marker.getSnippet());
			return myContentsView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the default window frame, and the map then calls
			// getInfoContents for the body.
			return null;
		}		
	}
	
	public static class ZonaAdapter extends ArrayAdapter<String[]> {
		private final LayoutInflater mInflater;
		public ZonaAdapter(final Context context) {
			super (context, android.R.layout.simple_list_item_1);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
			
		/**
		 * Replaces all rows; null leaves the adapter empty.
		 */
		public void setData(final List<String[]> data) {
			clear();
			if (data != null) {
				for (final String[] appEntry : data) {
					add(appEntry);
				}
			}
		}
		@Override
		public boolean isEnabled(final int position) {
			return true;
		}
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;
		    final String[] item = getItem(position);
		    // Rows are recycled, so every field, including the text size, is set again on each
		    // call.
		    if (view == null) view = mInflater.inflate(R.layout.estabrow2, parent, false);		    
		    ((ImageView) view.findViewById(R.id.disclosure)).setImageResource(R.drawable.disclosure);
		    ((ImageView) view.findViewById(R.id.minipin)).setImageResource(R.drawable.minipin);
		    TextView nametext = (TextView) view.findViewById(R.id.nombre);
		    // The nearest establishment's name is shown at 17sp and the others at 14sp.
		    if (nearestId == Integer.parseInt(item[0]))	nametext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
		    else nametext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		    nametext.setText(item[1]);
		    ((TextView) view.findViewById(R.id.direccion)).setText(item[2]+" - "+item[3]);
		    float flt= Float.parseFloat(item[6]);
		    String distance;
		    // Field 6 is a distance in metres: above 1000 it is rounded to kilometres, e.g. 1500
		    // gives "2 km.", while exactly 1000 gives "1000 m.".
		    if (flt>1000) distance=String.valueOf(Math.round(flt/1000)) +" km.";
		    else distance=String.valueOf(Math.round(flt)) +" m.";
		    ((TextView) view.findViewById(R.id.distancia)).setText(distance);
		    return view;
		}
	}

	private static final String inputFormat = "HH:mm";
	/**
	 * Shared by all instances through the static parseDate.
	 */
	private static SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat);
	private static int day_of_week;
	private Calendar c;
	
	private static Date parseDate(String date) {
		Date date1;
	    try {
	        date1=inputParser.parse(date);
	    } catch (ParseException e) {
	        // A time that cannot be parsed yields the epoch, Date(0), rather than null.
	        date1=new Date(0);
	    }
	    return date1;
	}
}
