/*
 * Immutable value holding a preview's width, height and whether it is resized to contain, with
 * equality, hashing and text built from all three fields.
 */
package com.miravik.kuikly.shared.pages.asset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PreviewMediaLayout {
   private final float width;
   private final float height;
   private final boolean resizeContain;

   public PreviewMediaLayout(float width, float height, boolean resizeContain) {
      this.width = width;
      this.height = height;
      this.resizeContain = resizeContain;
   }

   public final float getWidth() {
      return this.width;
   }

   public final float getHeight() {
      return this.height;
   }

   public final boolean getResizeContain() {
      return this.resizeContain;
   }

   /**
    * Floats are compared with Float.compare rather than ==, so NaN equals NaN and 0.0f differs
    * from -0.0f, which keeps equals consistent with the Float.hashCode values used in hashCode.
    */
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PreviewMediaLayout)) {
         return false;
      } else {
         PreviewMediaLayout layout = (PreviewMediaLayout)other;
         if (Float.compare(this.width, layout.width) != 0) {
            return false;
         } else if (Float.compare(this.height, layout.height) != 0) {
            return false;
         } else {
            return this.resizeContain == layout.resizeContain;
         }
      }
   }

   public int hashCode() {
      int widthHash = Float.hashCode(this.width);
      int heightHash = Float.hashCode(this.height);
      // Combines the three field hashes with multiplier 31; for hashes a, b and c the result is
      // (a*31 + b)*31 + c, so swapping width and height usually changes the hash.
      return (widthHash * 31 + heightHash) * 31 + Boolean.hashCode(this.resizeContain);
   }

   @NotNull
   public String toString() {
      return "PreviewMediaLayout(width=" + this.width + ", height=" + this.height + ", resizeContain=" + this.resizeContain + ")";
   }
}
