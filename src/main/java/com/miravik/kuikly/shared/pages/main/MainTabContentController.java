/*
 * Contract a main-tab page implements so its host can signal selection, request refresh, scroll to
 * top and check scroll position.
 */
package com.miravik.kuikly.shared.pages.main;

import org.jetbrains.annotations.NotNull;

public interface MainTabContentController {
   void onSelected();

   void onDeselected();

   void refresh(@NotNull MainTabRefreshFeedback feedback);

   void scrollToTop(boolean animated);

   boolean isAtTop();
}
