/*
 * Exposes four static integer resource ids; being abstract, the class itself cannot be
 * instantiated.
 */
package com.miravik;

public abstract class R$anim {
  public static int kuikly_fade_in = 2130772000;

  public static int kuikly_fade_out = 2130772001;

  public static int kuikly_scale_up_enter = 2130772002;

  public static int kuikly_scale_up_exit = 2130772003;
}
