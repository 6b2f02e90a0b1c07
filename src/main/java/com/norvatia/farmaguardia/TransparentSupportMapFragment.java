/*
 * SupportMapFragment under another name; it adds and overrides nothing.
 */
package com.norvatia.farmaguardia;

import com.google.android.gms.maps.SupportMapFragment;

public class TransparentSupportMapFragment extends SupportMapFragment {
}
