package com.miravik.kuikly.shared.pages.creation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A keyboard height change with its animation duration and curve code, with value equality over
 * all fields.
 */
public final class KeyboardHeightParams {
   private final float height;
   private final float duration;
   private final int curve;

   public KeyboardHeightParams(float height, float duration, int curve) {
      this.height = height;
      this.duration = duration;
      this.curve = curve;
   }

   public final float getHeight() {
      return this.height;
   }

   public final float getDuration() {
      return this.duration;
   }

   public final int getCurve() {
      return this.curve;
   }

   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof KeyboardHeightParams)) {
         return false;
      } else {
         KeyboardHeightParams params = (KeyboardHeightParams)other;
         // Float.compare makes NaN equal to itself and keeps 0.0f apart from -0.0f, matching
         // Float.hashCode.
         if (Float.compare(this.height, params.height) != 0) {
            return false;
         } else if (Float.compare(this.duration, params.duration) != 0) {
            return false;
         } else {
            return this.curve == params.curve;
         }
      }
   }

   public int hashCode() {
      int heightHash = Float.hashCode(this.height);
      int durationHash = Float.hashCode(this.duration);
      return (heightHash * 31 + durationHash) * 31 + Integer.hashCode(this.curve);
   }

   @NotNull
   public String toString() {
      return "KeyboardHeightParams(height=" + this.height + ", duration=" + this.duration + ", curve=" + this.curve + ")";
   }
}
