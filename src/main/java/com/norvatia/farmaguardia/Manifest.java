/*
 * Declares the app's custom maps-receive permission name as a string constant.
 */
package com.norvatia.farmaguardia;

public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE =
            "com.norvatia.farmaguardia.permission.MAPS_RECEIVE";

    }

}
