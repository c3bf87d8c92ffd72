package com.miravik.kuikly.shared.pages.material;

import java.util.Set;

import kotlin.collections.SetsKt;
import org.jetbrains.annotations.NotNull;

public abstract class MaterialDetailPageKt {
   @NotNull
   static final Set<Integer> WX_CHANNELS_FEED_TEMPLATE_IDS;

   static {
      // Template ids in the WX channels feed set; only membership matters, not order.
      WX_CHANNELS_FEED_TEMPLATE_IDS = SetsKt.setOf(new Integer[]{720, 721});
   }
}
