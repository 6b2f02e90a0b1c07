/*
 * Shows one pharmacy's detail screen. The record id from the launching intent is looked up through
 * Database, and cargaLista fills in the name, distance, address, a static map image, the phone and
 * an HTML schedule in which the slot covering the current time is tinted. The cursor categ stays
 * open for the activity's whole life, because the tap handlers on the title, web, directions and
 * call rows read its current row when clicked; onDestroy closes it and then the database. Schedule
 * times and the current time both go through parseDate as HH:mm clock times, so only the hour and
 * minute decide the comparisons.
 */
package com.norvatia.farmaguardia;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

/**
 * Detail activity built on the HoloEverywhere Activity, with the Sherlock action bar supplying the
 * Up button handled in onOptionsItemSelected.
 */
public class FichaActivity extends Activity {

	/**
	 * Every schedule string and the current time are parsed with this one pattern, so all
	 * resulting Dates share the same date part and only the clock time decides before/after;
	 * referencing inputFormat before its declaration compiles because it is a static final String
	 * constant.
	 */
	private SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat);
	private static final String inputFormat = "HH:mm";

	/**
	 * One process-wide loader instance shared by every FichaActivity; it fetches the static map
	 * image asynchronously into the mapa view.
	 */
	static protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageView mapa;
	private TextView distancia;
	private TextView tv1, tv2, tv3, tv4, tv7;
	private RelativeLayout rel1, rel2, rel3;
	private ImageView disclosure1, disclosure2, disclosure3, pin;
	private Database db;
	/**
	 * Row of the pharmacy being shown; kept open after cargaLista because the click listeners read
	 * lat, lon, nombre, direccion and tlf from it later.
	 */
	private Cursor categ;
	private int id;
	/**
	 * Static, so the width is shared by all instances and is overwritten by each onCreate before
	 * cargaLista uses it for the map URL.
	 */
	private static int screenwidth;
	/**
	 * Display density factor, which cargaLista compares exactly against 2 and 1.5 to choose the
	 * map height.
	 */
	private float density;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cercanas);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		disclosure1 = (ImageView) findViewById(R.id.disclosure1);
		disclosure2 = (ImageView) findViewById(R.id.disclosure2);
		disclosure3 = (ImageView) findViewById(R.id.disclosure3);
		pin = (ImageView) findViewById(R.id.minipin);
		pin.setImageResource(R.drawable.minipin);
		// Requires the launching intent to carry extras with an int "id"; without extras
		// getExtras() returns null and this line throws.
		id = getIntent().getExtras().getInt("id");
		mapa = (ImageView) findViewById(R.id.mapa);
		tv1 = (TextView) findViewById(R.id.fichatv1);
		tv2 = (TextView) findViewById(R.id.fichatv2);
		tv3 = (TextView) findViewById(R.id.fichatv3);
		tv4 = (TextView) findViewById(R.id.fichatv4);
		// Tapping the title opens MapaActivity with a "pins" list holding a single String array in
		// the order lat, lon, nombre, direccion, read from categ at click time.
		tv1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(FichaActivity.this, MapaActivity.class);
				ArrayList<String[]> cats = new ArrayList<String[]>();
				String[] map = { categ.getString(categ.getColumnIndex("lat")),
						categ.getString(categ.getColumnIndex("lon")),
						categ.getString(categ.getColumnIndex("nombre")),
						categ.getString(categ.getColumnIndex("direccion")) };
				cats.add(map);
				i.putExtra("pins", cats);
				startActivity(i);
			}
		});
		rel1 = (RelativeLayout) findViewById(R.id.relatv1);
		// Passes the id as a String extra, so the receiving activity must read it with getString
		// rather than getInt.
		rel1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(FichaActivity.this, WebActivity.class);
				Bundle extras = new Bundle();
				extras.putString("id", "" + id);
				i.putExtras(extras);
				startActivity(i);
			}
		});
		rel2 = (RelativeLayout) findViewById(R.id.relatv2);
		// Opens a Google Maps directions URL from the position stored in MySingleton (saddr) to
		// this pharmacy's coordinates (daddr); it uses whatever position the singleton holds at
		// click time.
		rel2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(
						android.content.Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?saddr="
								+ MySingleton.getInstance().poslat + ","
								+ MySingleton.getInstance().poslon + "&daddr="
								+ categ.getString(categ.getColumnIndex("lat"))
								+ ","
								+ categ.getString(categ.getColumnIndex("lon"))));
				startActivity(intent);
			}
		});
		tv7 = (TextView) findViewById(R.id.fichatv7);
		rel3 = (RelativeLayout) findViewById(R.id.relatv3);
		// ACTION_DIAL only opens the dialer with the number filled in; it places no call itself,
		// so no call permission is involved.
		rel3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String uri = "tel:"
						+ categ.getString(categ.getColumnIndex("tlf"));
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		});
		distancia = (TextView) findViewById(R.id.distancia);
		db = new Database(FichaActivity.this);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenwidth = displaymetrics.widthPixels;
		density = displaymetrics.density;

		Log.d("=====", "" + density);

		cargaLista();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so all menu selections count as handled; only Up (home)
		// does anything, closing this screen.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// categ may be null if onCreate failed before cargaLista, hence the check; the cursor is
		// closed before the database that produced it.
		if (categ != null && !categ.isClosed()) {
			categ.close();
		}
		db.close();
		super.onDestroy();
	}

	/**
	 * Converts using the horizontal physical dpi over 160, not the density bucket; e.g. xdpi 320
	 * and dp 10 gives round(10 * 2.0) = 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	// Carga ficha de la farmacia
	private void cargaLista() {
		// Assigned before anything else so the click listeners set up in onCreate always find the
		// cursor, even when it has no rows.
		categ = db.getFarmacia(id);
		// With an empty result no view is filled and the horarios and guardias cursors are never
		// opened.
		if (categ.getCount() > 0) {
			// The distancia column is parsed as metres. Above 1000 it is shown as rounded
			// kilometres: 1499 becomes round(1.499) = "1 km" and 1500 becomes "2 km". Exactly 1000
			// stays "1000 m".
			float flt = Float.parseFloat(categ.getString(categ
					.getColumnIndex("distancia")));
			String dst;
			if (flt > 1000) {
				dst = "" + Math.round(flt / 1000) + " km";
			} else {
				dst = "" + Math.round(flt) + " m";
			}

			tv2.setText(categ.getString(categ.getColumnIndex("nombre")));
			distancia.setText(dst);

			// Carga imagen estática
			String gmapurl;
			// Request height in pixels per density: 160 by default, 284 at density 2.0, 222 at
			// density 1.5. Any other factor, such as 3.0, falls back to 160.
			int screenheight = 160;
			if (density == 2) {
				screenheight = 284;
			} else if (density == 1.5) {
				screenheight = 222;
			}
			// The width is the screen width in pixels and scale=2 asks for double resolution. The
			// marker uses a custom icon at the pharmacy's lat,lon.
			gmapurl = "http://maps.googleapis.com/maps/api/staticmap?"
					+ "scale=2" + "&zoom=18" + "&size=" + screenwidth + "x"
					+ screenheight
					+ "&markers=icon:http://assets.example/info_app/pin/pin.png|"
					+ categ.getString(categ.getColumnIndex("lat")) + ","
					+ categ.getString(categ.getColumnIndex("lon"))
					+ "&sensor=false";
			imageLoader.displayImage(gmapurl, mapa);

			// Address line in the form "direccion cp (localidad)"; a null column would show as the
			// text "null".
			tv3.setText(categ.getString(categ.getColumnIndex("direccion"))
					+ " "
					+ categ.getString(categ.getColumnIndex("cp")) + " ("
					+ categ.getString(categ.getColumnIndex("localidad")) + ")");

			// horarios generales de la provincia, no los de la farmacia
			Cursor horarios = db.getHorarios(categ.getString(categ
					.getColumnIndex("provincia")));

			// On-duty rows for this pharmacy; one of them is matched below against today's date.
			Cursor guardias = db.getGuardias(id);

			// Carga horarios (si individual) o generales
			Calendar calendar;
			Date actual, date1, date2;
			calendar = Calendar.getInstance();

			String guardia = "";
			// Guardia
			if (guardias.getCount() > 0) {
				String d;
				String m;
				// Day and month are zero-padded so the key matches the "dia" column's yyyy/MM/dd
				// form: day 7 gives "07", and Calendar.MONTH 2 (zero-based) gives "03".
				if ((calendar.get(Calendar.DAY_OF_MONTH)) < 10) {
					d = "0" + (calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					d = "" + (calendar.get(Calendar.DAY_OF_MONTH));
				}
				if ((calendar.get(Calendar.MONTH) + 1) < 10) {
					m = "0" + (calendar.get(Calendar.MONTH) + 1);
				} else {
					m = "" + (calendar.get(Calendar.MONTH) + 1);
				}
				String hoy = calendar.get(Calendar.YEAR) + "/" + m + "/"
						+ d;
				int hr = calendar.get(Calendar.HOUR_OF_DAY);
				int min = calendar.get(Calendar.MINUTE);
				// Hour and minute are not padded (e.g. "9:5"), but the HH:mm parser still reads
				// this as 09:05.
				actual = parseDate(hr + ":" + min);
				String f1 = "";
				String f2 = "";
				String gini = "";
				String gfin = "";
				// A do-while reads the current row before advancing, so it assumes the cursor is
				// already on a row, and it visits each remaining row once.
				do {
					if (hoy.equals(guardias.getString(guardias
							.getColumnIndex("dia")))) {
						if (guardias.getString(
								guardias.getColumnIndex("h_inicio_1"))
								.length() > 0) {
							date1 = parseDate(guardias.getString(guardias
									.getColumnIndex("h_inicio_1")));
							date2 = parseDate(guardias.getString(guardias
									.getColumnIndex("h_fin_1")));
							// The first slot's hours are shown, unhighlighted, when no slot
							// covers the current time.
							gini = guardias.getString(guardias
									.getColumnIndex("h_inicio_1"));
							gfin = guardias.getString(guardias
									.getColumnIndex("h_fin_1"));
							// Strict comparisons: for a 09:00–14:00 slot, nothing is highlighted
							// at exactly 09:00 or 14:00, and 09:01 is. A slot whose end is earlier
							// than its start on the clock never highlights.
							if (date1.before(actual) && date2.after(actual)) {
								f1 = "<font color='#9bcaa5'>";
								f2 = "</font>";
							} else {
								f1 = "";
								f2 = "";
							}
						}
						// The second slot is tested only while f1 is still empty, meaning no
						// earlier slot covered the current time; once one is highlighted, later
						// slots are skipped.
						if (guardias.getString(
								guardias.getColumnIndex("h_inicio_2"))
								.length() > 0 && f1.equals("")) {
							date1 = parseDate(guardias.getString(guardias
									.getColumnIndex("h_inicio_2")));
							date2 = parseDate(guardias.getString(guardias
									.getColumnIndex("h_fin_2")));
							if (date1.before(actual) && date2.after(actual)) {
								f1 = "<font color='#9bcaa5'>";
								gini = guardias.getString(guardias
										.getColumnIndex("h_inicio_2"));
								f2 = "</font>";
								gfin = guardias.getString(guardias
										.getColumnIndex("h_fin_2"));
							} else {
								f1 = "";
								f2 = "";
							}
						}
						// Same rule for the third slot: checked only when neither earlier slot is
						// currently active.
						if (guardias.getString(
								guardias.getColumnIndex("h_inicio_3"))
								.length() > 0 && f1.equals("")) {
							date1 = parseDate(guardias.getString(guardias
									.getColumnIndex("h_inicio_3")));
							date2 = parseDate(guardias.getString(guardias
									.getColumnIndex("h_fin_3")));
							if (date1.before(actual) && date2.after(actual)) {
								f1 = "<font color='#9bcaa5'>";
								gini = guardias.getString(guardias
										.getColumnIndex("h_inicio_3"));
								f2 = "</font>";
								gfin = guardias.getString(guardias
										.getColumnIndex("h_fin_3"));
							} else {
								f1 = "";
								f2 = "";
							}
						}

						// Assigned on every row whose "dia" equals today; if several rows match,
						// the last one overwrites the text.
						guardia = "<p><b>Guardia hoy</b></p>";
						guardia += "<p>" + f1 + "Desde " + gini + "h. hasta "
								+ gfin + "h." + f2 + "</p>";
					}
				} while (guardias.moveToNext());
			}

			// A pharmacy-specific schedule is used when the LV_HI_1 column exists and is
			// non-empty; otherwise the branch below falls back to the province's general hours.
			if (categ.getColumnIndex("LV_HI_1") != -1
					&& !TextUtils.isEmpty(categ.getString(categ.getColumnIndex("LV_HI_1")))) { // si es individual
				int dw = calendar.get(Calendar.DAY_OF_WEEK);
				int hrs = calendar.get(Calendar.HOUR_OF_DAY);
				int mns = calendar.get(Calendar.MINUTE);
				actual = parseDate(hrs + ":" + mns);
				String hor = "<font color='#000000'><h3>Horario</h3></font>";
				// The weekday section is left out for pharmacies flagged 12h or 24h, which get
				// their own sections further down.
				if (categ.getString(categ.getColumnIndex("LV_HI_1")).length() > 0
						&& !categ.getString(categ.getColumnIndex("12h"))
								.equals("1")
						&& !categ.getString(categ.getColumnIndex("24h"))
								.equals("1")) {
					date1 = parseDate(categ.getString(categ
							.getColumnIndex("LV_HI_1")));
					date2 = parseDate(categ.getString(categ
							.getColumnIndex("LV_HF_1")));
					String f1 = "";
					String f2 = "";
					// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so this range is Monday
					// through Friday.
					if (dw > Calendar.SUNDAY && dw < Calendar.SATURDAY && date1.before(actual)
							&& date2.after(actual)) {
						f1 = "<font color='#9bcaa5'>";
						f2 = "</font>";
					}
					hor += "<p><b>Entre semana</b></p>";
					hor += "<p>" + f1 + "Desde "
							+ categ.getString(categ.getColumnIndex("LV_HI_1"))
							+ "h. hasta "
							+ categ.getString(categ.getColumnIndex("LV_HF_1"))
							+ "h." + f2 + "</p>";
					// The second weekday slot recomputes f1 and f2 from scratch, clearing any
					// highlight left over from the first slot.
					if (!TextUtils.isEmpty(categ.getString(categ.getColumnIndex("LV_HI_2")))) {
						date1 = parseDate(categ.getString(categ
								.getColumnIndex("LV_HI_2")));
						date2 = parseDate(categ.getString(categ
								.getColumnIndex("LV_HF_2")));
						if (dw > Calendar.SUNDAY && dw < Calendar.SATURDAY && date1.before(actual)
								&& date2.after(actual)) {
							f1 = "<font color='#9bcaa5'>";
							f2 = "</font>";
						} else {
							f1 = "";
							f2 = "";
						}
						hor += "<p>"
								+ f1
								+ "Desde "
								+ categ.getString(categ
										.getColumnIndex("LV_HI_2"))
								+ "h. hasta "
								+ categ.getString(categ
										.getColumnIndex("LV_HF_2")) + "h."
								+ f2 + "</p>";
					}
				}
				if (!TextUtils.isEmpty(categ.getString(categ.getColumnIndex("S_HI_1")))
						&& !categ.getString(categ.getColumnIndex("12h"))
								.equals("1")
						&& !categ.getString(categ.getColumnIndex("24h"))
								.equals("1")) {
					if (!TextUtils.isEmpty(categ.getString(categ.getColumnIndex("S_HI_1")))) {
						date1 = parseDate(categ.getString(categ
								.getColumnIndex("S_HI_1")));
						date2 = parseDate(categ.getString(categ
								.getColumnIndex("S_HF_1")));
						String f1 = "";
						String f2 = "";
						// Saturday slots are highlighted only when today is Saturday.
						if (dw == Calendar.SATURDAY && date1.before(actual)
								&& date2.after(actual)) {
							f1 = "<font color='#9bcaa5'>";
							f2 = "</font>";
						}
						hor += "<p><b>S&aacute;bados</b></p>";
						hor += "<p>"
								+ f1
								+ "Desde "
								+ categ.getString(categ
										.getColumnIndex("S_HI_1"))
								+ "h. hasta "
								+ categ.getString(categ
										.getColumnIndex("S_HF_1")) + "h."
								+ f2 + "</p>";
					}
					if (!TextUtils.isEmpty(categ.getString(categ.getColumnIndex("S_HI_2")))) {
						date1 = parseDate(categ.getString(categ
								.getColumnIndex("S_HI_2")));
						date2 = parseDate(categ.getString(categ
								.getColumnIndex("S_HF_2")));
						String f1 = "";
						String f2 = "";
						if (dw == Calendar.SATURDAY && date1.before(actual)
								&& date2.after(actual)) {
							f1 = "<font color='#9bcaa5'>";
							f2 = "</font>";
						}
						hor += "<p>"
								+ f1
								+ "Desde "
								+ categ.getString(categ
										.getColumnIndex("S_HI_2"))
								+ "h. hasta "
								+ categ.getString(categ
										.getColumnIndex("S_HF_2")) + "h."
								+ f2 + "</p>";
					}
				}

				// The 12h section has no weekday test, so a covering slot is highlighted on any
				// day, Sunday included.
				if (!TextUtils.isEmpty(categ.getString(categ.getColumnIndex("H12_HI_1")))
						&& categ.getString(categ.getColumnIndex("12h")).equals(
								"1")) {
					date1 = parseDate(categ.getString(categ
							.getColumnIndex("H12_HI_1")));
					date2 = parseDate(categ.getString(categ
							.getColumnIndex("H12_HF_1")));
					String f1 = "";
					String f2 = "";
					if (date1.before(actual) && date2.after(actual)) {
						f1 = "<font color='#9bcaa5'>";
						f2 = "</font>";
					}
					hor += "<p><b>Farmacias 12h</b></p>";
					hor += "<p>" + f1
							+ "Desde "
							+ categ.getString(categ.getColumnIndex("H12_HI_1"))
							+ "h. hasta "
							+ categ.getString(categ.getColumnIndex("H12_HF_1"))
							+ "h." + f2
							+ "</p>";
					if (!TextUtils.isEmpty(categ.getString(categ.getColumnIndex("H12_HI_2")))) {
						date1 = parseDate(categ.getString(categ
								.getColumnIndex("H12_HI_2")));
						date2 = parseDate(categ.getString(categ
								.getColumnIndex("H12_HF_2")));
						if (date1.before(actual) && date2.after(actual)) {
							f1 = "<font color='#9bcaa5'>";
							f2 = "</font>";
						} else {
							f1 = "";
							f2 = "";
						}
						hor += "<p>"
								+ f1
								+ "Desde "
								+ categ.getString(categ
										.getColumnIndex("H12_HI_2"))
								+ "h. hasta "
								+ categ.getString(categ
										.getColumnIndex("H12_HF_2")) + "h."
								+ f2 + "</p>";
					}
				}

				// For 24h pharmacies only the localized "open 24 hours" string is added; no time
				// slot is compared.
				if (categ.getString(categ.getColumnIndex("24h")).equals("1")) {
					hor += "<p>" + getResources().getString(R.string.abierta24)
							+ "</p>";
				}

				// The on-duty text is always appended last, after the regular schedule.
				if (guardia.length() > 0) {
					hor += guardia;
				}

				// Html.fromHtml turns the font, h3, p and b tags into spans; SPANNABLE keeps the
				// text as a spannable buffer.
				tv4.setText(Html.fromHtml(hor), android.widget.TextView.BufferType.SPANNABLE);
			} else if (horarios.getCount() > 0) {
				int dw = calendar.get(Calendar.DAY_OF_WEEK);
				int hrs = calendar.get(Calendar.HOUR_OF_DAY);
				int mns = calendar.get(Calendar.MINUTE);
				actual = parseDate(hrs + ":" + mns);
				String hor = "<font color='#000000'><h3>Horario</h3></font>";
				// Times come from the province row in horarios, but the 12h and 24h flags are
				// still read from the pharmacy row in categ.
				if (horarios.getString(horarios.getColumnIndex("LV_HI_1"))
						.length() > 0
						&& !categ.getString(categ.getColumnIndex("12h"))
								.equals("1")
						&& !categ.getString(categ.getColumnIndex("24h"))
								.equals("1")) {
					date1 = parseDate(horarios.getString(horarios
							.getColumnIndex("LV_HI_1")));
					date2 = parseDate(horarios.getString(horarios
							.getColumnIndex("LV_HF_1")));
					String f1 = "";
					String f2 = "";
					if (dw > Calendar.SUNDAY && dw < Calendar.SATURDAY && date1.before(actual)
							&& date2.after(actual)) {
						f1 = "<font color='#9bcaa5'>";
						f2 = "</font>";
					}
					hor += "<p><b>Entre semana</b></p>";
					hor += "<p>"
							+ f1
							+ "Desde "
							+ horarios.getString(horarios
									.getColumnIndex("LV_HI_1")) + "h. hasta "
							+ horarios.getString(horarios
									.getColumnIndex("LV_HF_1")) + "h." + f2
							+ "</p>";
					if (horarios.getString(horarios.getColumnIndex("LV_HI_2"))
							.length() > 0) {
						date1 = parseDate(horarios.getString(horarios
								.getColumnIndex("LV_HI_2")));
						date2 = parseDate(horarios.getString(horarios
								.getColumnIndex("LV_HF_2")));
						if (dw > Calendar.SUNDAY && dw < Calendar.SATURDAY && date1.before(actual)
								&& date2.after(actual)) {
							f1 = "<font color='#9bcaa5'>";
							f2 = "</font>";
						} else {
							f1 = "";
							f2 = "";
						}
						hor += "<p>"
								+ f1
								+ "Desde "
								+ horarios.getString(horarios
										.getColumnIndex("LV_HI_2"))
								+ "h. hasta "
								+ horarios.getString(horarios
										.getColumnIndex("LV_HF_2")) + "h." + f2
								+ "</p>";
					}
				}
				// As in the individual branch, the Saturday section requires S_HI_1, and the
				// pharmacy must not be flagged 12h or 24h.
				if (horarios.getString(horarios.getColumnIndex("S_HI_1"))
						.length() > 0
						&& !categ.getString(categ.getColumnIndex("12h"))
								.equals("1")
						&& !categ.getString(categ.getColumnIndex("24h"))
								.equals("1")) {
					if (horarios.getString(horarios.getColumnIndex("S_HI_1"))
							.length() > 0) {
						date1 = parseDate(horarios.getString(horarios
								.getColumnIndex("S_HI_1")));
						date2 = parseDate(horarios.getString(horarios
								.getColumnIndex("S_HF_1")));
						String f1 = "";
						String f2 = "";
						if (dw == Calendar.SATURDAY && date1.before(actual)
								&& date2.after(actual)) {
							f1 = "<font color='#9bcaa5'>";
							f2 = "</font>";
						}
						hor += "<p><b>S&aacute;bados</b></p>";
						hor += "<p>"
								+ f1
								+ "Desde "
								+ horarios.getString(horarios
										.getColumnIndex("S_HI_1"))
								+ "h. hasta "
								+ horarios.getString(horarios
										.getColumnIndex("S_HF_1")) + "h." + f2
								+ "</p>";
					}
					if (horarios.getString(horarios.getColumnIndex("S_HI_2"))
							.length() > 0) {
						date1 = parseDate(horarios.getString(horarios
								.getColumnIndex("S_HI_2")));
						date2 = parseDate(horarios.getString(horarios
								.getColumnIndex("S_HF_2")));
						String f1 = "";
						String f2 = "";
						if (dw == Calendar.SATURDAY && date1.before(actual)
								&& date2.after(actual)) {
							f1 = "<font color='#9bcaa5'>";
							f2 = "</font>";
						}
						hor += "<p>"
								+ f1
								+ "Desde "
								+ horarios.getString(horarios
										.getColumnIndex("S_HI_2"))
								+ "h. hasta "
								+ horarios.getString(horarios
										.getColumnIndex("S_HF_2")) + "h." + f2
								+ "</p>";
					}
				}
				// The province's 12h hours are shown only for pharmacies whose own 12h flag is
				// "1".
				if (horarios.getString(horarios.getColumnIndex("H12_HI_1"))
						.length() > 0
						&& categ.getString(categ.getColumnIndex("12h")).equals(
								"1")) {
					date1 = parseDate(horarios.getString(horarios
							.getColumnIndex("H12_HI_1")));
					date2 = parseDate(horarios.getString(horarios
							.getColumnIndex("H12_HF_1")));
					String f1 = "";
					String f2 = "";
					if (date1.before(actual) && date2.after(actual)) {
						f1 = "<font color='#9bcaa5'>";
						f2 = "</font>";
					}
					hor += "<p><b>Farmacias 12h</b></p>";
					hor += "<p>"
							+ f1
							+ "Desde "
							+ horarios.getString(horarios
									.getColumnIndex("H12_HI_1")) + "h. hasta "
							+ horarios.getString(horarios
									.getColumnIndex("H12_HF_1")) + "h." + f2
							+ "</p>";
					if (horarios.getString(horarios.getColumnIndex("H12_HI_2"))
							.length() > 0) {
						date1 = parseDate(horarios.getString(horarios
								.getColumnIndex("H12_HI_2")));
						date2 = parseDate(horarios.getString(horarios
								.getColumnIndex("H12_HF_2")));
						if (date1.before(actual) && date2.after(actual)) {
							f1 = "<font color='#9bcaa5'>";
							f2 = "</font>";
						} else {
							f1 = "";
							f2 = "";
						}
						hor += "<p>"
								+ f1
								+ "Desde "
								+ horarios.getString(horarios
										.getColumnIndex("H12_HI_2"))
								+ "h. hasta "
								+ horarios.getString(horarios
										.getColumnIndex("H12_HF_2")) + "h."
								+ f2 + "</p>";
					}
				}

				if (categ.getString(categ.getColumnIndex("24h")).equals("1")) {
					hor += "<p>" + getResources().getString(R.string.abierta24)
							+ "</p>";
				}

				if (guardia.length() > 0) {
					hor += guardia;
				}

				tv4.setText(Html.fromHtml(hor), android.widget.TextView.BufferType.SPANNABLE);
			}

			// The first arrow is always shown. The directions arrow needs a non-empty lat, and the
			// call label and arrow need a non-empty tlf; the rows stay tappable either way.
			disclosure1.setImageResource(R.drawable.disclosure);
			if (categ.getString(categ.getColumnIndex("lat")).length() > 0) {
				disclosure2.setImageResource(R.drawable.disclosure);
			}
			if (categ.getString(categ.getColumnIndex("tlf")).length() > 0) {
				tv7.setText("Llamar "
						+ categ.getString(categ.getColumnIndex("tlf")));
				disclosure3.setImageResource(R.drawable.disclosure);
			}

			// Only the two cursors local to this method are closed here; categ stays open for the
			// click listeners until onDestroy.
			horarios.close();
			guardias.close();

		}
	}

	/**
	 * Info window content for map markers: title and snippet go into one layout inflated once for
	 * each adapter instance.
	 */
	class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * Inflated when the adapter is constructed, so an instance can only be created once the
		 * activity's layout inflater is available.
		 */
		private final View myContentsView = getLayoutInflater().inflate(R.layout.infowindow, null);

		@Override
		public View getInfoContents(Marker marker) {
			TextView tvTitle = ((TextView) myContentsView.findViewById(R.id.title));
			tvTitle.setText(marker.getTitle());
			TextView tvSnippet = ((TextView) myContentsView
					.findViewById(R.id.snippet));
			tvSnippet.setText(marker.getSnippet());
			// The same view is returned for every marker, with only its two texts replaced.
			return myContentsView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the map's default window frame and places getInfoContents
			// inside it.
			return null;
		}
	}

	/**
	 * Parses an HH:mm string. An empty or malformed value returns new Date(0) instead of throwing,
	 * so the schedule comparisons above still run; that slot simply will not match the current
	 * time.
	 */
	private Date parseDate(String date) {
		try {
			return inputParser.parse(date);
		} catch (ParseException e) {
			return new Date(0);
		}
	}
}
