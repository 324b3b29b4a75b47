/*
 * Maps layout names to int identifiers, with the same split as the other id holders in this
 * package: inline values become compile-time constants, and the rest are blank finals filled in by
 * the static block. Each value carries a trailing comment giving the same number in hexadecimal;
 * 2131492864 is 0x7f0c0000, and values rise by one from there through 0x7f0c001b in declaration
 * order.
 */
package app.resources;

public final class LayoutIds {
  public static final int abc_action_bar_title_item;
  /**
   * The hexadecimal comment is kept in step by hand and nothing checks it against the decimal
   * value, so editing one without the other leaves them disagreeing.
   */
  public static final int abc_action_bar_up_container = 2131492865; // 0x7f0c0001
  public static final int abc_action_menu_item_layout;
  public static final int abc_action_menu_layout;
  public static final int abc_action_mode_bar = 2131492868; // 0x7f0c0004
  public static final int abc_action_mode_close_item_material;
  public static final int abc_activity_chooser_view = 2131492870; // 0x7f0c0006
  public static final int abc_activity_chooser_view_list_item = 2131492871; // 0x7f0c0007
  public static final int abc_alert_dialog_button_bar_material = 2131492872; // 0x7f0c0008
  public static final int abc_alert_dialog_material = 2131492873; // 0x7f0c0009
  public static final int abc_alert_dialog_title_material = 2131492874; // 0x7f0c000a
  public static final int abc_cascading_menu_item_layout;
  public static final int abc_dialog_title_material;
  public static final int abc_expanded_menu_layout;
  public static final int abc_list_menu_item_checkbox;
  public static final int abc_list_menu_item_icon;
  public static final int abc_list_menu_item_layout;
  public static final int abc_list_menu_item_radio;
  public static final int abc_popup_menu_header_item_layout;
  public static final int abc_popup_menu_item_layout;
  public static final int abc_screen_content_include = 2131492884; // 0x7f0c0014
  public static final int abc_screen_simple;
  public static final int abc_screen_simple_overlay_action_mode;
  public static final int abc_screen_toolbar;
  public static final int abc_search_dropdown_item_icons_2line;
  public static final int abc_search_view;
  public static final int abc_select_dialog_material = 2131492890; // 0x7f0c001a
  public static final int abc_tooltip;
  /**
   * After 0x7f0c001b the values jump to 0x7f0c002c, then to 0x7f0c006f; the six notification
   * layouts run consecutively up to 0x7f0c0074.
   */
  public static final int custom_dialog = 2131492908; // 0x7f0c002c
  public static final int notification_action = 2131492975; // 0x7f0c006f
  public static final int notification_action_tombstone = 2131492976; // 0x7f0c0070
  public static final int notification_template_custom_big = 2131492977; // 0x7f0c0071
  public static final int notification_template_icon_group = 2131492978; // 0x7f0c0072
  public static final int notification_template_part_chronometer = 2131492979; // 0x7f0c0073
  public static final int notification_template_part_time = 2131492980; // 0x7f0c0074
  /**
   * Three consecutive inline values, 0x7f0c0079 to 0x7f0c007b, follow another gap in the sequence.
   */
  public static final int select_dialog_item_material = 2131492985; // 0x7f0c0079
  public static final int select_dialog_multichoice_material = 2131492986; // 0x7f0c007a
  public static final int select_dialog_singlechoice_material = 2131492987; // 0x7f0c007b
  /**
   * Blank final whose value, 0x7f0c007e, is set at the end of the static block; it is the highest
   * layout id in this class.
   */
  public static final int support_simple_spinner_dropdown_item;

  // Assigned here rather than inline, so these ids are not compile-time constants.
  static {
    // The block runs once, when the class is first initialized. A caller's first read of any of
    // these fields triggers that initialization, whereas reading an inline constant does not.
    abc_action_bar_title_item = 2131492864; // 0x7f0c0000
    abc_action_menu_item_layout = 2131492866; // 0x7f0c0002
    abc_action_menu_layout = 2131492867; // 0x7f0c0003
    abc_action_mode_close_item_material = 2131492869; // 0x7f0c0005
    abc_cascading_menu_item_layout = 2131492875; // 0x7f0c000b
    abc_dialog_title_material = 2131492876; // 0x7f0c000c
    abc_expanded_menu_layout = 2131492877; // 0x7f0c000d
    abc_list_menu_item_checkbox = 2131492878; // 0x7f0c000e
    abc_list_menu_item_icon = 2131492879; // 0x7f0c000f
    abc_list_menu_item_layout = 2131492880; // 0x7f0c0010
    abc_list_menu_item_radio = 2131492881; // 0x7f0c0011
    abc_popup_menu_header_item_layout = 2131492882; // 0x7f0c0012
    abc_popup_menu_item_layout = 2131492883; // 0x7f0c0013
    abc_screen_simple = 2131492885; // 0x7f0c0015
    abc_screen_simple_overlay_action_mode = 2131492886; // 0x7f0c0016
    abc_screen_toolbar = 2131492887; // 0x7f0c0017
    abc_search_dropdown_item_icons_2line = 2131492888; // 0x7f0c0018
    abc_search_view = 2131492889; // 0x7f0c0019
    abc_tooltip = 2131492891; // 0x7f0c001b
    support_simple_spinner_dropdown_item = 2131492990; // 0x7f0c007e
  }
}
