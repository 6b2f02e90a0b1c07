// Stand-in for HoloEverywhere's ListView (the library can't be had here): the framework ListView with the constructor layout inflation uses.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ListView extends android.widget.ListView {
    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
