/*
 * Lists static integer resource ids that other code reads by field name, with no logic or state
 * beyond the numbers. The fields appear in ascending value order, and that order also matches the
 * character order of their names. The values skip numbers, so one id can never be derived from its
 * neighbour by adding or subtracting.
 */
package com.miravik;

/**
 * The fields are not final, so they are not compile-time constants: the compiler cannot inline
 * them and they cannot serve as switch case labels, so compare them with if-else instead.
 */
public abstract class R$id {
  /**
   * btnAgree and btnDisagree differ by three (2131361916 vs 2131361919), showing that even
   * neighbouring fields do not hold consecutive ids.
   */
  public static int btnAgree = 2131361916;

  public static int btnDisagree = 2131361919;

  public static int btn_back = 2131361920;

  public static int btn_camera_setting = 2131361921;

  public static int btn_kuikly_inspiration_list = 2131361922;

  public static int btn_kuikly_shake_demo = 2131361923;

  public static int btn_open_js_bridge = 2131361924;

  public static int btn_open_webview = 2131361925;

  public static int btn_other_setting = 2131361926;

  public static int btn_photo_setting = 2131361927;

  public static int btn_retry = 2131361928;

  public static int btn_share_timeline = 2131361929;

  public static int btn_share_wechat = 2131361930;

  public static int btn_switch_environment = 2131361931;

  public static int btn_test_exception = 2131361932;

  public static int btn_test_long_lag = 2131361933;

  public static int btn_voice_setting = 2131361934;

  /**
   * After btn_voice_setting at 2131361934 the next value is 2131361940, a step of six.
   */
  public static int card_bugly_test = 2131361940;

  public static int card_environment_switch = 2131361941;

  public static int card_kuikly_demo = 2131361942;

  public static int card_webview_test = 2131361943;

  public static int card_wechat_share = 2131361944;

  public static int demo_fragment_container = 2131361989;

  public static int divider_1 = 2131362005;

  public static int divider_2 = 2131362006;

  public static int divider_3 = 2131362007;

  public static int error_container = 2131362034;

  public static int error_icon = 2131362035;

  /**
   * et_url_input is 2131362037, two above error_icon; 2131362036 is not declared here.
   */
  public static int et_url_input = 2131362037;

  public static int first_title = 2131362097;

  public static int hr_container = 2131362134;

  public static int hr_error = 2131362135;

  public static int hr_loading = 2131362136;

  public static int item_camera = 2131362155;

  public static int item_other = 2131362156;

  public static int item_photo = 2131362157;

  public static int item_voice = 2131362159;

  public static int iv_asset = 2131362162;

  public static int iv_camera_arrow = 2131362165;

  public static int iv_create = 2131362167;

  public static int iv_inspiration = 2131362169;

  public static int iv_other_arrow = 2131362170;

  public static int iv_photo_arrow = 2131362171;

  public static int iv_voice_arrow = 2131362175;

  public static int ll_bottom = 2131362192;

  /**
   * The step from ll_bottom at 2131362192 to permission_module at 2131362339 is 147, the widest
   * gap in this list.
   */
  public static int permission_module = 2131362339;

  public static int rl_asset = 2131362364;

  public static int rl_create = 2131362365;

  public static int rl_inspiration = 2131362366;

  public static int scroll_view = 2131362381;

  public static int title_view = 2131362492;

  /**
   * tvAgreementText sorts before tv_asset because an uppercase letter orders before an underscore,
   * and its value 2131362509 is correspondingly smaller.
   */
  public static int tvAgreementText = 2131362509;

  public static int tv_asset = 2131362512;

  public static int tv_build_tag = 2131362513;

  public static int tv_camera_status = 2131362514;

  public static int tv_camera_title = 2131362515;

  public static int tv_create = 2131362516;

  public static int tv_description = 2131362517;

  public static int tv_error_message = 2131362518;

  public static int tv_inspiration = 2131362520;

  public static int tv_other_status = 2131362522;

  public static int tv_other_title = 2131362523;

  public static int tv_photo_status = 2131362524;

  public static int tv_photo_title = 2131362525;

  public static int tv_title = 2131362528;

  public static int tv_voice_status = 2131362530;

  public static int tv_voice_title = 2131362531;

  public static int v_dust = 2131362538;

  /**
   * webview holds the largest id in this class, 2131362552.
   */
  public static int webview = 2131362552;
}
