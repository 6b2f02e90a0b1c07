package com.norvatia.farmaguardia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import updateservice.UpdateServer;

/**
 * Starts the app in Robolectric as the launcher does, with the update service stand-in on this
 * machine, and saves a picture of the screen shown. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        UpdateServer server = UpdateServer.start();
        // Set before the activity is built, so it is in place from the app's first step.
        System.setProperty("farmaguardia.service", server.baseUrl());
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        FarmaguardiaActivity main = Robolectric.buildActivity(FarmaguardiaActivity.class, launch).setup().get();

        // the announcement the app starts, shown until it closes itself
        Announcement ad = Robolectric.buildActivity(Announcement.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The sleep gives the server's thread real time to answer, and idling runs what the
        // announcement posted. There is no time limit, so this loop never returns if the
        // announcement never finishes.
        while (!ad.isFinishing()) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        server.stop();
        // Runs what the announcement's close left queued, so the main screen is current before it
        // is drawn.
        ShadowLooper.idleMainLooper();

        View screen = main.getWindow().getDecorView();
        // The decor view must be laid out by now, since a zero width or height makes createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Relative to the working directory of the run.
        File png = new File("target/farmaguardia.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of the app: " + png);
    }
}
