/*
 * Integer view ids that the photo-view bindings look up when binding layouts.
 */
package com.miravik.photoview;

public abstract class R$id {
   public static int btn_back = 2131361920;
   public static int iv_back = 2131362163;
   public static int photo_view = 2131362340;
   public static int view_pager = 2131362543;
}
