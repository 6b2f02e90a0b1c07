/*
 * Shows a promotional image for a fixed time and then closes itself. When a connection is
 * available, a background task waits two seconds, fetches JSON from the update service and reads
 * publi.img and publi.url. The image is then displayed, stored in MySingleton for offline use, and
 * made clickable to open the url. Offline, the last stored image is shown. On both paths the same
 * timer task finishes the activity 4.5 seconds after it is scheduled.
 */
package com.norvatia.farmaguardia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Announcement extends Activity {

	private String iurl=null, zurl=null, finalURL;
	private ImageView imageView;
	private Timer timer=new Timer();
	private TimerTask task;
	
	protected static ImageLoader imageLoader = ImageLoader.getInstance();
	private static DisplayImageOptions options;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement);
        				
		// The base address comes from the system property farmaguardia.service, with a default;
		// the density from MySingleton is appended as the screen parameter.
		String serviceURL = System.getProperty("farmaguardia.service", "http://pharmacy-service.example")+"/admin/index.php?r=api/update&appid=android";
		String parameters = "&appVersion=1.0&storedDbVersion=0&deviceBrand=android&manual=0&screen=";
		finalURL=serviceURL+parameters+MySingleton.getInstance().density;
		Log.d("=======",finalURL);

	    options = new DisplayImageOptions.Builder()
    	.cacheOnDisc()
    	.build();
	    
		imageView = (ImageView) findViewById(R.id.imageView);	    
	    
	    task = new TimerTask() {
	        // Cancelling the timer after finish stops its background thread.
	        public void run() { finish(); timer.cancel(); }
	    };

		refresh();
	}	
	
	private void refresh() {
		CheckConnectivity check = new CheckConnectivity();
		Boolean conn = check.checkNow(this);
		if (conn) (new GetDataTask()).execute();
		else {
			if (MySingleton.getInstance().publi.length()>0) {
				imageLoader.displayImage(MySingleton.getInstance().publi,
						imageView, options);
			}				
			// On the offline path closing is scheduled here; the online path schedules it in
			// onPostExecute.
			timer.schedule(task,4500);
		}
		
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}			
			
			try {
				String line;
	            BufferedReader r = new BufferedReader(new InputStreamReader(Utils.getJSONData(finalURL)));
	            StringBuilder total = new StringBuilder();
	            
	            while ((line = r.readLine()) != null) {
	                total.append(line).append('\n');
	            }
	            r.close();
		        JSONTokener tokener = new JSONTokener(total.toString());
		        JSONObject jsonOrder = new JSONObject(tokener);
		        // If img parses but url is missing, iurl is set while zurl stays null, so the
		        // image shows with no click action; any failure is only logged.
		        JSONObject pub = jsonOrder.getJSONObject("publi");
		        iurl = pub.getString("img");
		        zurl = pub.getString("url");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (iurl!=null) {
				
				// Stored so that a later offline run can show the same image.
				MySingleton.getInstance().publi=iurl;
				
				imageLoader.displayImage(iurl, imageView, options);
				if (zurl!=null) {
					if (!zurl.contentEquals("")) {
						imageView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (zurl!=null)
									if (!zurl.contentEquals("")) {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(zurl));
										startActivity(i);
									}
							}
						});
					}
				}
            }
			// Runs even when iurl stayed null, so a failed fetch still closes the screen.
			timer.schedule(task,4500);
       }
	}
	
}
