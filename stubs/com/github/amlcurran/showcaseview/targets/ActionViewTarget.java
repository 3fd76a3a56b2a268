/* Stand-in for the modified ShowcaseView that the tutorials call, whose members no published
 * version has: an overlay with a title and text over the target, and a button that closes it. */
package com.github.amlcurran.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/**
 * a point of the screen named by its place: its centre, the centre of its lower half, its lower
 * bar, or the first row of a list
 */
public class ActionViewTarget implements Target {

    public enum Type { CENTER, LOWER_CENTER, LOWER_BAR, FIRST_SESSION }

    public final Activity activity;
    public final Type type;

    public ActionViewTarget(Activity activity, Type type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public Point getPoint() {
        View content = activity.getWindow().getDecorView();
        int w = content.getWidth();
        int h = content.getHeight();
        switch (type) {
            case LOWER_CENTER:
                return new Point(w / 2, h * 3 / 4);
            case LOWER_BAR:
                return new Point(w / 2, h - h / 12);
            case FIRST_SESSION:
                return new Point(w / 2, h / 6);
            default:
                return new Point(w / 2, h / 2);
        }
    }
}
