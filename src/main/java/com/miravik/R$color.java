/*
 * Holds a single static integer resource id in the color group.
 */
package com.miravik;

public abstract class R$color {
  public static int _111111 = 2131099648;
}
