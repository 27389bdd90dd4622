/*
 * Holds a flat table of named integer identifiers as public static int fields of one final class,
 * with no methods and no links between fields. Values are assigned once, in declaration order,
 * when the class is initialized, and they rise strictly from top to bottom, so every value is
 * unique within the class. Callers read a field by name to get its number. Because the fields are
 * not final, they are not compile-time constants: each read fetches the current value at run time,
 * and any assignment made elsewhere is seen by every later reader.
 */
package app.resources;

/**
 * All state is static, so nothing here depends on an instance, and the field values below are the
 * class's only data.
 */
public final class DrawableIds {
    /**
     * The run from here down to abc_vector_test has no gaps: 79 fields take every value from
     * 2131230760 to 2131230838, so each entry is its predecessor plus one, for example 2131230760
     * + 1 = 2131230761 on the next line.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 2131230760;
    public static int abc_action_bar_item_background_material = 2131230761;
    public static int abc_btn_borderless_material = 2131230762;
    public static int abc_btn_check_material = 2131230763;
    public static int abc_btn_check_material_anim = 2131230764;
    /**
     * Numeric suffixes such as _000 and _015 are part of the name only; values follow declaration
     * order, so _000 is 2131230765 and _015 is simply the next integer, 2131230766.
     */
    public static int abc_btn_check_to_on_mtrl_000 = 2131230765;
    public static int abc_btn_check_to_on_mtrl_015 = 2131230766;
    public static int abc_btn_colored_material = 2131230767;
    public static int abc_btn_default_mtrl_shape = 2131230768;
    public static int abc_btn_radio_material = 2131230769;
    public static int abc_btn_radio_material_anim = 2131230770;
    public static int abc_btn_radio_to_on_mtrl_000 = 2131230771;
    public static int abc_btn_radio_to_on_mtrl_015 = 2131230772;
    public static int abc_btn_switch_to_on_mtrl_00001 = 2131230773;
    public static int abc_btn_switch_to_on_mtrl_00012 = 2131230774;
    public static int abc_cab_background_internal_bg = 2131230775;
    public static int abc_cab_background_top_material = 2131230776;
    public static int abc_cab_background_top_mtrl_alpha = 2131230777;
    public static int abc_control_background_material = 2131230778;
    public static int abc_dialog_material_background = 2131230779;
    public static int abc_edit_text_material = 2131230780;
    public static int abc_ic_ab_back_material = 2131230781;
    public static int abc_ic_arrow_drop_right_black_24dp = 2131230782;
    public static int abc_ic_clear_material = 2131230783;
    public static int abc_ic_commit_search_api_mtrl_alpha = 2131230784;
    public static int abc_ic_go_search_api_material = 2131230785;
    public static int abc_ic_menu_copy_mtrl_am_alpha = 2131230786;
    public static int abc_ic_menu_cut_mtrl_alpha = 2131230787;
    public static int abc_ic_menu_overflow_material = 2131230788;
    public static int abc_ic_menu_paste_mtrl_am_alpha = 2131230789;
    public static int abc_ic_menu_selectall_mtrl_alpha = 2131230790;
    public static int abc_ic_menu_share_mtrl_alpha = 2131230791;
    public static int abc_ic_search_api_material = 2131230792;
    public static int abc_ic_voice_search_api_material = 2131230793;
    /**
     * In each holo pair the dark entry precedes the light one, so dark is always light minus one,
     * for example 2131230794 and 2131230795.
     */
    public static int abc_item_background_holo_dark = 2131230794;
    public static int abc_item_background_holo_light = 2131230795;
    public static int abc_list_divider_material = 2131230796;
    public static int abc_list_divider_mtrl_alpha = 2131230797;
    public static int abc_list_focused_holo = 2131230798;
    public static int abc_list_longpressed_holo = 2131230799;
    public static int abc_list_pressed_holo_dark = 2131230800;
    public static int abc_list_pressed_holo_light = 2131230801;
    public static int abc_list_selector_background_transition_holo_dark = 2131230802;
    public static int abc_list_selector_background_transition_holo_light = 2131230803;
    public static int abc_list_selector_disabled_holo_dark = 2131230804;
    public static int abc_list_selector_disabled_holo_light = 2131230805;
    public static int abc_list_selector_holo_dark = 2131230806;
    public static int abc_list_selector_holo_light = 2131230807;
    public static int abc_menu_hardkey_panel_mtrl_mult = 2131230808;
    public static int abc_popup_background_mtrl_mult = 2131230809;
    public static int abc_ratingbar_indicator_material = 2131230810;
    public static int abc_ratingbar_material = 2131230811;
    public static int abc_ratingbar_small_material = 2131230812;
    public static int abc_scrubber_control_off_mtrl_alpha = 2131230813;
    public static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230814;
    public static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230815;
    public static int abc_scrubber_primary_mtrl_alpha = 2131230816;
    public static int abc_scrubber_track_mtrl_alpha = 2131230817;
    public static int abc_seekbar_thumb_material = 2131230818;
    public static int abc_seekbar_tick_mark_material = 2131230819;
    public static int abc_seekbar_track_material = 2131230820;
    public static int abc_spinner_mtrl_am_alpha = 2131230821;
    public static int abc_spinner_textfield_background_material = 2131230822;
    public static int abc_star_black_48dp = 2131230823;
    public static int abc_star_half_black_48dp = 2131230824;
    public static int abc_switch_thumb_material = 2131230825;
    public static int abc_switch_track_mtrl_alpha = 2131230826;
    public static int abc_tab_indicator_material = 2131230827;
    public static int abc_tab_indicator_mtrl_alpha = 2131230828;
    public static int abc_text_cursor_material = 2131230829;
    public static int abc_text_select_handle_left_mtrl = 2131230830;
    public static int abc_text_select_handle_middle_mtrl = 2131230831;
    public static int abc_text_select_handle_right_mtrl = 2131230832;
    public static int abc_textfield_activated_mtrl_alpha = 2131230833;
    public static int abc_textfield_default_mtrl_alpha = 2131230834;
    public static int abc_textfield_search_activated_mtrl_alpha = 2131230835;
    public static int abc_textfield_search_default_mtrl_alpha = 2131230836;
    public static int abc_textfield_search_material = 2131230837;
    /**
     * abc_vector_test closes the first unbroken run at 2131230838. The next field starts at
     * 2131230842, so 2131230839 through 2131230841 match no field, and a reverse lookup by number
     * over these fields finds nothing for them.
     */
    public static int abc_vector_test = 2131230838;
    /**
     * From here the values keep rising but with gaps: 2131230842 and 2131230843 for the two
     * password entries, then 2131230845, skipping 2131230844.
     */
    public static int avd_hide_password = 2131230842;
    public static int avd_show_password = 2131230843;
    /**
     * The btn_ entries fill 2131230845 through 2131230852 with no gaps, alternating a still state
     * with its animation between states.
     */
    public static int btn_checkbox_checked_mtrl = 2131230845;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230846;
    public static int btn_checkbox_unchecked_mtrl = 2131230847;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230848;
    public static int btn_radio_off_mtrl = 2131230849;
    public static int btn_radio_off_to_on_mtrl_animation = 2131230850;
    public static int btn_radio_on_mtrl = 2131230851;
    public static int btn_radio_on_to_off_mtrl_animation = 2131230852;
    /**
     * The design_ entries jump 20 from 2131230852 to 2131230872, then fill 2131230872 to
     * 2131230876 in a row.
     */
    public static int design_fab_background = 2131230872;
    public static int design_ic_visibility = 2131230873;
    public static int design_ic_visibility_off = 2131230874;
    public static int design_password_eye = 2131230875;
    public static int design_snackbar_background = 2131230876;
    /**
     * The ic_ entries are sparse: 2131230964, 2131230973, 2131230975 and 2131230979 are separated
     * by unassigned numbers, so neighbouring names do not imply neighbouring values.
     */
    public static int ic_arrow_back_black_24 = 2131230964;
    public static int ic_clear_black_24 = 2131230973;
    public static int ic_clock_black_24dp = 2131230975;
    public static int ic_keyboard_black_24dp = 2131230979;
    /**
     * These seven chip and circle entries form one contiguous block, 2131230981 to 2131230987. It
     * is bounded by an unassigned 2131230980 below and by the unassigned 2131230988 to 2131230992
     * above.
     */
    public static int ic_m3_chip_check = 2131230981;
    public static int ic_m3_chip_checked_circle = 2131230982;
    public static int ic_m3_chip_close = 2131230983;
    public static int ic_mtrl_checked_circle = 2131230984;
    public static int ic_mtrl_chip_checked_black = 2131230985;
    public static int ic_mtrl_chip_checked_circle = 2131230986;
    public static int ic_mtrl_chip_close_circle = 2131230987;
    public static int ic_search_black_24 = 2131230993;
    /**
     * The m3_ and material_ entries form one unbroken run of 21 values, 2131230999 to 2131231019.
     * The prefix changes midway at material_cursor_drawable, 2131231010.
     */
    public static int m3_avd_hide_password = 2131230999;
    public static int m3_avd_show_password = 2131231000;
    public static int m3_bottom_sheet_drag_handle = 2131231001;
    public static int m3_password_eye = 2131231002;
    public static int m3_popupmenu_background_overlay = 2131231003;
    public static int m3_radiobutton_ripple = 2131231004;
    public static int m3_selection_control_ripple = 2131231005;
    public static int m3_tabs_background = 2131231006;
    public static int m3_tabs_line_indicator = 2131231007;
    public static int m3_tabs_rounded_line_indicator = 2131231008;
    public static int m3_tabs_transparent_background = 2131231009;
    public static int material_cursor_drawable = 2131231010;
    public static int material_ic_calendar_black_24dp = 2131231011;
    public static int material_ic_clear_black_24dp = 2131231012;
    public static int material_ic_edit_black_24dp = 2131231013;
    /**
     * The four keyboard arrow names appear in the order left, next, previous, right, which is
     * alphabetical rather than directional, and they take 2131231014 to 2131231017 in that order.
     */
    public static int material_ic_keyboard_arrow_left_black_24dp = 2131231014;
    public static int material_ic_keyboard_arrow_next_black_24dp = 2131231015;
    public static int material_ic_keyboard_arrow_previous_black_24dp = 2131231016;
    public static int material_ic_keyboard_arrow_right_black_24dp = 2131231017;
    public static int material_ic_menu_arrow_down_black_24dp = 2131231018;
    public static int material_ic_menu_arrow_up_black_24dp = 2131231019;
    /**
     * After 2131231019 the values jump 77 to 2131231096. From there the run continues without gaps
     * through the mtrl_ block and on to notification_icon_background at 2131231141.
     */
    public static int mtrl_bottomsheet_drag_handle = 2131231096;
    /**
     * The base name comes first and its suffixed variants follow in name order.
     * mtrl_checkbox_button is 2131231097, the icon group takes 2131231099 to 2131231105, and
     * mtrl_checkbox_button_unchecked_checked comes last at 2131231106.
     */
    public static int mtrl_checkbox_button = 2131231097;
    public static int mtrl_checkbox_button_checked_unchecked = 2131231098;
    public static int mtrl_checkbox_button_icon = 2131231099;
    public static int mtrl_checkbox_button_icon_checked_indeterminate = 2131231100;
    public static int mtrl_checkbox_button_icon_checked_unchecked = 2131231101;
    public static int mtrl_checkbox_button_icon_indeterminate_checked = 2131231102;
    public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231103;
    public static int mtrl_checkbox_button_icon_unchecked_checked = 2131231104;
    public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231105;
    public static int mtrl_checkbox_button_unchecked_checked = 2131231106;
    public static int mtrl_dialog_background = 2131231107;
    public static int mtrl_dropdown_arrow = 2131231108;
    public static int mtrl_ic_arrow_drop_down = 2131231109;
    public static int mtrl_ic_arrow_drop_up = 2131231110;
    public static int mtrl_ic_cancel = 2131231111;
    public static int mtrl_ic_check_mark = 2131231112;
    public static int mtrl_ic_checkbox_checked = 2131231113;
    public static int mtrl_ic_checkbox_unchecked = 2131231114;
    public static int mtrl_ic_error = 2131231115;
    public static int mtrl_ic_indeterminate = 2131231116;
    public static int mtrl_navigation_bar_item_background = 2131231117;
    public static int mtrl_popupmenu_background = 2131231118;
    public static int mtrl_popupmenu_background_overlay = 2131231119;
    /**
     * Thumb state pairs appear in both orders, for example checked_unchecked at 2131231123 and
     * unchecked_checked at 2131231128. Each order is a separate field with its own value, and
     * nothing here links the two.
     */
    public static int mtrl_switch_thumb = 2131231120;
    public static int mtrl_switch_thumb_checked = 2131231121;
    public static int mtrl_switch_thumb_checked_pressed = 2131231122;
    public static int mtrl_switch_thumb_checked_unchecked = 2131231123;
    public static int mtrl_switch_thumb_pressed = 2131231124;
    public static int mtrl_switch_thumb_pressed_checked = 2131231125;
    public static int mtrl_switch_thumb_pressed_unchecked = 2131231126;
    public static int mtrl_switch_thumb_unchecked = 2131231127;
    public static int mtrl_switch_thumb_unchecked_checked = 2131231128;
    public static int mtrl_switch_thumb_unchecked_pressed = 2131231129;
    public static int mtrl_switch_track = 2131231130;
    public static int mtrl_switch_track_decoration = 2131231131;
    public static int mtrl_tabs_default_indicator = 2131231132;
    public static int navigation_empty_icon = 2131231133;
    public static int notification_action_background = 2131231134;
    public static int notification_bg = 2131231135;
    public static int notification_bg_low = 2131231136;
    public static int notification_bg_low_normal = 2131231137;
    public static int notification_bg_low_pressed = 2131231138;
    public static int notification_bg_normal = 2131231139;
    public static int notification_bg_normal_pressed = 2131231140;
    public static int notification_icon_background = 2131231141;
    /**
     * 2131231142 is skipped, so notification_template_icon_bg starts a new run at 2131231143 that
     * lasts through 2131231146.
     */
    public static int notification_template_icon_bg = 2131231143;
    public static int notification_template_icon_low_bg = 2131231144;
    public static int notification_tile_bg = 2131231145;
    public static int notify_panel_notification_icon_bg = 2131231146;
    /**
     * 2131231147 through 2131231179, which is 33 numbers, are unassigned before
     * test_level_drawable at 2131231180.
     */
    public static int test_level_drawable = 2131231180;
    public static int tooltip_frame_dark = 2131231181;
    /**
     * tooltip_frame_light holds the largest value, 2131231182, and abc_ab_share_pack_mtrl_alpha
     * the smallest, 2131230760. That span holds 423 numbers, but only 180 of them carry a name, so
     * a number lying between the two extremes does not prove that it names a field.
     */
    public static int tooltip_frame_light = 2131231182;
}
