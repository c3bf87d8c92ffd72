/*
 * Holds nine static integer layout resource ids, ascending with name order; they are not final, so
 * they cannot be used as switch case labels.
 */
package com.miravik;

public abstract class R$layout {
  public static int activity_demo_list = 2131558429;

  public static int activity_kuikly_render = 2131558430;

  public static int activity_splash = 2131558433;

  public static int activity_system_permission = 2131558434;

  public static int activity_webview = 2131558435;

  public static int dialog_first_start = 2131558455;

  public static int fragment_demo_list = 2131558467;

  public static int layout_muse_navigation = 2131558478;

  public static int view_kuikly_player = 2131558568;
}
