/* Stand-in for the modified ShowcaseView that the tutorials call, whose members no published
 * version has: an overlay with a title and text over the target, and a button that closes it. */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends FrameLayout {

    static final String PREFS = "showcase_internal";

    final Activity activity;
    final TextView titleView;
    final TextView textView;
    final Button closeButton;
    final ImageView handView;
    final ImageView marker;
    Target target;
    long shotId = -1;
    OnShowcaseEventListener listener;

    ShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        // Shades the whole screen and marks the target with a square view, where the published
        // ShowcaseView draws a cut-out showcase around the target.
        setBackgroundColor(0xCC000000);
        setClickable(true);
        marker = new ImageView(activity);
        marker.setBackgroundColor(0x8803C2FC);
        addView(marker, new LayoutParams(1, 1));
        handView = new ImageView(activity);
        handView.setVisibility(GONE);
        addView(handView, new LayoutParams(1, 1));
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(32, 32, 32, 32);
        titleView = new TextView(activity);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        closeButton = new Button(activity);
        closeButton.setText(android.R.string.ok);
        closeButton.setOnClickListener(v -> hide());
        box.addView(titleView);
        box.addView(textView);
        box.addView(closeButton);
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public ImageView getHandView() {
        return handView;
    }

    boolean hasShot() {
        return shotId != -1 && prefs().getBoolean("hasShot" + shotId, false);
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void show() {
        if (hasShot()) {
            // shown before: it counts as closed at once
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onShowcaseViewHide(this);
                    listener.onShowcaseViewDidHide(this);
                }
            });
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        post(this::placeMarker);
        if (listener != null) {
            listener.onShowcaseViewShow(this);
        }
    }

    void placeMarker() {
        Point p = target == null ? null : target.getPoint();
        if (p == null) {
            return;
        }
        int size = 96;
        LayoutParams lp = new LayoutParams(size, size);
        lp.leftMargin = p.x - size / 2;
        lp.topMargin = p.y - size / 2;
        marker.setLayoutParams(lp);
        handView.setLayoutParams(new LayoutParams(lp));
    }

    /**
     * Removes the overlay at once and calls onShowcaseViewHide and onShowcaseViewDidHide back to
     * back. The published ShowcaseView fades out first and reports DidHide only after the fade.
     */
    public void hide() {
        if (shotId != -1) {
            prefs().edit().putBoolean("hasShot" + shotId, true).apply();
        }
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (listener != null) {
            listener.onShowcaseViewHide(this);
            listener.onShowcaseViewDidHide(this);
        }
    }

    public static class Builder {

        final ShowcaseView view;

        public Builder(Activity activity, HandRendering handRendering) {
            view = new ShowcaseView(activity);
            if (handRendering != null && handRendering.show) {
                view.handView.setBackgroundColor(Color.WHITE);
                view.handView.setVisibility(VISIBLE);
            }
        }

        public Builder setTarget(Target target) {
            view.target = target;
            return this;
        }

        public Builder setContentTitle(int resId) {
            view.titleView.setText(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            view.textView.setText(resId);
            return this;
        }

        public Builder singleShot(long id) {
            view.shotId = id;
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
            view.listener = listener;
            return this;
        }

        /** a small cling puts the text box at the top, out of the way of the bar below */
        public Builder setSmallCling(boolean small) {
            if (small) {
                ((LayoutParams) view.getChildAt(2).getLayoutParams()).gravity = Gravity.TOP;
            }
            return this;
        }

        /** -1 keeps the default shade */
        public Builder setBackGround(int color) {
            if (color != -1) {
                view.setBackgroundColor(color);
            }
            return this;
        }

        public ShowcaseView build() {
            view.show();
            return view;
        }
    }
}
