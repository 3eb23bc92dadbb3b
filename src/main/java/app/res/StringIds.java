/*
 * Maps names to fixed int values and holds no logic, state or call order. Every field is a static
 * final int set from a literal, so each is a compile-time constant that any class reading it
 * copies into its own bytecode. The values rise strictly in the order the fields are declared, and
 * no two are equal. All of them share the same upper 16 bits, 0x7f11, and differ only in the low
 * 16 bits, which run from 0x0005 up to 0x041d with gaps between some groups.
 */
package app.res;

/**
 * Final and without instance fields, so it cannot be subclassed and is only useful through its
 * static fields. Because the fields are compile-time constants, a caller compiled against an older
 * value keeps that old number until the caller itself is rebuilt. So changing a value here means
 * recompiling every user in the same build.
 */
public final class StringIds {

  /**
   * Uniqueness matters beyond lookup: if two of these constants shared a value, a switch that used
   * both as case labels would fail to compile with a duplicate label.
   */
  public static final int abc_action_bar_home_description = 0x7f110005;

  public static final int abc_action_bar_up_description = 0x7f110006;

  public static final int abc_action_menu_overflow_description = 0x7f110007;

  public static final int abc_action_mode_done = 0x7f110008;

  public static final int abc_activity_chooser_view_see_all = 0x7f110009;

  public static final int abc_activitychooserview_choose_application = 0x7f11000a;

  public static final int abc_capital_off = 0x7f11000b;

  public static final int abc_capital_on = 0x7f11000c;

  /**
   * Twelve consecutive values, 0x7f11000d through 0x7f110018, one per field from here to
   * abc_font_family_title_material. Each step adds exactly one, so the run has no holes.
   */
  public static final int abc_font_family_body_1_material = 0x7f11000d;

  public static final int abc_font_family_body_2_material = 0x7f11000e;

  public static final int abc_font_family_button_material = 0x7f11000f;

  public static final int abc_font_family_caption_material = 0x7f110010;

  public static final int abc_font_family_display_1_material = 0x7f110011;

  public static final int abc_font_family_display_2_material = 0x7f110012;

  public static final int abc_font_family_display_3_material = 0x7f110013;

  public static final int abc_font_family_display_4_material = 0x7f110014;

  public static final int abc_font_family_headline_material = 0x7f110015;

  public static final int abc_font_family_menu_material = 0x7f110016;

  public static final int abc_font_family_subhead_material = 0x7f110017;

  public static final int abc_font_family_title_material = 0x7f110018;

  /**
   * The value jumps from 0x7f110018 to 0x7f110023 here, skipping eleven numbers. Nothing in this
   * class claims them, so adding a field in the gap would not clash with any value listed here.
   */
  public static final int abc_search_hint = 0x7f110023;

  public static final int abc_searchview_description_clear = 0x7f110024;

  public static final int abc_searchview_description_query = 0x7f110025;

  public static final int abc_searchview_description_search = 0x7f110026;

  public static final int abc_searchview_description_submit = 0x7f110027;

  public static final int abc_searchview_description_voice = 0x7f110028;

  public static final int abc_shareactionprovider_share_with = 0x7f110029;

  public static final int abc_shareactionprovider_share_with_application = 0x7f11002a;

  public static final int abc_toolbar_collapse_description = 0x7f11002b;

  /**
   * Three lone values follow, 0x61, 0x99 and 0xb7 in the low half, each separated from its
   * neighbours by a wide gap rather than forming a run.
   */
  public static final int appbar_scrolling_view_behavior = 0x7f110061;

  public static final int bottom_sheet_behavior = 0x7f110099;

  public static final int character_counter_pattern = 0x7f1100b7;

  /**
   * Starts the longest run: 123 fields from 0x7f110208 to 0x7f110282 with no gap. The count checks
   * out because 0x282 minus 0x208 is 0x7a, or 122, and adding one for the first value gives 123.
   */
  public static final int hs__app_review_button = 0x7f110208;

  public static final int hs__attach_screenshot_btn = 0x7f110209;

  public static final int hs__ca_msg = 0x7f11020a;

  public static final int hs__cam_action_accept = 0x7f11020b;

  public static final int hs__cam_action_book_now = 0x7f11020c;

  public static final int hs__cam_action_buy_now = 0x7f11020d;

  public static final int hs__cam_action_chat_now = 0x7f11020e;

  public static final int hs__cam_action_decline = 0x7f11020f;

  public static final int hs__cam_action_dislike = 0x7f110210;

  public static final int hs__cam_action_download = 0x7f110211;

  public static final int hs__cam_action_later = 0x7f110212;

  public static final int hs__cam_action_launch = 0x7f110213;

  public static final int hs__cam_action_like = 0x7f110214;

  public static final int hs__cam_action_no = 0x7f110215;

  public static final int hs__cam_action_open_help = 0x7f110216;

  public static final int hs__cam_action_rate = 0x7f110217;

  public static final int hs__cam_action_read_faq = 0x7f110218;

  public static final int hs__cam_action_read_faqs = 0x7f110219;

  public static final int hs__cam_action_reply = 0x7f11021a;

  public static final int hs__cam_action_send_feedback = 0x7f11021b;

  public static final int hs__cam_action_share = 0x7f11021c;

  public static final int hs__cam_action_shop_now = 0x7f11021d;

  public static final int hs__cam_action_yes = 0x7f11021e;

  /**
   * Still in the same unbroken run: hs__cam_action_yes above holds 0x7f11021e, and this field
   * takes the next value, 0x7f11021f.
   */
  public static final int hs__cam_delete = 0x7f11021f;

  public static final int hs__cam_expired_campaign_message = 0x7f110220;

  public static final int hs__cam_inbox = 0x7f110221;

  public static final int hs__cam_mark_as_read = 0x7f110222;

  public static final int hs__cam_message = 0x7f110223;

  public static final int hs__cam_message_deleted = 0x7f110224;

  public static final int hs__cam_no_campaigns_found = 0x7f110225;

  public static final int hs__cam_select_a_message_message = 0x7f110226;

  public static final int hs__cam_undo = 0x7f110227;

  public static final int hs__change_btn = 0x7f110228;

  public static final int hs__chat_hint = 0x7f110229;

  public static final int hs__confirmation_footer_msg = 0x7f11022a;

  public static final int hs__confirmation_msg = 0x7f11022b;

  public static final int hs__contact_us_btn = 0x7f11022c;

  public static final int hs__conversation_detail_error = 0x7f11022d;

  public static final int hs__conversation_end_msg = 0x7f11022e;

  public static final int hs__conversation_header = 0x7f11022f;

  public static final int hs__conversation_info_header = 0x7f110230;

  public static final int hs__conversation_info_id_format = 0x7f110231;

  public static final int hs__conversation_info_issue_id = 0x7f110232;

  public static final int hs__conversation_info_menu_item_title = 0x7f110233;

  public static final int hs__conversation_started_message = 0x7f110234;

  public static final int hs__copied_to_clipboard = 0x7f110235;

  public static final int hs__copy = 0x7f110236;

  public static final int hs__copy_to_clipboard_tooltip = 0x7f110237;

  public static final int hs__could_not_open_attachment_msg = 0x7f110238;

  public static final int hs__could_not_reach_support_msg = 0x7f110239;

  /**
   * Field names here follow plain alphabetical order, and the values follow that same order. For
   * example, hs__could_not_reach_support_msg (0x239) comes before hs__cr_msg (0x23a). Inserting a
   * name mid-run without renumbering the fields after it would break the rising order that the
   * rest of the class keeps.
   */
  public static final int hs__cr_msg = 0x7f11023a;

  public static final int hs__csat_additonal_feedback_message = 0x7f11023b;

  public static final int hs__csat_dislike_message = 0x7f11023c;

  public static final int hs__csat_like_message = 0x7f11023d;

  public static final int hs__csat_message = 0x7f11023e;

  public static final int hs__csat_option_message = 0x7f11023f;

  public static final int hs__csat_ratingbar = 0x7f110240;

  public static final int hs__csat_submit_toast = 0x7f110241;

  public static final int hs__data_not_found_msg = 0x7f110242;

  public static final int hs__default_notification_channel_desc = 0x7f110243;

  public static final int hs__default_notification_channel_name = 0x7f110244;

  public static final int hs__default_notification_content_title = 0x7f110245;

  public static final int hs__description_invalid_length_error = 0x7f110246;

  public static final int hs__done_btn = 0x7f110247;

  public static final int hs__email_hint = 0x7f110248;

  public static final int hs__email_required_hint = 0x7f110249;

  public static final int hs__faq_fetching_fail_message = 0x7f11024a;

  public static final int hs__faqs_search_footer = 0x7f11024b;

  public static final int hs__feedback_button = 0x7f11024c;

  public static final int hs__fetching_faqs_message = 0x7f11024d;

  public static final int hs__file_not_found_msg = 0x7f11024e;

  public static final int hs__help_header = 0x7f11024f;

  public static final int hs__invalid_description_error = 0x7f110250;

  public static final int hs__invalid_email_error = 0x7f110251;

  public static final int hs__invalid_faq_publish_id_error = 0x7f110252;

  public static final int hs__invalid_section_publish_id_error = 0x7f110253;

  public static final int hs__issue_archival_message = 0x7f110254;

  public static final int hs__mark_no = 0x7f110255;

  public static final int hs__mark_yes = 0x7f110256;

  public static final int hs__mark_yes_no_question = 0x7f110257;

  public static final int hs__message_not_sent = 0x7f110258;

  public static final int hs__network_error_msg = 0x7f110259;

  public static final int hs__network_unavailable_msg = 0x7f11025a;

  public static final int hs__new_conversation_btn = 0x7f11025b;

  public static final int hs__new_conversation_header = 0x7f11025c;

  public static final int hs__new_conversation_hint = 0x7f11025d;

  public static final int hs__no_search_results_message = 0x7f11025e;

  public static final int hs__permission_denied_message = 0x7f11025f;

  public static final int hs__permission_denied_snackbar_action = 0x7f110260;

  public static final int hs__permission_not_granted = 0x7f110261;

  public static final int hs__permission_rationale_snackbar_action_label = 0x7f110262;

  public static final int hs__question_header = 0x7f110263;

  public static final int hs__question_helpful_message = 0x7f110264;

  public static final int hs__question_unhelpful_message = 0x7f110265;

  public static final int hs__rate_button = 0x7f110266;

  public static final int hs__remove_screenshot_btn = 0x7f110267;

  public static final int hs__retry_faq_fetching_button = 0x7f110268;

  public static final int hs__review_accepted_message = 0x7f110269;

  public static final int hs__review_close_button = 0x7f11026a;

  public static final int hs__review_message = 0x7f11026b;

  public static final int hs__review_request_message = 0x7f11026c;

  public static final int hs__review_title = 0x7f11026d;

  public static final int hs__screenshot_add = 0x7f11026e;

  public static final int hs__screenshot_cloud_attach_error = 0x7f11026f;

  public static final int hs__screenshot_limit_error = 0x7f110270;

  public static final int hs__screenshot_remove = 0x7f110271;

  public static final int hs__screenshot_upload_error_msg = 0x7f110272;

  public static final int hs__search_footer = 0x7f110273;

  public static final int hs__search_hint = 0x7f110274;

  public static final int hs__search_result_message = 0x7f110275;

  public static final int hs__search_result_title = 0x7f110276;

  public static final int hs__search_title = 0x7f110277;

  public static final int hs__select_a_question_message = 0x7f110278;

  public static final int hs__send_anyway = 0x7f110279;

  public static final int hs__send_msg_btn = 0x7f11027a;

  public static final int hs__sending_fail_msg = 0x7f11027b;

  public static final int hs__sending_msg = 0x7f11027c;

  public static final int hs__ssl_handshake_error = 0x7f11027d;

  public static final int hs__ssl_peer_unverified_error = 0x7f11027e;

  public static final int hs__starting_download = 0x7f11027f;

  public static final int hs__submit_conversation_btn = 0x7f110280;

  /**
   * The final member of the 123-value run sits one place after this one, at 0x7f110282.
   */
  public static final int hs__username_blank_error = 0x7f110281;

  public static final int hs__username_hint = 0x7f110282;

  /**
   * Starts a run of five consecutive values, 0x7f110301 to 0x7f110305, after a gap of 126 numbers
   * following 0x7f110282. Since 0x301 minus 0x282 is 0x7f, or 127, that leaves 126 skipped values
   * in between.
   */
  public static final int password_toggle_content_description = 0x7f110301;

  public static final int path_password_eye = 0x7f110302;

  public static final int path_password_eye_mask_strike_through = 0x7f110303;

  public static final int path_password_eye_mask_visible = 0x7f110304;

  public static final int path_password_strike_through = 0x7f110305;

  /**
   * Lone value 0x7f11039e, well past the previous run that ended at 0x305.
   */
  public static final int search_menu_title = 0x7f11039e;

  /**
   * Largest value in the class, 0x7f11041d. Its low 16 bits, 0x041d, set the top of the range
   * every other constant here falls under.
   */
  public static final int status_bar_notification_info_overflow = 0x7f11041d;
}
