/*
 * Measures and places its children as equal tiles in three columns, row by row in child order. A
 * touch held for the long-press timeout marks the tile under it as dragged. From then on the group
 * intercepts the touch, and lifting over another tile moves the dragged child to that index after
 * the listener hears both indices. unloadViews() and loadViews() take all children out and put
 * them back in the same order.
 */
package de.obretra.bikecomputer.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import grid.RearrangeListener;

/**
 * lays its children out in a grid of equal tiles; a tile pressed long can be dragged onto
 * another place, the listener is told before the tiles move
 */
public class DraggableGridView extends ViewGroup {

	public static final int COLUMNS = 3;

	public RearrangeListener listener;
	/**
	 * holds the children between unloadViews() and loadViews(), in their grid order.
	 */
	public final List<View> unloaded = new ArrayList<View>();
	/**
	 * index of the tile being dragged, -1 while no drag runs.
	 */
	public int dragged = -1;
	public float downX, downY;

	public final Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			// runs after the long-press timeout that ACTION_DOWN scheduled; a press off any tile
			// yields -1 and starts no drag.
			dragged = indexAt(downX, downY);
		}
	};

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRearrangeListener(RearrangeListener listener) {
		this.listener = listener;
	}

	/** puts the tiles back that {@link #unloadViews()} took away */
	public void loadViews() {
		for (View v : unloaded) {
			addView(v);
		}
		unloaded.clear();
	}

	/** takes the tiles out while the screen is not shown, so that their updates draw nothing */
	public void unloadViews() {
		for (int i = 0; i < getChildCount(); i++) {
			unloaded.add(getChildAt(i));
		}
		removeAllViews();
	}

	public int rows() {
		// rounds the tile count up to whole rows and never returns 0, so nothing divides by zero
		// rows: 7 tiles give (7+2)/3 = 3 rows, no tiles give 1.
		return Math.max(1, (getChildCount() + COLUMNS - 1) / COLUMNS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		final int tileWidth = width / COLUMNS;
		// with no height limit each tile is half as high as it is wide: a width of 900 gives tiles
		// of 300 by 150, and 5 tiles on 2 rows give a height of 300.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = tileWidth / 2 * rows();
		}
		final int tileHeight = height / rows();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int tileWidth = (r - l) / COLUMNS;
		final int tileHeight = (b - t) / rows();
		for (int i = 0; i < getChildCount(); i++) {
			final int x = (i % COLUMNS) * tileWidth;
			final int y = (i / COLUMNS) * tileHeight;
			getChildAt(i).layout(x, y, x + tileWidth, y + tileHeight);
		}
	}

	public int indexAt(float x, float y) {
		if (getWidth() == 0 || getHeight() == 0) {
			return -1;
		}
		// the reverse of onLayout: x 450 and y 200 in a 900 by 300 grid of 2 rows hit column 1,
		// row 1, index 4.
		final int column = (int) (x / (getWidth() / COLUMNS));
		final int row = (int) (y / (getHeight() / rows()));
		final int index = row * COLUMNS + column;
		return column < COLUMNS && index >= 0 && index < getChildCount() ? index : -1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// once a drag has started, the children stop receiving the touch.
		return dragged != -1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(startDrag);
			if (dragged != -1) {
				final int target = indexAt(event.getX(), event.getY());
				// removing first shifts the later children down, so the view ends up exactly at
				// target: dragging 0 onto 4 makes it the fifth tile.
				if (target != -1 && target != dragged) {
					if (listener != null) {
						listener.onRearrange(dragged, target);
					}
					final View v = getChildAt(dragged);
					removeViewAt(dragged);
					addView(v, target);
				}
				dragged = -1;
				// the release that ends a drag is consumed here and never reaches the children.
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(startDrag);
			dragged = -1;
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
