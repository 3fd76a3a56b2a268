/*
 * Gives fixed integer ids to style names for compat notification text, notification action views
 * and the coordinator layout widget.
 */
package app.res;

/**
 * As with the attribute ids, each value is a compile-time constant and is inlined where used.
 */
public final class StyleIds
{

    public static final int TextAppearance_Compat_Notification = 2131755260;

    public static final int TextAppearance_Compat_Notification_Info = 2131755261;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131755263;

    public static final int TextAppearance_Compat_Notification_Time = 2131755266;

    public static final int TextAppearance_Compat_Notification_Title = 2131755268;

    public static final int Widget_Compat_NotificationActionContainer = 2131755382;

    public static final int Widget_Compat_NotificationActionText = 2131755383;

    public static final int Widget_Support_CoordinatorLayout = 2131755384;
}
