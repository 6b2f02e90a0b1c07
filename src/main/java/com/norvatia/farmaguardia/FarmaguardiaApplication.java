package com.norvatia.farmaguardia;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Process-wide set-up that every activity relies on: the shared state, the screen density sent to
 * the update service and the image loader.
 */
public class FarmaguardiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so getInstance() elsewhere always finds the
        // instance.
        MySingleton.initInstance();
        // Stored as text, e.g. "2.0" on a screen of density 2.
        MySingleton.getInstance().density = String.valueOf(getResources().getDisplayMetrics().density);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
