package com.norvatia.farmaguardia;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide shared state; the default coordinates apply until something overwrites them.
 */
public class MySingleton {

    private static MySingleton instance;
    public String device_id;
    public String publi = "";
    public Double poslat = 40.4;
    public Double poslon = -3.6833;
    public String provincia = "";
    public int announ = 0;
    public String model;
    public boolean dbavailable = false;
    public String density;
    public String API;
    public List<String[]> estabs = new ArrayList<String[]>();

    // A private Constructor prevents any other
    // class from instantiating.
    private MySingleton() { }

    /**
     * Static 'instance' method
     *
     */
    public static void initInstance() {
        if (instance == null) {
            // Create the instance
            instance = new MySingleton();
        }
    }

    /**
     * Static 'instance' method
     *
     */
    public static MySingleton getInstance( ) {
        // Returns null until initInstance() has been called.
        return instance;
    }

    // Other methods protected by singleton-ness would be here.
    // The static method shown above is the only way to get
    // an instance.
    public void customSingletonMethod() {
    }
}
