/*
 * Integer layout ids that the photo-view activity and fragment bindings inflate.
 */
package com.miravik.photoview;

public abstract class R$layout {
   public static int activity_photo_view = 2131558432;
   public static int fragment_photo_view = 2131558468;
}
