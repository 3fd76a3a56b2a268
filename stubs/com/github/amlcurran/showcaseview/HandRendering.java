/* Stand-in for the modified ShowcaseView that the tutorials call, whose members no published
 * version has: an overlay with a title and text over the target, and a button that closes it. */
package com.github.amlcurran.showcaseview;

/**
 * whether a hand is drawn over the target, and where it points
 */
public class HandRendering {

    public enum Position { LEFT, CENTER, RIGHT }

    public final boolean show;
    public final Position pos;

    public HandRendering(boolean show, Position pos) {
        this.show = show;
        this.pos = pos;
    }
}
