/*
 * Callbacks a redraw page uses to manage edit-input focus and back-press interception.
 */
package com.miravik.kuikly.shared.pages.redraw;

public interface RedrawPageHost {
   void registerEditBackPressInterceptor();

   void unregisterEditBackPressInterceptor();

   void focusEditInput(int selectionStart);

   void blurEditInput();
}
