/* Stand-in for the modified ShowcaseView that the tutorials call, whose members no published
 * version has: an overlay with a title and text over the target, and a button that closes it. */
package com.github.amlcurran.showcaseview;

public interface OnShowcaseEventListener {

    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}
