package com.norvatia.farmaguardia;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    /**
     * Opens the address and returns the body of its answer; the caller reads and closes it.
     */
    public static InputStream getJSONData(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // An error status makes getInputStream throw, so only successful answers return a body.
        return connection.getInputStream();
    }
}
