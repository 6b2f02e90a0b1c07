// Stand-in for HoloEverywhere's EditText (the library can't be had here): the framework EditText with the constructor layout inflation uses.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {
    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
