package com.miravik.kuikly.shared.pages.main;

import org.jetbrains.annotations.NotNull;

public abstract class MainTabPageKt {
   @NotNull
   static final int[] MAIN_TAB_PAGE_SCROLL_RETRY_DELAYS_MS = new int[]{80, 180, 360, 700};
}
