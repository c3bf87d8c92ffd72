/*
 * Holds twelve static integer string resource ids that callers read by field name.
 */
package com.miravik;

public abstract class R$string {
  public static int already_opened = 2131886112;

  public static int go_to_setting = 2131886207;

  public static int press_again_to_exit = 2131886403;

  public static int webview_default_title = 2131886442;

  /**
   * From welcome_agreement at 2131886447 through welcome_private at 2131886454 the values run
   * consecutively, one per field.
   */
  public static int welcome_agreement = 2131886447;

  public static int welcome_agreement1 = 2131886448;

  public static int welcome_agreement2 = 2131886449;

  public static int welcome_cautionary_notice = 2131886450;

  public static int welcome_disagree = 2131886451;

  public static int welcome_exit_app = 2131886452;

  public static int welcome_name = 2131886453;

  public static int welcome_private = 2131886454;
}
