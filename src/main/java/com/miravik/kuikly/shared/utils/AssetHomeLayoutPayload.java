package com.miravik.kuikly.shared.utils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Layout value for the asset home carrying the bottom overlay height; equality uses Float.compare,
 * so two NaN payloads are equal.
 */
public final class AssetHomeLayoutPayload {
   private final float bottomOverlayHeight;

   public AssetHomeLayoutPayload(float bottomOverlayHeight) {
      this.bottomOverlayHeight = bottomOverlayHeight;
   }

   public final float getBottomOverlayHeight() {
      return this.bottomOverlayHeight;
   }

   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof AssetHomeLayoutPayload)) {
         return false;
      } else {
         AssetHomeLayoutPayload payload = (AssetHomeLayoutPayload)other;
         return Float.compare(this.bottomOverlayHeight, payload.bottomOverlayHeight) == 0;
      }
   }

   public int hashCode() {
      return Float.hashCode(this.bottomOverlayHeight);
   }

   @NotNull
   public String toString() {
      return "AssetHomeLayoutPayload(bottomOverlayHeight=" + this.bottomOverlayHeight + ")";
   }
}
