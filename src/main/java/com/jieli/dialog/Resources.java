/*
 * Holds integer ids, split into two static nested holders: Id for views and Layout for layouts.
 * Callers reach them by name, for example Resources.Id.tv_title. Most fields have a constant
 * initializer, so javac copies their values into the classes that read them. A few fields are
 * blank finals set in static initializers, so their values are read from this class at run time,
 * once the holding nested class has been initialized. No field can change after that, and the
 * JVM's class initialization is the only ordering involved.
 */
package com.jieli.dialog;

/**
 * Layout and view resource ids.
 */
public final class Resources {

    /**
     * The public no-argument constructor builds an object with no fields of its own. All ids live
     * in the static nested classes, so callers never need an instance to read them.
     */
    public Resources() {
    }

    /**
     * Static nested holder for view ids. Its fields are public, static and final, so they cannot
     * be reassigned once Id is initialized and all callers share them. Being final, the class
     * cannot be subclassed to add or hide ids.
     */
    public final static class Id {
        /**
         * These eleven fields have no initializer, which makes them blank finals. Java requires
         * each to be assigned exactly once in the static block below, so deleting or repeating one
         * of those assignments fails to compile. Since they are not constant expressions, they
         * cannot be case labels in a switch statement; code that dispatches on them has to compare
         * with if-else.
         */
        public static final int progressBar;
        public static final int dialog_content_container;
        public static final int tv_title;
        public static final int tv_content;
        public static final int line_id;
        public static final int dialog_notify_ll;
        public static final int tv_right;
        public static final int divider_id;
        public static final int tv_left;
        public static final int ll_dialog_container;
        public static final int content_parent;

        /**
         * From here on each field has a constant initializer, so javac copies its value into every
         * class that reads it. After one of these numbers changes, the classes that use it must be
         * recompiled, or they keep the old value.
         */
        public static final int listMode = 0x7f0a0014;
        public static final int up = 0x7f0a0013;

        public static final int action_bar_spinner = 0x7f0a0005;


        public static final int spacer = 0x7f0a0050;
        public static final int image = 0x7f0a004b;
        public static final int end_padder = 0x7f0a00d0;
        public static final int load_more_loading_view = 0x7f0a00d3;
        public static final int loading_progress = 0x7f0a00d4;
        public static final int loading_text = 0x7f0a00d5;
        public static final int load_more_load_fail_view = 0x7f0a00d6;
        public static final int tv_prompt = 0x7f0a00d7;

        public static final int load_more_load_end_view = 0x7f0a00d8;
        /**
         * Callers match field names exactly, mixed case and underscores included. Renaming a field
         * breaks every reference to it at compile time.
         */
        public static final int BaseQuickAdapter_databinding_support = 0x7f0a0000;
        public static final int BaseQuickAdapter_dragging_support = 0x7f0a0001;
        public static final int BaseQuickAdapter_swiping_support = 0x7f0a0002;
        public static final int BaseQuickAdapter_viewholder_support = 0x7f0a0003;

        /**
         * Source order does not follow numeric value. action0 is 0x7f0a00c1 while the next field,
         * action_bar, is 0x7f0a0068, so checking whether a number is already taken means searching
         * the whole class.
         */
        public static final int action0 = 0x7f0a00c1;
        public static final int action_bar = 0x7f0a0068;
        public static final int action_bar_activity_content = 0x7f0a0004;
        public static final int action_bar_container = 0x7f0a0067;
        public static final int action_bar_root = 0x7f0a0063;
        public static final int action_bar_subtitle = 0x7f0a0047;
        public static final int action_bar_title = 0x7f0a0046;
        public static final int action_container = 0x7f0a00be;
        public static final int action_context_bar = 0x7f0a0069;
        public static final int action_divider = 0x7f0a00c5;
        public static final int action_image = 0x7f0a00bf;
        public static final int action_menu_divider = 0x7f0a0006;
        public static final int action_menu_presenter = 0x7f0a0007;
        public static final int action_mode_bar = 0x7f0a0065;
        public static final int action_mode_bar_stub = 0x7f0a0064;
        public static final int action_mode_close_button = 0x7f0a0048;
        public static final int action_text = 0x7f0a00c0;
        public static final int actions = 0x7f0a00ce;
        public static final int activity_chooser_view_content = 0x7f0a0049;
        public static final int add = 0x7f0a001e;
        public static final int alertTitle = 0x7f0a005c;
        public static final int always = 0x7f0a0041;
        public static final int beginning = 0x7f0a0039;
        public static final int bottom = 0x7f0a0026;
        public static final int buttonPanel = 0x7f0a004f;
        public static final int cancel_action = 0x7f0a00c2;
        public static final int checkbox = 0x7f0a005f;
        public static final int chronometer = 0x7f0a00ca;
        public static final int collapseActionView = 0x7f0a0042;
        public static final int contentPanel = 0x7f0a0052;
        public static final int custom = 0x7f0a0059;
        public static final int customPanel = 0x7f0a0058;
        public static final int decor_content_parent = 0x7f0a0066;
        public static final int default_activity_button = 0x7f0a004c;
        public static final int disableHome = 0x7f0a0017;
        public static final int edit_query = 0x7f0a006a;
        public static final int end = 0x7f0a002c;
        public static final int expand_activities_button = 0x7f0a004a;
        public static final int expanded_menu = 0x7f0a005e;
        public static final int home = 0x7f0a0008;
        public static final int homeAsUp = 0x7f0a0018;
        public static final int icon = 0x7f0a004e;
        public static final int icon_group = 0x7f0a00cf;
        public static final int ifRoom = 0x7f0a0043;
        public static final int info = 0x7f0a00cb;
        public static final int line1 = 0x7f0a000a;
        public static final int line3 = 0x7f0a000b;
        public static final int list_item = 0x7f0a004d;
        public static final int media_actions = 0x7f0a00c4;
        public static final int middle = 0x7f0a003a;
        public static final int multiply = 0x7f0a001f;
        public static final int never = 0x7f0a0044;
        public static final int none = 0x7f0a0019;
        public static final int normal = 0x7f0a0015;
        public static final int notification_background = 0x7f0a00cc;
        public static final int notification_main_column = 0x7f0a00c7;
        public static final int notification_main_column_container = 0x7f0a00c6;
        public static final int parentPanel = 0x7f0a0051;
        public static final int progress_circular = 0x7f0a000c;
        public static final int progress_horizontal = 0x7f0a000d;
        public static final int radio = 0x7f0a0061;
        public static final int right_icon = 0x7f0a00cd;
        public static final int right_side = 0x7f0a00c8;
        public static final int screen = 0x7f0a0020;
        public static final int scrollIndicatorDown = 0x7f0a0057;
        public static final int scrollIndicatorUp = 0x7f0a0053;
        public static final int scrollView = 0x7f0a0054;
        public static final int search_badge = 0x7f0a006c;
        public static final int search_bar = 0x7f0a006b;
        public static final int search_button = 0x7f0a006d;
        public static final int search_close_btn = 0x7f0a0072;
        public static final int search_edit_frame = 0x7f0a006e;
        public static final int search_go_btn = 0x7f0a0074;
        public static final int search_mag_icon = 0x7f0a006f;
        public static final int search_plate = 0x7f0a0070;
        public static final int search_src_text = 0x7f0a0071;
        public static final int search_voice_btn = 0x7f0a0075;
        public static final int select_dialog_listview = 0x7f0a0076;
        public static final int shortcut = 0x7f0a0060;
        public static final int showCustom = 0x7f0a001a;
        public static final int showHome = 0x7f0a001b;
        public static final int showTitle = 0x7f0a001c;
        public static final int split_action_bar = 0x7f0a000e;
        public static final int src_atop = 0x7f0a0021;
        public static final int src_in = 0x7f0a0022;
        public static final int src_over = 0x7f0a0023;
        public static final int status_bar_latest_event_content = 0x7f0a00c3;
        public static final int submenuarrow = 0x7f0a0062;
        public static final int submit_area = 0x7f0a0073;
        public static final int tabMode = 0x7f0a0016;
        public static final int text = 0x7f0a0010;
        public static final int text2 = 0x7f0a0011;
        public static final int textSpacerNoButtons = 0x7f0a0056;
        public static final int textSpacerNoTitle = 0x7f0a0055;
        public static final int time = 0x7f0a00c9;
        public static final int title = 0x7f0a0012;
        public static final int titleDividerNoCustom = 0x7f0a005d;
        public static final int title_template = 0x7f0a005b;
        public static final int top = 0x7f0a0033;
        public static final int topPanel = 0x7f0a005a;
        public static final int useLogo = 0x7f0a001d;
        public static final int withText = 0x7f0a0045;
        public static final int wrap_content = 0x7f0a0025;

        // Assigned at class initialization, so these are not compile-time constants.
        static {
            // This block runs once, when Id is first initialized, for instance on the first read
            // of one of its blank finals from another class. Such a read waits for the block to
            // finish, so it sees progressBar as 0x7f0a008e rather than the default 0.
            progressBar = 0x7f0a008e;
            dialog_content_container = 0x7f0a0090;
            tv_title = 0x7f0a008c;
            tv_content = 0x7f0a008f;
            line_id = 0x7f0a0091;
            dialog_notify_ll = 0x7f0a0092;
            tv_right = 0x7f0a0095;
            divider_id = 0x7f0a0094;
            tv_left = 0x7f0a0093;
            ll_dialog_container = 0x7f0a008b;
            content_parent = 0x7f0a008d;
        }
    }

    /**
     * Static nested holder for layout ids, read as Resources.Layout.name. The JVM initializes it
     * independently of Id, so reading a layout id does not run Id's static block, and the reverse
     * holds too.
     */
    public final static class Layout {

        public static final int abc_action_bar_up_container = 0x7f030001;

        public static final int abc_activity_chooser_view_list_item = 0x7f030007;


        public static final int abc_activity_chooser_view = 0x7f030006;
        /**
         * dialog_container is the only blank final in Layout, so it is the one layout id here that
         * javac does not inline. It must stay assigned exactly once in the static block at the end
         * of this class, or the class will not compile.
         */
        public static final int dialog_container;

        public static final int notification_action = 0x7f03002c;
        public static final int notification_action_tombstone = 0x7f03002d;
        public static final int notification_media_action = 0x7f03002e;
        public static final int notification_media_cancel_action = 0x7f03002f;
        public static final int notification_template_big_media = 0x7f030030;
        public static final int notification_template_big_media_custom = 0x7f030031;
        public static final int notification_template_big_media_narrow = 0x7f030032;
        public static final int notification_template_big_media_narrow_custom = 0x7f030033;
        public static final int notification_template_custom_big = 0x7f030034;
        public static final int notification_template_icon_group = 0x7f030035;
        public static final int notification_template_lines_media = 0x7f030036;
        public static final int notification_template_media = 0x7f030037;
        public static final int notification_template_media_custom = 0x7f030038;
        public static final int notification_template_part_chronometer = 0x7f030039;
        public static final int notification_template_part_time = 0x7f03003a;
        public static final int quick_view_load_more = 0x7f03003c;

        /**
         * These fields are inlined at their use sites like the other initialized ones. Layout ids
         * sharing a name prefix are not kept together: abc_action_bar_up_container,
         * abc_activity_chooser_view_list_item and abc_activity_chooser_view sit above the
         * notification group, while the rest of the abc_ ids start here.
         */
        public static final int abc_action_bar_title_item = 0x7f030000;
        public static final int abc_action_menu_item_layout = 0x7f030002;
        public static final int abc_action_menu_layout = 0x7f030003;
        public static final int abc_action_mode_bar = 0x7f030004;
        public static final int abc_action_mode_close_item_material = 0x7f030005;
        public static final int abc_alert_dialog_button_bar_material = 0x7f030008;
        public static final int abc_alert_dialog_material = 0x7f030009;
        public static final int abc_alert_dialog_title_material = 0x7f03000a;
        public static final int abc_dialog_title_material = 0x7f03000b;
        public static final int abc_expanded_menu_layout = 0x7f03000c;
        public static final int abc_list_menu_item_checkbox = 0x7f03000d;
        public static final int abc_list_menu_item_icon = 0x7f03000e;
        public static final int abc_list_menu_item_layout = 0x7f03000f;
        public static final int abc_list_menu_item_radio = 0x7f030010;

        public static final int abc_popup_menu_header_item_layout = 0x7f030011;

        public static final int abc_popup_menu_item_layout = 0x7f030012;

        public static final int abc_screen_content_include = 0x7f030013;

        public static final int abc_screen_simple = 0x7f030014;

        public static final int abc_screen_simple_overlay_action_mode = 0x7f030015;

        public static final int abc_screen_toolbar = 0x7f030016;

        public static final int abc_search_dropdown_item_icons_2line = 0x7f030017;

        public static final int abc_search_view = 0x7f030018;

        public static final int abc_select_dialog_material = 0x7f030019;

        /**
         * The three select_dialog layouts take consecutive values from 0x7f030041 to 0x7f030043,
         * and support_simple_spinner_dropdown_item follows at 0x7f030044. A new id placed between
         * them would collide with an existing value.
         */
        public static final int select_dialog_item_material = 0x7f030041;
        public static final int select_dialog_multichoice_material = 0x7f030042;
        public static final int select_dialog_singlechoice_material = 0x7f030043;


        public static final int support_simple_spinner_dropdown_item = 0x7f030044;

        // Assigned at class initialization, so this is not a compile-time constant.
        static {
            // Assigning dialog_container here, not at its declaration, keeps it out of constant
            // expressions. Readers get 0x7f030021 once Layout is initialized, and a switch over
            // layout ids cannot use this field as a case label.
            dialog_container = 0x7f030021;
        }
    }

}
