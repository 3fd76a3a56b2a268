package app.map;

import de.obretra.bikecomputer.R;

/**
 * The styleables that custom views read, under the names their classes carry.
 */
public final class AttributeIds {

    public static final int[] CustomFontTextView = R.styleable.CustomFontTextView;

    public static final int[] IconPreferenceScreen = R.styleable.IconPreferenceScreen;
}
