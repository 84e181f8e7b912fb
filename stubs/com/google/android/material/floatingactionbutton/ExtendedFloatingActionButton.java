// Stand-in for Material's ExtendedFloatingActionButton (not served): a framework Button with its
// icon and text.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ExtendedFloatingActionButton extends Button {

    public ExtendedFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The button keeps its icon and its text, as it is drawn from the start.
    public void extend() {
    }
}
