/*
 * A Preference row that shows a drawable in the icon view of a custom layout and pads the row
 * horizontally. The constructor reads the icon from XML attributes and the padding from dimension
 * resources, and doubles the left padding on large screens. onBindView applies both each time the
 * row is bound, and setIcon triggers a rebind through notifyChanged only when the drawable
 * changes.
 */
package de.obretra.bikecomputer.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.obretra.bikecomputer.R;

import app.map.AttributeIds;

/**
 * A special preference which alows adding an icon view
 * 
 *
 */
public class IconPreferenceScreen extends Preference {

	public Drawable icon;
	public int paddingLeft;
	public int paddingRight;

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		// XML inflation uses this constructor, which passes 0 as defStyle.
		this(context, attrs, 0);
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// The layout must contain a view with the id icon, or onBindView skips setting the image.
		setLayoutResource(R.layout.preference_icon);

		// load icon from xml

		final TypedArray a = context.obtainStyledAttributes(attrs,
				AttributeIds.IconPreferenceScreen, defStyle, 0);

		// Index 0 of the styleable array; this is null when the attribute is absent, and
		// onBindView then leaves the image view unchanged.
		icon = a.getDrawable(0);
		a.recycle();

		// set padding
		paddingLeft = context.getResources().getDimensionPixelSize(
				R.dimen.prefs_padding_left);
		paddingRight = context.getResources().getDimensionPixelSize(
				R.dimen.prefs_padding_right);

		// adjust padding on large screen
		final boolean largeLayout = (getContext().getResources()
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		// The masked size class is compared numerically, so both large and xlarge screens qualify.
		if (largeLayout) {
			// Only the left padding is doubled; the right padding stays at its resource value.
			paddingLeft = paddingLeft * 2;

		}

	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		final ImageView imageView = (ImageView) view.findViewById(R.id.icon);

		if (imageView != null && icon != null) {
			imageView.setImageDrawable(icon);
		}

		// set the padding to pull things in.
		try {
			// Top and bottom padding are set to 0, which replaces any vertical padding from the
			// layout.
			view.setPadding(paddingLeft, 0, paddingRight, 0);

		} catch (Exception e) {
			Log.e("IconPreferenceScreen", "error setting padding");
		}
	}

	/**
	 * setter
	 */
	@Override
	public void setIcon(Drawable icon) {
		// Passing the drawable that is already set does nothing, so the preference doesn't rebind
		// needlessly.
		if ((icon == null && this.icon != null)
				|| (icon != null && !icon.equals(this.icon))) {

			this.icon = icon;
			notifyChanged();
		}
	}

	/**
	 * getter
	 * 
	 * @return the Icon
	 */
	@Override
	public Drawable getIcon() {
		return icon;
	}

}
