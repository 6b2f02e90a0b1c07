// Stand-in for HoloEverywhere's Activity (the library can't be had here): a SherlockFragmentActivity whose layout inflater service is a holo LayoutInflater.
package org.holoeverywhere.app;

import android.content.Context;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.holoeverywhere.LayoutInflater;

public class Activity extends SherlockFragmentActivity {
    private LayoutInflater inflater;

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = new LayoutInflater((android.view.LayoutInflater) super.getSystemService(name), this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }
}
