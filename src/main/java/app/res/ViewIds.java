/*
 * Holds int identifiers for views and view tags as public static final fields; the class has no
 * methods and nothing changes after class initialization. Most values come from field
 * initializers, while three are assigned in the static block at the end.
 */
package app.res;

/**
 * Resource IDs of views and view tags.
 */
public final class ViewIds {
    /**
     * Values rise in the lexical order of the names, not the numeric suffix:
     * accessibility_custom_action_1 is 2131296271, _10 through _19 follow at 2131296272 to
     * 2131296281, and _2 comes only after them at 2131296282.
     */
    public static final int accessibility_action_clickable_span = 2131296269;
    public static final int accessibility_custom_action_0 = 2131296270;
    public static final int accessibility_custom_action_1 = 2131296271;
    public static final int accessibility_custom_action_10 = 2131296272;
    public static final int accessibility_custom_action_11 = 2131296273;
    public static final int accessibility_custom_action_12 = 2131296274;
    public static final int accessibility_custom_action_13 = 2131296275;
    public static final int accessibility_custom_action_14 = 2131296276;
    public static final int accessibility_custom_action_15 = 2131296277;
    public static final int accessibility_custom_action_16 = 2131296278;
    public static final int accessibility_custom_action_17 = 2131296279;
    public static final int accessibility_custom_action_18 = 2131296280;
    public static final int accessibility_custom_action_19 = 2131296281;
    public static final int accessibility_custom_action_2 = 2131296282;
    public static final int accessibility_custom_action_20 = 2131296283;
    public static final int accessibility_custom_action_21 = 2131296284;
    public static final int accessibility_custom_action_22 = 2131296285;
    public static final int accessibility_custom_action_23 = 2131296286;
    public static final int accessibility_custom_action_24 = 2131296287;
    public static final int accessibility_custom_action_25 = 2131296288;
    public static final int accessibility_custom_action_26 = 2131296289;
    public static final int accessibility_custom_action_27 = 2131296290;
    public static final int accessibility_custom_action_28 = 2131296291;
    public static final int accessibility_custom_action_29 = 2131296292;
    public static final int accessibility_custom_action_3 = 2131296293;
    public static final int accessibility_custom_action_30 = 2131296294;
    public static final int accessibility_custom_action_31 = 2131296295;
    public static final int accessibility_custom_action_4 = 2131296296;
    public static final int accessibility_custom_action_5 = 2131296297;
    public static final int accessibility_custom_action_6 = 2131296298;
    public static final int accessibility_custom_action_7 = 2131296299;
    public static final int accessibility_custom_action_8 = 2131296300;
    public static final int accessibility_custom_action_9 = 2131296301;
    /**
     * Neighbouring names need not have neighbouring values: action_container is 2131296310 while
     * action_divider is 2131296312, so one id must not be derived from another by adding an
     * offset.
     */
    public static final int action_container = 2131296310;
    public static final int action_divider = 2131296312;
    public static final int action_image = 2131296313;
    public static final int action_text = 2131296319;
    public static final int actions = 2131296321;
    public static final int async = 2131296337;
    public static final int blocking = 2131296351;
    public static final int chronometer = 2131296374;
    public static final int dialog_button = 2131296390;
    public static final int forever = 2131296426;
    /**
     * Declared without an initializer; as a blank final it must be assigned exactly once in the
     * static block below, or the class will not compile.
     */
    public static final int fragment_container_view_tag;
    public static final int icon = 2131296439;
    public static final int icon_group = 2131296440;
    public static final int info = 2131296446;
    public static final int italic = 2131296448;
    public static final int line1 = 2131296461;
    public static final int line3 = 2131296462;
    public static final int normal = 2131296506;
    public static final int notification_background = 2131296508;
    public static final int notification_main_column = 2131296509;
    public static final int notification_main_column_container = 2131296510;
    public static final int right_icon = 2131296554;
    public static final int right_side = 2131296555;
    /**
     * Also a blank final, set in the static block together with the other two such fields.
     */
    public static final int special_effects_controller_view_tag;
    public static final int tag_accessibility_actions = 2131296638;
    public static final int tag_accessibility_clickable_spans = 2131296639;
    public static final int tag_accessibility_heading = 2131296640;
    public static final int tag_accessibility_pane_title = 2131296641;
    public static final int tag_screen_reader_focusable = 2131296645;
    public static final int tag_transition_group = 2131296647;
    public static final int tag_unhandled_key_event_manager = 2131296648;
    public static final int tag_unhandled_key_listeners = 2131296649;
    public static final int text = 2131296651;
    public static final int text2 = 2131296652;
    public static final int time = 2131296657;
    public static final int title = 2131296661;
    public static final int view_tree_lifecycle_owner = 2131296682;
    public static final int view_tree_saved_state_registry_owner = 2131296683;
    public static final int view_tree_view_model_store_owner = 2131296684;
    /**
     * The last blank final; it is assigned after every field with an initializer has been set.
     */
    public static final int visible_removing_fragment_view_tag;

    static {
        // Fields set here are not constant expressions, so unlike the ones above they are read at
        // run time rather than inlined into callers, and they cannot serve as case labels in a
        // switch.
        fragment_container_view_tag = 2131296427;
        special_effects_controller_view_tag = 2131296617;
        visible_removing_fragment_view_tag = 2131296685;
    }
}
