/*
 * Shows a detail card for the first establishment in the shared MySingleton list: name, distance,
 * address, a static map image, call and directions actions, and an HTML opening-hours block. The
 * layout is inflated and its listeners wired in onCreateView, the Database is opened in
 * onActivityCreated, and cargaLista fills the views from cursors that Database returns. If the
 * shared list is still empty when the activity is created, loading is left to the hosting
 * FarmaguardiaActivity, and refresh re-runs the load. Times are compared only as hour and minute,
 * through one HH:mm parser, to decide which schedule line to highlight in green.
 */
package com.norvatia.farmaguardia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;

public class CercanaFragment extends Fragment {
	/**
	 * Window width in pixels, read in onActivityCreated and used as the width of the requested
	 * static map image.
	 */
	static private int screenwidth;
	private Database db;
    private ImageView disclosure1, disclosure2, disclosure3, pin, mapa;
	private TextView tv1, tv2, tv3, tv4, tv7, distancia;
    private RelativeLayout rel1, rel2, rel3;
    /**
     * Shared HH:mm parser behind parseDate, so the current time and every stored slot time are
     * parsed the same way and compare by hour and minute only.
     */
    private SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat);
    /**
     * Cursor for the pharmacy currently shown; cargaLista closes the previous one before querying
     * again and onDestroyView closes the last one.
     */
    private Cursor farmacia;

    private static final String inputFormat = "HH:mm";
    private TransparentSupportMapFragment guideMapFragment;
    
    /**
     * Shared ImageLoader instance that loads the static map image into the mapa view.
     */
    protected static ImageLoader imageLoader = ImageLoader.getInstance(); 
    private static DisplayImageOptions options;
    	
 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 	}
 	    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every view and listener is bound here, but no data is read yet; the text is filled later
		// by cargaLista, once the Database exists.
		ScrollView theLayout = (ScrollView)inflater.inflate(R.layout.cercanas, container, false);
		disclosure1 = (ImageView)theLayout.findViewById(R.id.disclosure1);
		disclosure2 = (ImageView)theLayout.findViewById(R.id.disclosure2);
		disclosure3 = (ImageView)theLayout.findViewById(R.id.disclosure3);
		
		pin = (ImageView)theLayout.findViewById(R.id.minipin);
		pin.setImageResource(R.drawable.minipin);
		mapa = (ImageView)theLayout.findViewById(R.id.mapa);
		tv1 = (TextView)theLayout.findViewById(R.id.fichatv1);
		tv2 = (TextView)theLayout.findViewById(R.id.fichatv2);
		tv3 = (TextView)theLayout.findViewById(R.id.fichatv3);
		tv4 = (TextView)theLayout.findViewById(R.id.fichatv4);
		rel1 = (RelativeLayout)theLayout.findViewById(R.id.relatv1);
		// Tapping the name opens MapaActivity with a one-pin list; elements 4 and 5 of the first
		// establishment are the same values used as destination coordinates in the directions URL
		// below.
		tv1.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {	
				Intent i = new Intent(getActivity(), MapaActivity.class);
				 ArrayList<String[]> cats = new ArrayList<String[]>();
			     // Every listener reads the first list entry at click time rather than a copy
			     // taken when the card was loaded.
			     String[] o = MySingleton.getInstance().estabs.get(0);
			     String[] map = {o[4], o[5], o[1], o[2]};
			     cats.add(map);
			     i.putExtra("pins", cats);
			     startActivity(i);
		}});
		rel1.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {	
				// Opens WebActivity, passing element 0 of the first establishment, the same id
				// cargaLista parses to query the pharmacy, under the key "id".
				Intent i = new Intent(getActivity(), WebActivity.class);
    			Bundle extras = new Bundle();
    			extras.putString("id", MySingleton.getInstance().estabs.get(0)[0]);
    			i.putExtras(extras);
    			startActivity(i);
		}});
		rel2 = (RelativeLayout)theLayout.findViewById(R.id.relatv2);
		rel3 = (RelativeLayout)theLayout.findViewById(R.id.relatv3);
		rel2.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				 String[] o = MySingleton.getInstance().estabs.get(0);
				 // Builds a Google Maps directions link from the stored user position (saddr) to
				 // the establishment's coordinates (daddr) and hands it to whichever app handles
				 // ACTION_VIEW.
				 Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
						 Uri.parse("http://maps.google.com/maps?saddr="+MySingleton.getInstance().poslat+","+MySingleton.getInstance().poslon+"&daddr="+o[4]+","+o[5]));
				 startActivity(intent);
			}});
		tv7 = (TextView)theLayout.findViewById(R.id.fichatv7);
		rel3.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				try {
		    		// ACTION_DIAL only pre-fills the dialer with element 7 and places no call; if
		    		// starting it throws, for example on a device with nothing to handle it, a
		    		// toast is shown instead.
		    		String dialvar = "tel:"+MySingleton.getInstance().estabs.get(0)[7];
		    	    Intent intent = new Intent(Intent.ACTION_DIAL);
		    	    intent.setData(Uri.parse(dialvar));
		    	    startActivity(intent);
		    	} catch (Exception e) {
		    		Toast toast = Toast.makeText(getView().getContext(), "No puedes hacer llamadas", Toast.LENGTH_LONG);
		    		toast.show();
		    	}
		}});
		distancia = (TextView)theLayout.findViewById(R.id.distancia);
		
		return theLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		// The Database is created here, not in onCreateView, and is closed in onDestroyView, so
		// cargaLista can run only between those two points.
		db = new Database(getActivity());
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenwidth = metrics.widthPixels;
		
		// With no establishments loaded yet the card stays blank and the hosting activity is asked
		// to update the list; otherwise the card is filled at once.
		if (MySingleton.getInstance().estabs.size() == 0) {
		    Activity activity = getActivity();
		    if (activity instanceof FarmaguardiaActivity) {
		        ((FarmaguardiaActivity)activity).updateCercanas();
		    }
		} else {
			cargaLista();
		}
	}
	
	@Override
	public void onDestroyView() { 
	   super.onDestroyView();
	   // Releases the current pharmacy cursor before closing the database it came from.
	   if (farmacia != null && !farmacia.isClosed()) {
		   farmacia.close();
	   }
	   db.close();
	}
	
	/**
	 * Reads the pharmacy row, its province timetable and its duty rows, then writes the views;
	 * nothing happens if the shared list is empty or the pharmacy query returns no rows.
	 */
	private void cargaLista() {
		 if (MySingleton.getInstance().estabs.size() > 0) {
		    String[] rec = MySingleton.getInstance().estabs.get(0);
		    if (farmacia != null && !farmacia.isClosed()) farmacia.close();
		    // Element 0 must hold a base-10 integer id; anything else makes parseInt throw
		    // NumberFormatException.
		    farmacia = db.getFarmacia(Integer.parseInt(rec[0], 10));
		    if (farmacia.getCount() > 0) {
			    float flt = Float.parseFloat(farmacia.getString(farmacia.getColumnIndex("distancia")));
			    String dst;
			    // Distances over 1000 are shown rounded to whole kilometres, others in metres:
			    // 1500 gives Math.round(1.5) = 2, so "2 km", while exactly 1000 gives "1000 m".
			    if (flt > 1000) {
			    	dst = Math.round(flt/1000) + " km";
			    } else {
			    	dst = Math.round(flt) + " m";
			    }
			    tv2.setText(farmacia.getString(farmacia.getColumnIndex("nombre")));
			    distancia.setText(dst);
			    
			    // The image is screenwidth by 160 at scale 2, zoom 17, with one custom marker at
			    // the pharmacy's lat and lon.
			    String getMapURL = "http://maps.googleapis.com/maps/api/staticmap?scale=2&zoom=17&size="+screenwidth+"x160&markers=icon:http://pins.example/info_app/pin/pin.png|"+farmacia.getString(farmacia.getColumnIndex("lat"))+","+farmacia.getString(farmacia.getColumnIndex("lon"))+"&sensor=false";
	               
			    imageLoader.displayImage(getMapURL, mapa, options);
			    tv3.setText(farmacia.getString(farmacia.getColumnIndex("direccion"))+" "+farmacia.getString(farmacia.getColumnIndex("cp"))+" ("+farmacia.getString(farmacia.getColumnIndex("localidad"))+")");
		    	
			    String month = "";
				String phi = "", phf = "";
				String inicio = "", fin = "";
				String today = "";
				String day = "";
				Calendar c = Calendar.getInstance();
				
			    // Opening hours come from the province's timetable, and duty shifts come from this
			    // pharmacy's own id.
			    Cursor horarios = db.getHorarios(farmacia.getString(farmacia.getColumnIndex("provincia")));
			    Cursor guardias = db.getGuardias(Integer.parseInt(rec[0], 10));
			    String guardia = "";
			    if (guardias.getCount() > 0) {
			    	// Builds today's key as year/month/day with two-digit month and day so it can
			    	// be string-compared with the "dia" column; Calendar.MONTH is zero-based,
			    	// hence the +1, and a day of 7 becomes "07".
			    	if (c.get(Calendar.DAY_OF_MONTH) < 10) {
			    		day = "0"+c.get(Calendar.DAY_OF_MONTH);
			    	} else {
			    		day += c.get(Calendar.DAY_OF_MONTH);
			    	}
			    	if ((c.get(Calendar.MONTH)+1) < 10) {
			    		month = "0"+(c.get(Calendar.MONTH)+1);
			    	} else {
			    		month = ""+(c.get(Calendar.MONTH)+1);
			    	}
	            	today = c.get(Calendar.YEAR)+"/"+month+"/"+day;
			    	
	            	int hora = c.get(Calendar.HOUR_OF_DAY);
		    	    int min = c.get(Calendar.MINUTE);
		    	    // Now is parsed through the same HH:mm format as the slot times, so before and
		    	    // after compare time of day only.
		    	    Date ahora = parseDate(hora+":"+min);
		    		// The row is read before moveToNext, so this loop expects getGuardias to hand
		    		// back a cursor already on its first row; a later row for today overwrites the
		    		// text built from an earlier one.
		    		do {
			    		if (today.equals(guardias.getString(guardias.getColumnIndex("dia")))) {
			    			if (guardias.getString(guardias.getColumnIndex("h_inicio_1")).length() > 0) {
				    			Date hinicio = parseDate(guardias.getString(guardias.getColumnIndex("h_inicio_1")));
				    		    Date hfin = parseDate(guardias.getString(guardias.getColumnIndex("h_fin_1")));
				    		    // The first slot's hours are shown, unhighlighted, when no slot
				    		    // covers the current time.
				    		    inicio = guardias.getString(guardias.getColumnIndex("h_inicio_1"));
				    		    fin = guardias.getString(guardias.getColumnIndex("h_fin_1"));
				    			// Both comparisons are strict: for a 09:00 to 14:00 slot, 14:00
				    			// itself is outside and is not highlighted.
				    			if (hinicio.before(ahora) && hfin.after(ahora)) {
				    	       		phi = "<font color='#9bcaa5'>";
				    	       		phf = "</font>";
				    	       	} else {
				    	       		phi = "";
				    	       		phf = "";
				    	       	}
			    			}
			    			if (guardias.getString(guardias.getColumnIndex("h_inicio_2")).length() > 0) {
			    				// Slot two is tested only if no earlier slot matched, and it
			    				// replaces the shown hours only when it covers the current time.
			    				if (phi.equals("")) {
					    			Date hinicio = parseDate(guardias.getString(guardias.getColumnIndex("h_inicio_2")));
					    		    Date hfin = parseDate(guardias.getString(guardias.getColumnIndex("h_fin_2")));
					    			if (hinicio.before(ahora) && hfin.after(ahora)) {
					    	       		phi = "<font color='#9bcaa5'>";
					    	       		inicio = guardias.getString(guardias.getColumnIndex("h_inicio_2"));
					    	       		phf = "</font>";
					    	       		fin = guardias.getString(guardias.getColumnIndex("h_fin_2"));
					    	       	} else {
					    	       		phi = "";
					    	       		phf = "";
					    	       	}
			    				}
			    			}
			    			// Slot three follows the same rule, so at most one duty slot is shown
			    			// and highlighted: the first that covers now, or slot one if none
			    			// does.
			    			if (guardias.getString(guardias.getColumnIndex("h_inicio_3")).length() > 0) {
			    				if (phi.equals("")) {
					    			Date hinicio = parseDate(guardias.getString(guardias.getColumnIndex("h_inicio_3")));
					    		    Date hfin = parseDate(guardias.getString(guardias.getColumnIndex("h_fin_3")));
					    			if (hinicio.before(ahora) && hfin.after(ahora)) {
					    	       		phi = "<font color='#9bcaa5'>";
					    	       		inicio = guardias.getString(guardias.getColumnIndex("h_inicio_3"));
					    	       		phf = "</font>";
					    	       		fin = guardias.getString(guardias.getColumnIndex("h_fin_3"));
					    	       	} else {
					    	       		phi = "";
					    	       		phf = "";
					    	       	}
			    				}
			    			}
			    			// The duty block is kept aside and appended to the timetable at the
			    			// end, so it is shown only if the province has a timetable row.
			    			guardia = "<p><b>Guardia hoy</b></p>";
			    			guardia += "<p>"+phi+"Desde "+inicio+"h. hasta "+fin+"h."+phf+"</p>";
			    		}
			    	} while (guardias.moveToNext());
			    }
			    if (horarios.getCount() > 0) {
				    String horario = "";
				    int day_of_week = c.get(Calendar.DAY_OF_WEEK);
				    int hora = c.get(Calendar.HOUR_OF_DAY);
	        	    int min = c.get(Calendar.MINUTE);
	        	    Date ahora = parseDate(hora+":"+min);
	        	    
	            	// phi and phf are reset by each branch below, so a highlight from the duty
	            	// block does not carry over into these lines.
	            	horario = "<font color='#000000'><h3>Horario</h3></font>";
	            	// The weekday and Saturday lines apply only to pharmacies flagged neither 12h
	            	// nor 24h; "1" is the only value treated as set.
	            	if (horarios.getString(horarios.getColumnIndex("LV_HI_1")).length() > 0 && 
	            	    !farmacia.getString(farmacia.getColumnIndex("12h")).equals("1") && 
	            	    !farmacia.getString(farmacia.getColumnIndex("24h")).equals("1")) {
	            		
	            		Date hinicio = parseDate(horarios.getString(horarios.getColumnIndex("LV_HI_1")));
	        		    Date hfin = parseDate(horarios.getString(horarios.getColumnIndex("LV_HF_1")));
	        		    
	        			// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so this test is true
	        			// Monday to Friday only.
	        			if (day_of_week>Calendar.SUNDAY && day_of_week<Calendar.SATURDAY && hinicio.before(ahora) && hfin.after(ahora)) {
	        	       		phi = "<font color='#9bcaa5'>";
	        	       		phf = "</font>";
	        	       	} else {
	        	       		phi = "";
	        	       		phf = "";
	        	       	}
	            		
	            		horario += "<p><b>Entre semana</b></p>";
		            	horario += "<p>"+phi+"Desde "+horarios.getString(horarios.getColumnIndex("LV_HI_1"))+"h. hasta "+horarios.getString(horarios.getColumnIndex("LV_HF_1"))+"h."+phf+"</p>";
		            	
		            	// A second weekday slot is listed only when its start time is non-empty
		            	// and is highlighted on its own test, independent of the first line.
		            	if (horarios.getString(horarios.getColumnIndex("LV_HI_2")).length() > 0) {
		            		hinicio = parseDate(horarios.getString(horarios.getColumnIndex("LV_HI_2")));
			        	    hfin = parseDate(horarios.getString(horarios.getColumnIndex("LV_HF_2")));
		            		
		            		if (day_of_week>Calendar.SUNDAY && day_of_week<Calendar.SATURDAY && hinicio.before(ahora) && hfin.after(ahora)) {
		        	       		phi = "<font color='#9bcaa5'>";
		        	       		phf = "</font>";
		        	       	} else {
		        	       		phi = "";
		        	       		phf = "";
		        	       	}
		            		
		            		horario += "<p>"+phi+"Desde "+horarios.getString(horarios.getColumnIndex("LV_HI_2"))+"h. hasta "+horarios.getString(horarios.getColumnIndex("LV_HF_2"))+"h."+phf+"</p>";
		            	}
	            	}
	            	if (horarios.getString(horarios.getColumnIndex("S_HI_1")).length() > 0 && !farmacia.getString(farmacia.getColumnIndex("12h")).equals("1") && !farmacia.getString(farmacia.getColumnIndex("24h")).equals("1")) {
	            		Date hinicio = parseDate(horarios.getString(horarios.getColumnIndex("S_HI_1")));
	        		    Date hfin = parseDate(horarios.getString(horarios.getColumnIndex("S_HF_1")));
	        		    
	        			// Saturday lines can be highlighted only when today is Saturday; Sunday
	        			// has no line here.
	        			if (day_of_week==Calendar.SATURDAY && hinicio.before(ahora) && hfin.after(ahora)) {
	        	       		phi = "<font color='#9bcaa5'>";
	        	       		phf = "</font>";
	        	       	} else {
	        	       		phi = "";
	        	       		phf = "";
	        	       	}
	            		
	            		horario += "<p><b>Sábados</b></p>";
		            	horario += "<p>"+phi+"Desde "+horarios.getString(horarios.getColumnIndex("S_HI_1"))+"h. hasta "+horarios.getString(horarios.getColumnIndex("S_HF_1"))+"h."+phf+"</p>";
		            	
		            	if (horarios.getString(horarios.getColumnIndex("S_HI_2")).length() > 0) {
		            		hinicio = parseDate(horarios.getString(horarios.getColumnIndex("S_HI_2")));
			        	    hfin = parseDate(horarios.getString(horarios.getColumnIndex("S_HF_2")));
		            		
		            		if (day_of_week==Calendar.SATURDAY && hinicio.before(ahora) && hfin.after(ahora)) {
		        	       		phi = "<font color='#9bcaa5'>";
		        	       		phf = "</font>";
		        	       	} else {
		        	       		phi = "";
		        	       		phf = "";
		        	       	}
		            		
		            		horario += "<p>"+phi+"Desde "+horarios.getString(horarios.getColumnIndex("S_HI_2"))+"h. hasta "+horarios.getString(horarios.getColumnIndex("S_HF_2"))+"h."+phf+"</p>";
		            	}
	            	}
	            	
	            	// The 12h timetable applies only to pharmacies flagged 12h, and its highlight
	            	// ignores the weekday.
	            	if (horarios.getString(horarios.getColumnIndex("H12_HI_1")).length() > 0 && farmacia.getString(farmacia.getColumnIndex("12h")).equals("1")) {
	            		Date hinicio = parseDate(horarios.getString(horarios.getColumnIndex("H12_HI_1")));
	        		    Date hfin = parseDate(horarios.getString(horarios.getColumnIndex("H12_HF_1")));
	        		    
	            		if (hinicio.before(ahora) && hfin.after(ahora)) {
	        	       		phi = "<font color='#9bcaa5'>";
	        	       		phf = "</font>";
	        	       	} else {
	        	       		phi = "";
	        	       		phf = "";
	        	       	}
	            		
	            		horario += "<p><b>Farmacias 12h</b></p>";
		            	horario += "<p>"+phi+"Desde "+horarios.getString(horarios.getColumnIndex("H12_HI_1"))+"h. hasta "+horarios.getString(horarios.getColumnIndex("H12_HF_1"))+"h."+phf+"</p>";
		            	
		            	if (horarios.getString(horarios.getColumnIndex("H12_HI_2")).length() > 0) {
		            		hinicio = parseDate(horarios.getString(horarios.getColumnIndex("H12_HI_2")));
			        	    hfin = parseDate(horarios.getString(horarios.getColumnIndex("H12_HF_2")));
		            		
		            		if (hinicio.before(ahora) && hfin.after(ahora)) {
		        	       		phi = "<font color='#9bcaa5'>";
		        	       		phf = "</font>";
		        	       	} else {
		        	       		phi = "";
		        	       		phf = "";
		        	       	}
		            		
		            		horario += "<p>"+phi+"Desde "+horarios.getString(horarios.getColumnIndex("H12_HI_2"))+"h. hasta "+horarios.getString(horarios.getColumnIndex("H12_HF_2"))+"h."+phf+"</p>";
		            	}
	            	}
	            	
	            	// For 24h pharmacies the slot lines are skipped and only the localized
	            	// always-open text is added.
	            	if (farmacia.getString(farmacia.getColumnIndex("24h")).equals("1")) {
	            		horario += "<p>"+getResources().getString(R.string.abierta24)+"</p>";
	            	}
	            	
	            	if (guardia.length() > 0) horario += guardia;
	            	
	            	// The markup is turned into styled text so the font colours and bold headings
	            	// show in tv4.
	            	tv4.setText(Html.fromHtml(horario), TextView.BufferType.SPANNABLE);
			    }
			    disclosure1.setImageResource(R.drawable.disclosure);
		    	// The arrow next to the directions row appears only when the pharmacy has a
		    	// latitude, and the call row gets its label and arrow only when a phone number
		    	// exists.
		    	if (farmacia.getString(farmacia.getColumnIndex("lat")).length() > 0) disclosure2.setImageResource(R.drawable.disclosure);
		    	if (farmacia.getString(farmacia.getColumnIndex("tlf")).length() > 0) {
		    		tv7.setText("Llamar "+farmacia.getString(farmacia.getColumnIndex("tlf")));
		    		disclosure3.setImageResource(R.drawable.disclosure);
		    	}
		    	// Both helper cursors are closed here, inside the branch that opened them.
		    	horarios.close();
		    	guardias.close();

		     }
		 }
	}

	 /**
	  * Public entry that re-runs the load, for callers that change the shared list after the card
	  * exists.
	  */
	 public void refresh() {
		 cargaLista();
	 }
	 
	 /**
	  * A value that cannot be read as HH:mm becomes Date(0) instead of null, so the before and
	  * after calls above never meet a null.
	  */
	 private Date parseDate(String date) {
	        try {
	            return inputParser.parse(date);
	        } catch (ParseException e) {
	            return new Date(0);
	        }
	    }
	 
	 /**
	  * Fills one reused view with the marker's title and snippet; returning null from
	  * getInfoWindow makes the map draw its default frame around getInfoContents.
	  */
	 class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View myContentsView;

		MyInfoWindowAdapter(){
			// The layout is inflated once per adapter, and each call to getInfoContents overwrites
			// its two text fields.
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
			return null;
		}

	}
}
