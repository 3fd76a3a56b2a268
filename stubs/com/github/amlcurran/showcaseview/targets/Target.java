/* Stand-in for the modified ShowcaseView that the tutorials call, whose members no published
 * version has: an overlay with a title and text over the target, and a button that closes it. */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {

    /** the centre of the target in window coordinates, null when there is none */
    Point getPoint();
}
