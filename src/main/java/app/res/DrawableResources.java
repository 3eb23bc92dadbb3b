/*
 * Holds one int constant per drawable, each an Android resource ID packed as 0xPPTTEEEE: the top
 * byte 0x7f is the package, the next byte 0x08 is the drawable type, and the low 16 bits are the
 * entry index. Values rise strictly from the first field to the last, so no two names share an ID.
 * Most fields are constant expressions that the compiler copies into the code reading them. The
 * few assigned in static blocks are not, so reads of those go through this class and trigger its
 * initialization. The class has no methods and no state beyond these finals.
 */
package app.res;

/** Drawable resource IDs. */
public final class DrawableResources {
  /**
   * Worked split of this value: 0x7f080006 gives package 0x7f, type 0x08 and entry 0x0006. Every
   * field below shares the 0x7f08 prefix and differs only in its low 16 bits.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080006;
  public static final int abc_action_bar_item_background_material = 0x7f080007;
  public static final int abc_btn_borderless_material = 0x7f080008;
  public static final int abc_btn_check_material = 0x7f080009;
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000a;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000b;
  public static final int abc_btn_colored_material = 0x7f08000c;
  public static final int abc_btn_default_mtrl_shape = 0x7f08000d;
  public static final int abc_btn_radio_material = 0x7f08000e;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08000f;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080010;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080011;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080012;
  public static final int abc_cab_background_internal_bg = 0x7f080013;
  public static final int abc_cab_background_top_material = 0x7f080014;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080015;
  public static final int abc_control_background_material = 0x7f080016;
  public static final int abc_dialog_material_background = 0x7f080017;
  public static final int abc_edit_text_material = 0x7f080018;
  public static final int abc_ic_ab_back_material = 0x7f080019;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001a;
  public static final int abc_ic_clear_material = 0x7f08001b;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001c;
  public static final int abc_ic_go_search_api_material = 0x7f08001d;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08001e;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08001f;
  public static final int abc_ic_menu_overflow_material = 0x7f080020;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080021;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080022;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080023;
  public static final int abc_ic_search_api_material = 0x7f080024;
  public static final int abc_ic_star_black_16dp = 0x7f080025;
  public static final int abc_ic_star_black_36dp = 0x7f080026;
  public static final int abc_ic_star_black_48dp = 0x7f080027;
  public static final int abc_ic_star_half_black_16dp = 0x7f080028;
  public static final int abc_ic_star_half_black_36dp = 0x7f080029;
  public static final int abc_ic_star_half_black_48dp = 0x7f08002a;
  public static final int abc_ic_voice_search_api_material = 0x7f08002b;
  public static final int abc_item_background_holo_dark = 0x7f08002c;
  public static final int abc_item_background_holo_light = 0x7f08002d;
  /**
   * Entries step from 0x002d on the line above to 0x002f here. An ID therefore cannot be found by
   * adding a row offset to an earlier one, so read each constant by its name.
   */
  public static final int abc_list_divider_mtrl_alpha = 0x7f08002f;
  public static final int abc_list_focused_holo = 0x7f080030;
  public static final int abc_list_longpressed_holo = 0x7f080031;
  public static final int abc_list_pressed_holo_dark = 0x7f080032;
  public static final int abc_list_pressed_holo_light = 0x7f080033;
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080034;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f080035;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f080036;
  public static final int abc_list_selector_disabled_holo_light = 0x7f080037;
  public static final int abc_list_selector_holo_dark = 0x7f080038;
  public static final int abc_list_selector_holo_light = 0x7f080039;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003a;
  public static final int abc_popup_background_mtrl_mult = 0x7f08003b;
  public static final int abc_ratingbar_indicator_material = 0x7f08003c;
  public static final int abc_ratingbar_material = 0x7f08003d;
  public static final int abc_ratingbar_small_material = 0x7f08003e;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003f;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080040;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080041;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080042;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080043;
  public static final int abc_seekbar_thumb_material = 0x7f080044;
  public static final int abc_seekbar_tick_mark_material = 0x7f080045;
  public static final int abc_seekbar_track_material = 0x7f080046;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f080047;
  public static final int abc_spinner_textfield_background_material = 0x7f080048;
  public static final int abc_switch_thumb_material = 0x7f080049;
  public static final int abc_switch_track_mtrl_alpha = 0x7f08004a;
  public static final int abc_tab_indicator_material = 0x7f08004b;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004c;
  public static final int abc_text_cursor_material = 0x7f08004d;
  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f08004e;
  public static final int abc_text_select_handle_left_mtrl_light = 0x7f08004f;
  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080050;
  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080051;
  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080052;
  public static final int abc_text_select_handle_right_mtrl_light = 0x7f080053;
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080054;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f080055;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080056;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080057;
  public static final int abc_textfield_search_material = 0x7f080058;
  public static final int abc_vector_test = 0x7f080059;
  /**
   * The entry jumps from 0x0059 to 0x0077. A name inserted between neighbours must still get a
   * value that no other field uses, since nothing in the class checks for collisions.
   */
  public static final int avd_hide_password = 0x7f080077;
  public static final int avd_show_password = 0x7f080078;
  public static final int design_bottom_navigation_item_background = 0x7f0800ec;
  public static final int design_fab_background = 0x7f0800ed;
  public static final int design_ic_visibility = 0x7f0800ee;
  public static final int design_ic_visibility_off = 0x7f0800ef;
  public static final int design_password_eye = 0x7f0800f0;
  public static final int design_snackbar_background = 0x7f0800f1;
  /**
   * Names with three underscores sort before hs__action because '_' (0x5F) precedes 'a' (0x61).
   * This order matches their lower entry numbers 0x012c and 0x012d.
   */
  public static final int hs___star_filled = 0x7f08012c;
  public static final int hs___star_hollow = 0x7f08012d;
  public static final int hs__action_download = 0x7f08012e;
  public static final int hs__action_no = 0x7f08012f;
  public static final int hs__action_search = 0x7f080130;
  public static final int hs__action_yes = 0x7f080131;
  /**
   * This is a blank final: it is declared without a value and assigned exactly once in the static
   * block below, and Java rejects a second assignment. Its initializer is not a constant
   * expression, so the field cannot serve as a switch case label or an annotation element.
   */
  public static final int hs__actionbar_compat_shadow;
  static {
    // Static blocks and field initializers run in text order during class initialization. The
    // value is therefore set before outside code that triggered that initialization reads the
    // field.
    hs__actionbar_compat_shadow = 0x7f080132;
  }
  /**
   * Inline constants resume here. 0x7f080133 is one past the static-block value above, so both
   * styles share one numbering sequence.
   */
  public static final int hs__attach_screenshot_action_button = 0x7f080133;
  public static final int hs__attachment_icon = 0x7f080134;
  public static final int hs__attachment_progressbar_background = 0x7f080135;
  public static final int hs__cam_action_book_now = 0x7f080136;
  public static final int hs__cam_action_chat_now = 0x7f080137;
  public static final int hs__cam_action_dislike = 0x7f080138;
  public static final int hs__cam_action_download = 0x7f080139;
  public static final int hs__cam_action_help = 0x7f08013a;
  public static final int hs__cam_action_later = 0x7f08013b;
  public static final int hs__cam_action_launch = 0x7f08013c;
  public static final int hs__cam_action_like = 0x7f08013d;
  public static final int hs__cam_action_no = 0x7f08013e;
  public static final int hs__cam_action_rate = 0x7f08013f;
  public static final int hs__cam_action_reply = 0x7f080140;
  public static final int hs__cam_action_send_feedback = 0x7f080141;
  public static final int hs__cam_action_share = 0x7f080142;
  public static final int hs__cam_action_shop_now = 0x7f080143;
  public static final int hs__cam_action_yes = 0x7f080144;
  /**
   * Like hs__actionbar_compat_shadow, this field and the next two get their values in static
   * blocks. Code elsewhere that reads them loads the value from this class at run time rather than
   * holding a copied literal.
   */
  public static final int hs__cam_delete_icon;
  static {
    hs__cam_delete_icon = 0x7f080145;
  }
  public static final int hs__cam_inbox_default_cover;
  static {
    hs__cam_inbox_default_cover = 0x7f080146;
  }
  /**
   * This is the last static-block field. Entries 0x0145 through 0x0147 form an unbroken run with
   * the inline constants on either side.
   */
  public static final int hs__cam_inbox_default_icon;
  static {
    hs__cam_inbox_default_icon = 0x7f080147;
  }
  public static final int hs__cam_inbox_expired_campaign = 0x7f080148;
  public static final int hs__chat_bubble_admin = 0x7f080149;
  public static final int hs__chat_bubble_user = 0x7f08014a;
  public static final int hs__chat_notif = 0x7f08014b;
  public static final int hs__conversation_info = 0x7f08014c;
  public static final int hs__copy = 0x7f08014d;
  public static final int hs__logo = 0x7f08014e;
  public static final int hs__rating_bar = 0x7f08014f;
  public static final int hs__ratingbar_full_empty = 0x7f080150;
  public static final int hs__ratingbar_full_filled = 0x7f080151;
  public static final int hs__report_issue = 0x7f080152;
  public static final int hs__ring = 0x7f080153;
  public static final int hs__rounded_corner_rectangle = 0x7f080154;
  public static final int hs__screenshot_clear = 0x7f080155;
  public static final int hs__search_on_conversation_done = 0x7f080156;
  public static final int hs__send = 0x7f080157;
  /**
   * The entry jumps from 0x0157 to 0x01cd between the hs__ group and this one. Values still rise
   * strictly, which keeps each ID distinct within the class.
   */
  public static final int navigation_empty_icon = 0x7f0801cd;
  public static final int notification_action_background = 0x7f0801ce;
  public static final int notification_bg = 0x7f0801cf;
  public static final int notification_bg_low = 0x7f0801d0;
  public static final int notification_bg_low_normal = 0x7f0801d1;
  public static final int notification_bg_low_pressed = 0x7f0801d2;
  public static final int notification_bg_normal = 0x7f0801d3;
  public static final int notification_bg_normal_pressed = 0x7f0801d4;
  public static final int notification_icon_background = 0x7f0801d5;
  public static final int notification_template_icon_bg = 0x7f0801d6;
  public static final int notification_template_icon_low_bg = 0x7f0801d7;
  public static final int notification_tile_bg = 0x7f0801d8;
  /**
   * This is entry 0x01da, two past notification_tile_bg's 0x01d8. Here too, consecutive rows do
   * not imply consecutive IDs.
   */
  public static final int notify_panel_notification_icon_bg = 0x7f0801da;
  /**
   * This line and the next hold the highest IDs in the class, 0x7f08021d and 0x7f08021e. The entry
   * index lives in the low 16 bits, so values up to 0xffff remain above them without changing the
   * 0x08 type byte.
   */
  public static final int tooltip_frame_dark = 0x7f08021d;
  public static final int tooltip_frame_light = 0x7f08021e;
}
