/* Stand-in for the floating action button library at the version whose API the code calls
 * (0.0.6, which no registry here serves): a round button that floats above the content. */
package com.shamanland.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** a shadow lifts the button above the map */
    public void setShadow(boolean shadow) {
        setElevation(shadow ? 6 * getResources().getDisplayMetrics().density : 0);
    }
}
