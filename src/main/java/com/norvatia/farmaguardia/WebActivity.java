/*
 * Shows one of two pages in a WebView, chosen by the "id" extra. With an id, fillArray reads the
 * pharmacy's name, address and duty days from the database and renders them as an inline HTML page
 * that lists each future day with up to three time ranges. Without an id, it enables JavaScript
 * and loads a remote information page. The database is opened only when an id is present, and
 * onDestroy checks that same condition before closing the database and the cursor.
 */
package com.norvatia.farmaguardia;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.view.MenuItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.holoeverywhere.app.Activity;

public class WebActivity extends Activity {
    private final String mimeType = "text/html";
    private final String encoding = "utf-8";
    /**
     * -1 means no pharmacy was given; any value of 0 or more selects the database page.
     */
    private int id = -1;
    private Database db;
    private Cursor categ;
    private WebView wv;
    /**
     * Month names from resources, indexed by month number minus one.
     */
    private static String[] meses;
    /**
     * Pattern of the "dia" column, used by parseDate so that days can be compared with the current
     * time.
     */
    private static final String inputFormat = "yyyy/MM/dd";
    private SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visorweb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        if (intent.hasExtra("id")) {
            // The extra is read as a String and parsed in base 10, so a non-numeric value throws
            // here.
            id = Integer.parseInt(intent.getExtras().getString("id"), 10);
        }
        wv = (WebView) findViewById(R.id.webview);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.getSettings().setDefaultTextEncodingName(encoding);

        if (id >= 0) {
            db = new Database(this);
        }
        meses = getResources().getStringArray(R.array.meses);
        fillArray();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        if (id >= 0) {
            if ((categ!=null)&&(!categ.isClosed())) categ.close();
            db.close();
        }

        super.onDestroy();
    }

    private void fillArray() {
        if (id >= 0) {
            String content = "";
            String titulo = "";
            String direccion = "";

            // If the pharmacy row is missing, the title and address stay empty and the page is
            // still built.
            categ = db.getFarmacia(id);
            if(categ.getCount()>0){
                titulo = categ.getString(categ.getColumnIndex("nombre"));
                direccion = categ.getString(categ.getColumnIndex("direccion"));
            }
            categ.close();
            categ = db.getGuardias(id);
            content = "<p>Próximas guardias:</p>";
            String content2 = "";
            // The current instant; only duty days strictly after it are listed.
            Date fech = new Date();
            if (categ.getCount() > 0) {
                do {
                    // Splitting on "/" gives year, month and day, so a value ending in "/03/07" is
                    // shown as 7, then meses[2], then the year.
                    String[] fecha =categ.getString(categ.getColumnIndex("dia")).split("\\/");
                    Date fech2 = parseDate(categ.getString(categ.getColumnIndex("dia")));
                    // A day parses to its own midnight, so the current day already lies before
                    // fech and is left out; an unparseable value becomes the epoch and is skipped
                    // as well.
                    if(fech2.after(fech)){
                        content2 += "<p class='verde'>" + Integer.parseInt(fecha[2],10) + " " + meses[Integer.parseInt(fecha[1],10) - 1] + " " + fecha[0] + "</p>";

                        // Each of the three ranges is printed only when its start hour is
                        // non-empty, and its end hour is then printed as stored.
                        if (categ.getString(categ.getColumnIndex("h_inicio_1")).length() > 0) {
                            content2 += "<p>Desde: " + categ.getString(categ.getColumnIndex("h_inicio_1")) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
                            content2 += "Hasta: " + categ.getString(categ.getColumnIndex("h_fin_1")) + "</p>";
                        }
                        if (categ.getString(categ.getColumnIndex("h_inicio_2")).length() > 0) {
                            content2 += "<p>Desde: " + categ.getString(categ.getColumnIndex("h_inicio_2")) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
                            content2 += "Hasta: " + categ.getString(categ.getColumnIndex("h_fin_2")) + "</p>";
                        }
                        if (categ.getString(categ.getColumnIndex("h_inicio_3")).length() > 0) {
                            content2 += "<p>Desde: " + categ.getString(categ.getColumnIndex("h_inicio_3")) + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
                            content2 += "Hasta: " + categ.getString(categ.getColumnIndex("h_fin_3")) + "</p>";
                        }

                        content2 += "<hr />";
                    }

                } while (categ.moveToNext());

                // If every row lies in the past, the heading is dropped and only the no-duty
                // message is shown, the same as when there are no rows at all.
                if(content2.length()>0){
                    content += content2;
                } else {
                    content = "<p class='center'>"+getResources().getString(R.string.noguardias)+"</p>";
                }
            } else {
                content = "<p class='center'>"+getResources().getString(R.string.noguardias)+"</p>";
            }

            String html = "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html;";
            html += " charset=utf-8\">\n<meta name=\"viewport\" content=\"width=device-width, ";
            html += " user-scalable=no\" />\n<style type=\"text/css\"> \nbody {background-color:#e7e7e7; ";
            html += "color:#7e7e7e; margin:0; padding:0px; font-family: \"helvetica\"; font-size: 16px;}\n.verde{color:#9bcaa5}\nh2 ";
            html += " { margin-bottom:10px; margin-top:0;color:#9bcaa5; font-size:18px }\n.titulo{background-color:#fff;color:#7e7e7e;padding:10px 20px; margin:10px;}\na {  color:#9bcaa5; text-decoration:none; font-weight:bold;}\n.center {";
            html +=" text-align:center; }\n.clear { clear:both; }\n.content{ margin:10px; padding:10px 20px; background-color:#fff;color:#7e7e7e;}\n</style> \n</head><body><div class=\"titulo\">\n";

            html += "<h2>"+titulo+"</h2>";
            html += direccion;

            html +="</div><div class='content'>"+content+"</div></body></html>";

            // Loads the assembled string directly rather than a URL; the style block is embedded,
            // so the page references no other files.
            wv.loadDataWithBaseURL(null, html, mimeType, encoding, null);
        } else {
            // JavaScript is turned on only for the remote page, never for the generated one.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.loadUrl("https://duty-info.example/info_app/index.html");
        }
    }

    /**
     * A failed parse returns the epoch, a time before any current date, so callers need no
     * exception handling.
     */
    private Date parseDate(String date) {

        try {
            return inputParser.parse(date);
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
