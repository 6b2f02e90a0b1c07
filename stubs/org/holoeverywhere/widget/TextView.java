// Stand-in for HoloEverywhere's TextView (the library can't be had here): the framework TextView with the constructor layout inflation uses.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
