/*
 * Runs Announcement against a local UpdateServer whose address goes in the farmaguardia.service
 * system property. Online, it shows the picture, stores its address in MySingleton.publi and opens
 * the linked page on a tap. It closes itself whether the update call succeeds or fails, and
 * offline it still shows a picture.
 */
package com.norvatia.farmaguardia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import updateservice.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest extends Fixtures {

    /**
     * Polls for up to 20 seconds, idling the main looper between tries so callbacks posted by
     * background work run; a timeout fails the assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void showsTheAdWithItsLinkClosesItselfEvenWhenTheCallFailsAndOfflineShowsTheLastOne() throws Exception {
        UpdateServer server = UpdateServer.start();
        System.setProperty("farmaguardia.service", server.baseUrl());
        try {
            Announcement ad = Robolectric.buildActivity(Announcement.class).setup().get();
            ImageView image = (ImageView) ad.findViewById(R.id.imageView);
            // The picture loads asynchronously, hence the wait.
            await(() -> image.getDrawable() != null);
            assertEquals(server.baseUrl() + "/publi.png", MySingleton.getInstance().publi);

            image.performClick();
            Intent link = shadowOf(ad).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(server.baseUrl() + "/publi.html", link.getDataString());
            await(ad::isFinishing);

            // online, but the update call fails: it still closes itself
            System.setProperty("farmaguardia.service", server.baseUrl() + "/none");
            Announcement failed = Robolectric.buildActivity(Announcement.class).setup().get();
            await(failed::isFinishing);
        } finally {
            // Done in finally so the server stops and the property is cleared even when an
            // assertion fails.
            server.stop();
            System.clearProperty("farmaguardia.service");
        }

        // A null active network makes CheckConnectivity.checkNow answer false. publi was set
        // earlier in this same method, and Fixtures resets it only before each test, so the last
        // picture's address is still there.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Announcement offline = Robolectric.buildActivity(Announcement.class).setup().get();
        ImageView image = (ImageView) offline.findViewById(R.id.imageView);
        await(() -> image.getDrawable() != null);
        await(offline::isFinishing);
    }
}
