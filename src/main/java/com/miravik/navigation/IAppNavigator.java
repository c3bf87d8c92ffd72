/*
 * Navigation entry point that opens the main screen and switches it to a named tab.
 */
package com.miravik.navigation;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public interface IAppNavigator {
   void openMainAndSwitchTo(@NotNull Context context, @NotNull String tab);
}
