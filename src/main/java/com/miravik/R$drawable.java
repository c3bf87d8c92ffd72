/*
 * Holds one static integer drawable resource id for callers to reference.
 */
package com.miravik;

public abstract class R$drawable {
  public static int bg_noticebar_bg = 2131230910;
}
