/*
 * Process-wide singleton slot for the app navigator: one part of the app sets an IAppNavigator and
 * others read it back. The field is volatile, so a value set on one thread is visible to readers
 * on others.
 */
package com.miravik.navigation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppNavigatorHolder {
   /**
    * Null until setNavigator is called, and null again whenever it is passed null.
    */
   @Nullable
   private static volatile IAppNavigator navigator;
   @NotNull
   public static final AppNavigatorHolder INSTANCE;

   private AppNavigatorHolder() {
   }

   public final void setNavigator(@Nullable IAppNavigator navigator) {
      AppNavigatorHolder.navigator = navigator;
   }

   @Nullable
   public final IAppNavigator getNavigator() {
      return navigator;
   }

   static {
      INSTANCE = new AppNavigatorHolder();
   }
}
