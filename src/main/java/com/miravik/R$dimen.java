/*
 * Holds three static integer dimension resource ids, values ascending with name order.
 */
package com.miravik;

public abstract class R$dimen {
  public static int dp_214 = 2131165445;

  public static int dp_280 = 2131165455;

  public static int dp_294 = 2131165457;
}
