/*
 * Gives fixed integer ids to attribute names such as alpha, the font settings and the layout
 * anchor and inset options, one public constant each. The values are compile-time constants, so
 * Java inlines them into any code that reads them, and they stay unchanged unless this file
 * changes.
 */
package app.res;

/**
 * Declared final so it cannot be subclassed; it only holds constants.
 */
public final class AttrIds
{
    public static final int alpha = 2130968620;

    public static final int coordinatorLayoutStyle = 2130968679;

    public static final int font = 2130968714;

    public static final int fontProviderAuthority = 2130968716;

    public static final int fontProviderCerts = 2130968717;

    public static final int fontProviderFetchStrategy = 2130968718;

    public static final int fontProviderFetchTimeout = 2130968719;

    public static final int fontProviderPackage = 2130968720;

    public static final int fontProviderQuery = 2130968721;

    public static final int fontStyle = 2130968723;

    public static final int fontVariationSettings = 2130968724;

    public static final int fontWeight = 2130968725;

    public static final int keylines = 2130968744;

    public static final int layout_anchor = 2130968747;

    public static final int layout_anchorGravity = 2130968748;

    public static final int layout_behavior = 2130968749;

    public static final int layout_dodgeInsetEdges = 2130968750;

    public static final int layout_insetEdge = 2130968751;

    public static final int layout_keyline = 2130968752;

    public static final int statusBarBackground = 2130968821;

    public static final int ttcIndex = 2130968883;

}
